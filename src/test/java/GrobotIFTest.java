import static org.junit.Assert.assertEquals;

import com.cburch.logisim.data.BitWidth;
import com.cburch.logisim.data.Value;
import com.cburch.logisim.instance.InstanceData;
import com.cburch.logisim.instance.InstanceFactory;
import com.cburch.logisim.instance.InstanceState;
import com.cburch.logisim.tools.AddTool;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GrobotIFTest {

    private static final BitWidth BITS = BitWidth.create(8);

    /**
     * Port 0 is the input and port 1 the output. The output starts at 0x80, which is bit 7 alone.
     */
    private final Value[] ports = {Value.createKnown(BITS, 0), Value.createKnown(BITS, 0x80)};
    private String label = "Robot";
    private InstanceData data;
    private ServerSocket server;
    private Thread serving;

    // GrobotIF as Logisim finds it, one for all components, and a state holding
    // one component's two ports, label and data.
    private static final InstanceFactory robot =
        (InstanceFactory) ((AddTool) new Components().getTools().get(0)).getFactory();
    private final InstanceState state = (InstanceState) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {InstanceState.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getPort": return ports[(Integer) args[0]];
                case "setPort": ports[(Integer) args[0]] = (Value) args[1]; return null;
                // Every attribute read gets the label, whichever attribute is asked for.
                case "getAttributeValue": return label;
                case "getData": return data;
                case "setData": data = (InstanceData) args[0]; return null;
                // Any other InstanceState call fails the test, so a new call in GrobotIF shows up
                // here.
                default: throw new UnsupportedOperationException(method.getName());
            }
        });

    // The stand-in simulator on the port GrobotIF names, as the user starts it.
    @Before
    public void startSimulator() throws Exception {
        server = new ServerSocket(9001, 50, InetAddress.getLoopbackAddress());
        serving = new Thread(() -> {
            try {
                RobotGridWorld.serve(server);
            } catch (Exception closed) {
            }
        });
        // A daemon thread cannot keep the JVM alive if serve never returns.
        serving.setDaemon(true);
        serving.start();
    }

    // Waits for the serving thread too: until it leaves accept, the port stays bound.
    @After
    public void stopSimulator() throws Exception {
        server.close();
        serving.join();
    }

    // Sets the input as Logisim would and lets the component propagate; returns its output.
    private int step(int input) {
        // A negative input stands for a floating, unknown value.
        ports[0] = input < 0 ? Value.createUnknown(BITS) : Value.createKnown(BITS, input);
        robot.propagate(state);
        return ports[1].toIntValue();
    }

    // Gives a command with bit 7 raised, then drops bit 7 and returns the status.
    private int command(int code) {
        step(code);
        return step(code & 0x7f);
    }

    @Test
    public void initReportsNothingAround() {
        // 0x80 is bit 7 with every low bit clear.
        assertEquals(0x80, command(136));
    }

    @Test
    public void leftAndRightThenForward() {
        command(136);
        command(130);
        // 0x8e is 0x80 plus 0x0e, so bits 1 to 3 are set.
        assertEquals(0x8e, command(132));
        command(136);
        command(129);
        assertEquals(0x80, command(132));
    }

    @Test
    public void lookAtWestEdge() {
        command(136);
        command(130);
        command(132);
        assertEquals(0x8e, command(128));
    }

    @Test
    public void floatingInputUnlocks() {
        command(136);
        assertEquals(0x80, step(-1));
    }

    @Test
    public void errorsAreReported() throws Exception {
        command(136);
        command(130);
        command(132);
        // 0xa0 is bit 7 plus bit 5.
        assertEquals(0xa0, command(132));
        label = "Ghost";
        assertEquals(0xc0, command(128));
        // @After calls this again. Closing a closed ServerSocket and joining a finished thread
        // both do nothing.
        stopSimulator();
        label = "Robot";
        assertEquals(0xc0, command(136));
    }

    // A second GrobotIF's input changes while the first waits for bit 7 to drop.
    @Test
    public void twoRobotsKeepTheirOwnStatus() {
        // other has its own ports, label and data, but shares the static factory and this test's
        // simulator.
        GrobotIFTest other = new GrobotIFTest();
        other.label = "Other";
        step(136);
        assertEquals(0x80, other.step(1));
        assertEquals(0x80, step(8));
    }

    @Test
    public void commandIgnoredWhileLocked() {
        step(136);
        step(130);
        step(2);
        // In leftAndRightThenForward, 130 then 132 gives 0x8e. Here it gives 0x80, because 130
        // arrived while bit 7 was still high.
        assertEquals(0x80, command(132));
    }
}
