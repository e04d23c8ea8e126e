/*
 * Registers a Logisim library named "Grobot Interface" whose only tool places a GrobotIF
 * component.
 */
import com.cburch.logisim.tools.AddTool;
import com.cburch.logisim.tools.Library;
import com.cburch.logisim.tools.Tool;

import java.util.Arrays;
import java.util.List;

public class Components extends Library {

    private List tools;
    
    public Components() {
        // Built once here as a fixed-size list; getTools returns this same list on every call.
        tools = Arrays.asList(new Tool[] {
            new AddTool(new GrobotIF()),
        });
    }

    public String getDisplayName() {
        return "Grobot Interface";
    }

    public List getTools() {
        return tools;
    }
}
