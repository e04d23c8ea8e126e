// Stand-in for the Robot Grid World simulator, which no registry serves: a small
// robot grid on localhost:9001, written only from what GrobotIF sends and reads.
// Run it with: java stubs/RobotGridWorld.java

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class RobotGridWorld {

    static final int SIZE = 31;
    static final int[] DCOL = {0, 1, 0, -1}; // north, east, south, west
    static final int[] DROW = {1, 0, -1, 0};

    private final String[][] cells = new String[SIZE][SIZE];
    private final Map<String, int[]> robots = new HashMap<>(); // name -> col, row, heading, broken

    public static void main(String[] args) throws IOException {
        serve(new ServerSocket(9001, 50, InetAddress.getLoopbackAddress()));
    }

    // One message per connection, one reply line; returns when the socket is closed.
    static void serve(ServerSocket server) throws IOException {
        RobotGridWorld world = new RobotGridWorld();
        while (true) {
            try (Socket socket = server.accept()) {
                byte[] buf = new byte[256];
                InputStream in = socket.getInputStream();
                int n = in.read(buf);
                String msg = n > 0 ? new String(buf, 0, n).trim() : "";
                String[] w = msg.split(" ");
                String reply = world.handle(w);
                new PrintWriter(socket.getOutputStream(), true).println(reply);
                int[] r = w.length > 1 ? world.robots.get(w[1]) : null;
                System.out.println(msg + " -> " + reply
                    + (r == null ? "" : "  at " + r[0] + "," + r[1] + " facing " + "NESW".charAt(r[2])));
            }
        }
    }

    String handle(String[] w) {
        try {
            if (w[0].equals("N")) {
                int[] old = robots.get(w[1]);
                if (old != null) cells[old[0]][old[1]] = null;
                int col = Integer.parseInt(w[2]), row = Integer.parseInt(w[3]);
                cells[col][row] = w[1];
                robots.put(w[1], new int[] {col, row, 0, 0});
                return "OK";
            }
            if (!w[0].matches("[FLRS]")) return "Unknown command";
            int[] r = robots.get(w[1]);
            if (r == null) return "Robot name not found";
            if (r[3] == 1) return "Broken";
            int h = r[2];
            switch (w[0]) {
                case "L": r[2] = (h + 3) % 4; return "OK";
                case "R": r[2] = (h + 1) % 4; return "OK";
                case "F":
                    int col = r[0] + DCOL[h], row = r[1] + DROW[h];
                    if (!at(col, row).equals("None")) {
                        r[3] = 1;
                        return "Bang";
                    }
                    cells[r[0]][r[1]] = null;
                    cells[col][row] = w[1];
                    r[0] = col;
                    r[1] = row;
                    return "OK";
                default:
                    int left = (h + 3) % 4, right = (h + 1) % 4;
                    return seen(r, left) + " " + seen(r, h, left) + " " + seen(r, h)
                        + " " + seen(r, h, right) + " " + seen(r, right);
            }
        } catch (RuntimeException e) {
            return "Unknown command";
        }
    }

    // What the robot sees one step each way along the given headings.
    String seen(int[] r, int... headings) {
        int col = r[0], row = r[1];
        for (int h : headings) {
            col += DCOL[h];
            row += DROW[h];
        }
        return at(col, row);
    }

    // What a cell holds: Wall outside the grid, else None or a robot's name.
    String at(int col, int row) {
        if (col < 0 || row < 0 || col >= SIZE || row >= SIZE) return "Wall";
        return cells[col][row] == null ? "None" : cells[col][row];
    }
}
