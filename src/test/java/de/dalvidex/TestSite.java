/*
 * Runs a local HTTP site for tests. A root handler serves files from stubs/site and answers 404
 * for anything else, while handle and page add more specific contexts on the same server. send is
 * the one reply path that every handler here uses. log swaps System.err around an action, so the
 * caller sees the output that was written during that action.
 */
package de.dalvidex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A JDK HttpServer on localhost that serves the sample site stubs/site and the pages a test adds,
 * and a capture of the log that slf4j-simple writes to System.err.
 */
public class TestSite implements AutoCloseable {

    /**
     * Relative, so it is resolved against the working directory the tests run in.
     */
    private static final Path SITE = Path.of("stubs", "site");

    private final HttpServer server;

    /** Port 0 takes a free one. */
    public TestSite(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // HttpServer picks the longest matching context, so paths added later through handle or
        // page win over this catch-all.
        handle("/", exchange -> {
            // Dropping the leading slash makes "/index.html" resolve to stubs/site/index.html.
            Path file = SITE.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/html", "nicht gefunden".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public void page(String path, String html) {
        handle(path, exchange -> send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        // Reads the request body to its end before replying, so the connection is left in a usable
        // state.
        exchange.getRequestBody().readAllBytes();
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // With HttpServer a length of 0 means a chunked body, so an empty body must be sent as -1
        // instead.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Runs the action and returns what was logged meanwhile; the log is still shown. */
    public static String log(Action action) throws Exception {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once, so nothing is lost when the
        // stream is swapped back.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        // Replayed on the real stream only after restoring it, so the output still shows but is
        // not captured twice.
        original.print(text);
        return text;
    }
}
