import com.cburch.logisim.data.Attribute;
import com.cburch.logisim.data.AttributeOption;
import com.cburch.logisim.data.BitWidth;
import com.cburch.logisim.data.Bounds;
import com.cburch.logisim.data.Value;
import com.cburch.logisim.instance.Instance;
import com.cburch.logisim.instance.InstanceData;
import com.cburch.logisim.instance.InstanceFactory;
import com.cburch.logisim.instance.InstancePainter;
import com.cburch.logisim.instance.InstanceState;
import com.cburch.logisim.instance.Port;
import com.cburch.logisim.instance.StdAttr;
import com.cburch.logisim.util.GraphicsUtil;
import com.cburch.logisim.util.StringGetter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Logisim component that talks to a robot over a local socket through one 8-bit input and one
 * 8-bit output. Bit 7 on both sides carries the handshake.
 */
class GrobotIF extends InstanceFactory {

    private static StringGetter defaultToolTip = null;
    static final AttributeOption ROBOT_COLOUR = new AttributeOption(
        "colour", "ioColorSelect", defaultToolTip);
	
	// Create vars, one set for each placed component, kept in its state
    static class Flags implements InstanceData, Cloneable {
        private int lookval = 0; // reading from grobot
        private int actionFlag = 0;    // tells the board to grab data from grobot   
        private int initFlag = 0;

        /**
         * All fields are ints, so the shallow copy is complete; the class implements Cloneable, so
         * the catch is not reached.
         */
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }
    
    public GrobotIF() {
        super("GrobotIF");
        setOffsetBounds(Bounds.create(-30, -15, 30, 30));
        setPorts(new Port[]{
            new Port(-30, 0, Port.INPUT, 8),
            new Port(0, 0, Port.OUTPUT, 8),});
        setAttributes(
            new Attribute[]{
	            StdAttr.LABEL,
	            StdAttr.LABEL_FONT,},
            new Object[]{
	            "Robot",
	            StdAttr.DEFAULT_LABEL_FONT,});
        // These calls replace the bounds and ports set above, so the body is 60 wide and the input
        // sits at x=-60.
        setOffsetBounds(Bounds.create(-60, -15, 60, 30));
        setPorts(new Port[]{
            new Port(-60, 0, Port.INPUT, 8),
            new Port(0, 0, Port.OUTPUT, 8),});
    }
    
    /**
     * Turns any IOException into the "SKT_ERROR" marker that propagate checks for.
     */
    static String grobotSend(String msg) {
        String rmsg="";
        try {
            rmsg = send(msg);
        }catch(IOException e) {
            rmsg = "SKT_ERROR";
        }

        return rmsg;
    }
    
    /**
     * Opens a fresh connection to localhost port 9001 for every message. No newline is appended to
     * msg; the reply is the first line read, or null if the peer closes first.
     */
    public static String send(String msg) throws IOException {
        
        BufferedReader reader;
        BufferedWriter writer;
        InetAddress host;
        Socket socket;
        String rmsg;
        host = InetAddress.getByName("localhost");
        socket = new Socket(host, 9001);
        reader = new BufferedReader(new InputStreamReader(
        socket.getInputStream()));
        writer = new BufferedWriter(new OutputStreamWriter(
        socket.getOutputStream()));
        writer.write(msg, 0, msg.length());
        writer.flush();
        rmsg = reader.readLine();
        socket.close();
        return rmsg;
    }
        
    @Override
    protected void configureNewInstance(Instance instance) {
        Bounds bds = instance.getBounds();
        instance.setTextField(StdAttr.LABEL, StdAttr.LABEL_FONT,
        bds.getX() + bds.getWidth() / 2, bds.getY() - 3,
        GraphicsUtil.H_CENTER, GraphicsUtil.V_BASELINE);
    }

       
    public void propagate(InstanceState state) {
        
        // Create placeholder values
        Value inState = state.getPort(0);
        Value outState = state.getPort(1);       
        BitWidth bits = inState.getBitWidth();
        // State data is created on the first propagation of each placed instance.
        Flags flags = (Flags) state.getData();
        if (flags == null) {
            flags = new Flags();
            state.setData(flags);
        }
        int lookval = flags.lookval;
        int actionFlag = flags.actionFlag;
         
        // Extract values from connected wires        
    	int inportval = inState.toIntValue();
    	int outportval = outState.toIntValue();
    	String rmsg = "";    	
           
        // Code for floating input
    	if (inportval == -1) {  // Hi-Z, Bus floating
            // A floating input holds the output at bit 7 only, with no status bits.
            Value out = Value.createKnown(bits, 128); // set to 1000 0000
            state.setPort(1, out, 0);
            return;
    	}            
        // Code for Init input from Netlist
        if (inportval == 136) { // Init command 1000 1000            
            // 136 is 0x88. Clearing the output locks the bus until a status is pushed below.
            Value out = Value.createKnown(bits, 0); // set to 0
            state.setPort(1, out, 0);
            String robotname = state.getAttributeValue(StdAttr.LABEL);                       
		    // Format is "N ROBOTNAME COL ROW ROTATION COLOUR",
	        rmsg = grobotSend("N " + robotname + " 1 1 red None");
		    actionFlag = 1;
       	} else if ((inportval & 0x80) > 0 && (outportval & 0x80) > 0) {
        //else check for unlock
            Value out = Value.createKnown(bits, 0); // set to 0
            // Commands run only while both input and output show bit 7; clearing the output locks
            // it again.
            state.setPort(1, out, 0);
            actionFlag = 1;
            if (inportval == 132) { // Forward command 1x00 0100
			    String robotname = state.getAttributeValue(StdAttr.LABEL);
			    // Format is "F ROBOTNAME",
                rmsg = grobotSend("F "+ robotname);
            } else if (inportval == 130) { // Left command 1x00 0010
		        String robotname = state.getAttributeValue(StdAttr.LABEL);
			    // Format is "L ROBOTNAME",
                rmsg = grobotSend("L "+ robotname);
            } else if (inportval == 129) { // Right command 1x00 0001
			    String robotname = state.getAttributeValue(StdAttr.LABEL);
			    // Format is "R ROBOTNAME",
                rmsg = grobotSend("R "+ robotname);           
            } else if (inportval == 128) { // No opCode
                // A bare bit 7 sends no move but still requests a status read.
                actionFlag = 1;
            }
        }
		// check to see if action flag is set, i.e. send msg to grobot
		// also process socket errors
		if (rmsg == "SKT_ERROR") {
            // 64 marks a socket or unknown-name error.
            lookval = 64;
            actionFlag = 1;
        } else if (actionFlag == 1) {
            // "S ROBOTNAME",
            String robotname = state.getAttributeValue(StdAttr.LABEL);
            rmsg = grobotSend("S "+ robotname);
            if (rmsg.contains("name not found")){
                lookval = 64; // Name not found error
            } else if (rmsg == "SKT_ERROR") {
                lookval = 64; // Socket error
            } else {
				String lookArray[];
								
				if (rmsg.contains("Broken") || rmsg.contains("Bang")) {
					// robot is broken, report error
					lookval = 32;
				} else {
					// The reply is read as five space-separated tokens mapped to bits 4 down to 0.
					// For example "None A None None B" gives 8 ^ 1 = 9.
					lookArray = rmsg.split(" ");
					lookval = 0;
					//if token is none then leave zero, else set bit
					if (!lookArray[0].contains("None"))	lookval ^= 16;
					if (!lookArray[1].contains("None"))	lookval ^= 8;
					if (!lookArray[2].contains("None"))	lookval ^= 4;				
					if (!lookArray[3].contains("None"))	lookval ^= 2;				
					if (!lookArray[4].contains("None"))	lookval ^= 1;
				}			
			}
		} 
        // code for status output
        if (((inportval & 0x80) == 0) & (actionFlag ==1)) {                
            // Status is pushed only after an action and once the input drops bit 7, and only once
            // per action.
            actionFlag = 0;
            // push status output, set unlock to 1 (& LOCKED)
            Value out = Value.createKnown(bits, lookval ^ 0x80); // set to 1xvv vvvv
            state.setPort(1, out, 100);                    
       	}
        // Stored so the next propagation sees this status and the pending action flag.
        flags.lookval = lookval;
        flags.actionFlag = actionFlag;
    }

	@Override
    public void paintInstance(InstancePainter painter) {
        painter.drawRectangle(painter.getBounds(), "GrobotIF");
        painter.drawPorts();
        painter.drawLabel();
    }
}
