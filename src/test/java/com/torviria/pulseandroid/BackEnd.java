/*
 * Each test makes one BackEnd, whose constructor starts the server and sets the three URL system
 * properties. The handler reads status anew for each request, so a test can change status or
 * serverTime between requests from its own thread. Requests go into a copy-on-write list, which
 * lets bodies filter it while the server thread is still adding.
 */
package com.torviria.pulseandroid;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The Pulse back end for the tests, on 127.0.0.1 at a free port, with the URL setting pointed at
 * it. It records every request and answers with status (-1 closes the connection unanswered) and
 * with serverTime as the timestamp.
 */
class BackEnd {
    volatile int status = 200;
    volatile long serverTime = System.currentTimeMillis();
    private final List<String[]> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    BackEnd() throws IOException {
        // Port 0 asks the system for any free port, which is read back below for the URLs; backlog
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // status is read once, so one request sees one value even if the test changes it
            // meanwhile.
            int answer = status;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new String[]{exchange.getRequestURI().getPath(), body});
            // Zero acts like -1: no headers are sent before the exchange is closed.
            if (answer > 0) {
                byte[] time = ("{\"timestamp\":" + serverTime + "}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(answer, time.length);
                exchange.getResponseBody().write(time);
            }
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        // All three point at this one server, so requests are told apart only by path prefix, e.g.
        // /balancer/android/unsafePulse.
        System.setProperty("pulse.gatewayURL", address + "/gateway");
        System.setProperty("pulse.loadBalancerURL", address + "/balancer");
        System.setProperty("pulse.adjustInformationURL", address + "/adjustInformation");
    }

    /** The bodies, in the order they came, of the requests to paths ending with pathEnd that hold text. */
    List<String> bodies(String pathEnd, String text) {
        return requests.stream()
                .filter(request -> request[0].endsWith(pathEnd) && request[1].contains(text))
                .map(request -> request[1])
                .collect(Collectors.toList());
    }

    /** Waits for the n-th of those bodies (from 1) and returns it. */
    String await(String pathEnd, String text, int n) throws InterruptedException {
        // Polls through GameTest.eventually, then reads the list again. Entries are only appended,
        // so the n-th match found once stays the n-th.
        GameTest.eventually(() -> bodies(pathEnd, text).size() >= n);
        return bodies(pathEnd, text).get(n - 1);
    }

    void stop() {
        // Delay 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
