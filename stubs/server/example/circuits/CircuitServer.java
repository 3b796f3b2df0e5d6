// Stand-in for the circuit shape server (http://circuits.example/xml/circuit<N>.xml): see README.
package example.circuits;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the shape files kept in stubs/circuits/xml (404 where there is none) on 127.0.0.1 at the
 * port of -Dhttp.proxyPort, which makes this server the proxy for the code's host.
 */
public final class CircuitServer {
    private static final File ROOT = new File("stubs/circuits/xml");
    private static HttpServer server;

    private CircuitServer() {
    }

    /** Starts the server once; a port already taken is a server started by another class loader. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(ROOT, new File(exchange.getRequestURI().getPath()).getName());
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }
}
