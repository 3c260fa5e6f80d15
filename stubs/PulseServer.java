// Stand-in for the Pulse back end, for running the library on this machine. It keeps nothing and
// checks no token. Run: java stubs/PulseServer.java PORT  (listens on 127.0.0.1)

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Whatever prefix stands before them: GET .../general/time answers the current epoch milliseconds;
 * POST .../android/createUser (201), .../android/unsafePulse, .../general/playtime and
 * .../adjustInformation (200) are taken. Anything else is 404. Each request is printed on one line.
 */
public class PulseServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(method + " " + path + " " + body.replaceAll("\\s*\\n\\s*", " "));

            int status = 404;
            String answer = "";
            if (method.equals("GET") && path.endsWith("/general/time")) {
                status = 200;
                answer = "{\"timestamp\": " + System.currentTimeMillis() + "}";
            } else if (method.equals("POST") && path.endsWith("/android/createUser")) {
                status = 201;
            } else if (method.equals("POST") && (path.endsWith("/android/unsafePulse")
                    || path.endsWith("/general/playtime") || path.endsWith("/adjustInformation"))) {
                status = 200;
            }

            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Pulse stand-in listening on http://127.0.0.1:" + port);
    }
}
