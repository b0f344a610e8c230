/*
 * Runs a JDK HttpServer on the loopback address for tests. A test registers a response per path,
 * points the code under test at url(path) and closes the server at the end, usually with
 * try-with-resources. Each request records its Accept header and looks up the registered response.
 * On port 8000 it then falls back to files under stubs/media-host, and otherwise it answers 404
 * with no body. Requests run on a cached thread pool, so a held response blocks only its own
 * thread.
 */
package com.mivorio.dev794332.app950522;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** A loopback HTTP server for tests: serves set bodies by path and records Accept headers. */
final class TestHttpServer implements AutoCloseable {

    /**
     * An immutable answer. A non-null gate marks a held response whose body is sent in two parts.
     */
    private static final class Response {
        final int code;
        final String contentType;
        final byte[] body;
        final CountDownLatch gate;

        Response(int code, String contentType, byte[] body, CountDownLatch gate) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
            this.gate = gate;
        }
    }

    private final HttpServer server;
    private final Map<String, Response> responses = new ConcurrentHashMap<>();
    /**
     * The last Accept header seen per path, package-visible so tests can assert on it. A later
     * request to the same path overwrites the value, and a request without the header leaves the
     * earlier value in place.
     */
    final Map<String, String> acceptHeaders = new ConcurrentHashMap<>();

    TestHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        this(0);
    }

    /**
     * On a given port: 8000 is where the screens' track arrays put the media host, and there this
     * server also serves the media host stand-in's files.
     */
    TestHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Without an executor the server handles requests on its dispatcher thread, so a single
        // held response would stall every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            if (accept != null) acceptHeaders.put(path, accept);
            Response response = responses.get(path);
            File file = new File("stubs/media-host", path);
            // Registered responses win over files, and file paths resolve against the working
            // directory. For example, an unregistered /x.html on port 8000 reads
            // stubs/media-host/x.html as text/html, and any other existing file is sent as
            // audio/wav.
            if (response == null && port == 8000 && file.isFile()) {
                response = new Response(200, path.endsWith(".html") ? "text/html" : "audio/wav", Files.readAllBytes(file.toPath()), null);
            }
            if (response == null) response = new Response(404, "text/plain", new byte[0], null);
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            // A length of -1 tells HttpServer there is no body, which the empty 404 and error
            // answers need. A length of 0 would mean chunked encoding instead.
            exchange.sendResponseHeaders(response.code, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (response.gate == null) {
                    out.write(response.body);
                } else {
                    // Sends a first part, then holds the rest until the test opens the gate.
                    out.write(response.body, 0, 1024);
                    out.flush();
                    // The await result is ignored, so if the test never opens the gate the rest is
                    // sent anyway after 10 seconds. A held body must be at least 1024 bytes for
                    // this split.
                    response.gate.await(10, TimeUnit.SECONDS);
                    out.write(response.body, 1024, response.body.length - 1024);
                }
            } catch (InterruptedException | IOException ignored) {
            }
        });
        server.start();
    }

    void serve(String path, String contentType, byte[] body) {
        responses.put(path, new Response(200, contentType, body, null));
    }

    void serveError(String path, int code) {
        responses.put(path, new Response(code, "text/plain", new byte[0], null));
    }

    /** Serves the body in two parts with a pause between them until the returned latch opens. */
    CountDownLatch serveHeld(String path, String contentType, byte[] body) {
        CountDownLatch gate = new CountDownLatch(1);
        responses.put(path, new Response(200, contentType, body, gate));
        return gate;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 closes the listener without waiting for exchanges still in progress.
        server.stop(0);
    }
}
