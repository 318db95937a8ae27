package jp.obnotia.vamp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ad server (stubs/), on this machine's loopback at a port of its choosing. A GET
 * on the schedule path answers with the schedule file its caller names, with each "{server}" in
 * it replaced by this server's address; any other GET is a beacon, answered 200 and printed.
 */
public final class StubAdServer {
    public static final String SCHEDULE_PATH = "/adsv/v1";

    /** Path and query of every request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private volatile Path schedule;

    public StubAdServer(Path schedule) throws IOException {
        this.schedule = schedule;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address, such as http://127.0.0.1:PORT. */
    public String address() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
            + server.getAddress().getPort();
    }

    public String scheduleUrl() {
        return address() + SCHEDULE_PATH;
    }

    public void setSchedule(Path schedule) {
        this.schedule = schedule;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestURI().toString();
        requests.add(request);
        byte[] body = new byte[0];
        if (exchange.getRequestURI().getPath().equals(SCHEDULE_PATH)) {
            System.out.println("[ad server] schedule " + request);
            body = new String(Files.readAllBytes(schedule), StandardCharsets.UTF_8)
                .replace("{server}", address()).getBytes(StandardCharsets.UTF_8);
        } else {
            System.out.println("[ad server] beacon " + request);
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
