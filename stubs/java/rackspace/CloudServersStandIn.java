/*
 * Stand-in for Rackspace Cloud Servers (a server that commands other machines, not to be had
 * here): the Cloud Servers 1.0 API that the real jclouds talks to. Each server it creates is a
 * machine on this host: its own loopback address (127.0.0.2, 127.0.0.3, ...) as public and private
 * address, its personality files written to their paths, and an SSH server on that address, port
 * 22, for root with the server's adminPass. Needs root.
 * Start: java -cp "target/classes:target/lib/*" rackspace.CloudServersStandIn USER API_KEY [PORT]
 */
package rackspace;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class CloudServersStandIn {
    private static final Logger logger = Logger.getLogger(CloudServersStandIn.class.getName());
    private static final String ACCOUNT = "/v1.0/1";
    private static final Pattern SERVERS = Pattern.compile(ACCOUNT + "/servers(?:/(\\w+))?");
    private static final int SSH_PORT = 22;
    private static final String MILEREN_HOME = new File("stubs/mileren").getAbsolutePath();
    private static final SimpleGeneratorHostKeyProvider HOST_KEYS = new SimpleGeneratorHostKeyProvider();
    /** One count for the JVM, so that two stand-ins in it never give out the same address. */
    private static final AtomicInteger lastId = new AtomicInteger();

    private final String user;
    private final String apiKey;
    private final String token = UUID.randomUUID().toString();
    private final ServerSocket api;
    private final Map<Integer, Machine> servers = new ConcurrentSkipListMap<Integer, Machine>();

    /** A created server and the machine behind it. */
    private static final class Machine {
        final JsonObject json = new JsonObject();
        final String ip;
        final SshServer ssh = SshServer.setUpDefaultServer();
        final List<Long> processGroups = new CopyOnWriteArrayList<Long>();

        Machine(int id) {
            ip = "127.0.0." + (id + 1);
        }
    }

    public CloudServersStandIn(String user, String apiKey, int port) throws IOException {
        this.user = user;
        this.apiKey = apiKey;
        api = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!api.isClosed()) {
                try {
                    Socket client = api.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "cloud-servers-api").start();
    }

    public static void main(String[] args) throws IOException {
        CloudServersStandIn cloud = new CloudServersStandIn(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(cloud::stop));
        System.out.println("-Dcloudservers.endpoint=" + cloud.getEndpoint());
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + api.getLocalPort();
    }

    /** Deletes every server, so that nothing it started stays running. */
    public void stop() {
        for (Integer id : servers.keySet()) {
            delete(id);
        }
        try {
            api.close();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to close the API port", e);
        }
    }

    /**
     * One request a connection. A plain socket, since jclouds reads the reply's header names as
     * they are written (X-Auth-Token) and the JDK's HTTP server changes their case.
     */
    private void serve(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] request = readLine(in).split(" ");
            String method = request[0];
            // Any query string is dropped, so parameters the real Cloud Servers API reads, such as
            // limit and offset for paging, have no effect here.
            String path = request[1].split("\\?")[0];
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                headers.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
            }
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0"))), StandardCharsets.UTF_8);
            Map<String, String> replyHeaders = new LinkedHashMap<String, String>();
            JsonElement reply = null;
            int status = 404;
            Matcher route = SERVERS.matcher(path);
            try {
                // Any method is accepted for authentication here, where the real service expects
                // GET; the token also lasts as long as this object does, while real tokens expire
                // and are then refused with 401.
                if (path.equals("/v1.0")) {
                    status = 401;
                    if (user.equals(headers.get("X-Auth-User")) && apiKey.equals(headers.get("X-Auth-Key"))) {
                        replyHeaders.put("X-Auth-Token", token);
                        // The real service puts the account's own number in this URL; here every
                        // account is 1.
                        replyHeaders.put("X-Server-Management-Url", getEndpoint() + ACCOUNT);
                        replyHeaders.put("X-Storage-Url", getEndpoint() + "/storage");
                        replyHeaders.put("X-CDN-Management-Url", getEndpoint() + "/cdn");
                        status = 204;
                    }
                } else if (!token.equals(headers.get("X-Auth-Token"))) {
                    status = 401;
                } else if (route.matches() && "detail".equals(route.group(1)) && method.equals("GET")) {
                    JsonArray list = new JsonArray();
                    for (Machine machine : servers.values()) {
                        list.add(lookedAt(machine));
                    }
                    reply = wrap("servers", list);
                    status = 200;
                } else if (route.matches() && route.group(1) == null && method.equals("POST")) {
                    reply = wrap("server", create(new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("server")));
                    status = 202;
                } else if (route.matches() && route.group(1) != null && route.group(1).matches("\\d+")) {
                    int id = Integer.parseInt(route.group(1));
                    if (method.equals("DELETE") && delete(id)) {
                        status = 202;
                    } else if (method.equals("GET") && servers.containsKey(id)) {
                        reply = wrap("server", lookedAt(servers.get(id)));
                        status = 200;
                    }
                }
            } catch (RuntimeException | IOException e) {
                logger.log(Level.SEVERE, method + " " + path + " failed", e);
                status = 500;
            }
            // Errors go out with an empty body, whereas the real API sends a JSON fault object; no
            // XML form of any reply is offered either.
            byte[] content = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            replyHeaders.put("Content-Type", "application/json");
            replyHeaders.put("Content-Length", String.valueOf(content.length));
            replyHeaders.put("Connection", "close");
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\n");
            for (Map.Entry<String, String> header : replyHeaders.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            OutputStream out = client.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "Failed to answer a request", e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static JsonObject wrap(String name, JsonElement element) {
        JsonObject wrapper = new JsonObject();
        wrapper.add(name, element);
        return wrapper;
    }

    /** A new server is BUILD in the create reply and ACTIVE from the first look after it. */
    private static JsonObject lookedAt(Machine machine) {
        machine.json.addProperty("status", "ACTIVE");
        machine.json.addProperty("progress", 100);
        JsonObject server = new JsonObject();
        for (Map.Entry<String, JsonElement> field : machine.json.entrySet()) {
            if (!field.getKey().equals("adminPass")) {
                server.add(field.getKey(), field.getValue());
            }
        }
        return server;
    }

    private JsonObject create(JsonObject request) throws IOException {
        int id = lastId.incrementAndGet();
        Machine machine = new Machine(id);
        String adminPass = request.get("name").getAsString() + UUID.randomUUID().toString().substring(0, 8);
        JsonArray addresses = new JsonArray();
        addresses.add(new JsonPrimitive(machine.ip));
        JsonObject addressesByKind = new JsonObject();
        addressesByKind.add("public", addresses);
        addressesByKind.add("private", addresses);
        machine.json.addProperty("id", id);
        machine.json.add("name", request.get("name"));
        machine.json.add("imageId", request.get("imageId"));
        machine.json.add("flavorId", request.get("flavorId"));
        machine.json.addProperty("status", "BUILD");
        machine.json.addProperty("progress", 0);
        machine.json.addProperty("hostId", UUID.randomUUID().toString().replace("-", ""));
        machine.json.addProperty("adminPass", adminPass);
        machine.json.add("addresses", addressesByKind);
        // Metadata sent in the create request is dropped here, while the real API keeps it on the
        // server.
        machine.json.add("metadata", new JsonObject());

        if (request.has("personality")) {
            // Each personality file lands on this host's own file system, and none of the real
            // API's limits on the number or size of files is checked.
            for (JsonElement file : request.getAsJsonArray("personality")) {
                Path path = Paths.get(file.getAsJsonObject().get("path").getAsString());
                Files.createDirectories(path.toAbsolutePath().getParent());
                Files.write(path, Base64.getMimeDecoder().decode(file.getAsJsonObject().get("contents").getAsString()));
            }
        }
        machine.ssh.setHost(machine.ip);
        machine.ssh.setPort(SSH_PORT);
        // Every server here offers the same host key, while each real server has its own.
        machine.ssh.setKeyPairProvider(HOST_KEYS);
        machine.ssh.setPasswordAuthenticator((username, password, session) -> "root".equals(username) && adminPass.equals(password));
        machine.ssh.setCommandFactory((channel, command) -> new ShellCommand(machine, command));
        machine.ssh.start();
        servers.put(id, machine);
        logger.info("Created server " + id + " at " + machine.ip);
        return machine.json;
    }

    /** Stops the machine's SSH server and ends every process that its commands started. */
    private boolean delete(int id) {
        Machine machine = servers.remove(id);
        if (machine == null) {
            return false;
        }
        try {
            machine.ssh.stop(true);
            for (Long group : machine.processGroups) {
                new ProcessBuilder("kill", "-TERM", "--", "-" + group).inheritIO().start().waitFor();
            }
        } catch (IOException | InterruptedException e) {
            logger.log(Level.WARNING, "Failed to stop all of server " + id, e);
        }
        logger.info("Deleted server " + id);
        return true;
    }

    /**
     * Runs a command with /bin/sh in a process group of its own, with MACHINE_IP and MILEREN_HOME
     * set, and sends its output back until it ends.
     */
    private static final class ShellCommand implements Command {
        private final Machine machine;
        private final String command;
        private OutputStream out;
        private ExitCallback exit;

        ShellCommand(Machine machine, String command) {
            this.machine = machine;
            this.command = command;
        }

        public void setInputStream(InputStream in) {
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env) throws IOException {
            ProcessBuilder builder = new ProcessBuilder("setsid", "/bin/sh", "-c", command);
            builder.environment().put("MACHINE_IP", machine.ip);
            builder.environment().put("MILEREN_HOME", MILEREN_HOME);
            // The command reads /dev/null and its error output joins standard output, so client
            // input never reaches it and nothing arrives on the channel's error stream, as it
            // would from a real server.
            Process process = builder.redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
            machine.processGroups.add(process.pid());
            new Thread(() -> {
                try (InputStream output = process.getInputStream()) {
                    output.transferTo(out);
                    out.flush();
                    exit.onExit(process.waitFor());
                } catch (IOException | InterruptedException e) {
                    exit.onExit(1, e.toString());
                }
            }).start();
        }

        public void destroy(ChannelSession channel) {
        }
    }
}
