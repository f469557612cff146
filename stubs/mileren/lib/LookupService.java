/*
 * Stand-in for the MileRen grid's lookup service and agent (the maker's host program, not to be
 * had here). JDK only, run as: java LookupService.java manager|agent MACHINE_IP LOCATOR
 *   manager: listens on MACHINE_IP:4164 and lists the grid's machines, itself as the manager;
 *   agent: joins the manager at LOCATOR:4164 and stays joined until its process ends.
 * One request a connection: "LIST" is answered with an "ADDRESS ROLE" line a machine; "JOIN
 * ADDRESS" registers an agent for as long as the connection stays open.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LookupService {
    private static final int PORT = 4164;
    private static final Map<String, String> machines = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        String address = args[1];
        if (args[0].equals("agent")) {
            Socket manager = new Socket(args[2], PORT);
            manager.getOutputStream().write(("JOIN " + address + "\n").getBytes());
            manager.getOutputStream().flush();
            while (manager.getInputStream().read() >= 0) {
                // joined until the manager or this process ends
            }
            return;
        }
        machines.put(address, "manager");
        ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(address));
        System.out.println("Lookup service listening on " + address + ":" + PORT);
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    private static void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String request = in.readLine();
            if (request != null && request.startsWith("JOIN ")) {
                String agent = request.substring("JOIN ".length());
                machines.put(agent, "agent");
                System.out.println("Agent joined: " + agent);
                try {
                    while (in.read() >= 0) {
                        // the agent stays joined while its connection is open
                    }
                } finally {
                    machines.remove(agent);
                    System.out.println("Agent left: " + agent);
                }
            } else if ("LIST".equals(request)) {
                Writer out = new OutputStreamWriter(client.getOutputStream());
                for (Map.Entry<String, String> machine : machines.entrySet()) {
                    out.write(machine.getKey() + " " + machine.getValue() + "\n");
                }
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }
}
