/*
 * Stand-in for the receiver-name server that Condition.nameUrl names: a small HTTP server on
 * 127.0.0.1, JDK only. It reads a file of "phone,name" lines and answers a request with
 * ?phone=N by {"code":0,"result":"<name>"} for a listed number and {"code":1,"result":""} for any
 * other. Start: java -cp target/test-classes cn.ixrivel.lgyxscanner.net.NameServer PORT FILE
 */
package cn.ixrivel.lgyxscanner.net;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class NameServer {
    private final HttpServer server;

    /** Port 0 takes a free port. */
    public NameServer(int port, Path names) throws IOException {
        Map<String, String> nameByPhone = new HashMap<>();
        for (String line : Files.readAllLines(names, StandardCharsets.UTF_8)) {
            String[] parts = line.split(",", 2);
            if (parts.length == 2) {
                nameByPhone.put(parts[0].trim(), parts[1].trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String name = nameByPhone.get(phone(exchange.getRequestURI().getRawQuery()));
            String body = name == null ? "{\"code\":1,\"result\":\"\"}"
                    : "{\"code\":0,\"result\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private static String phone(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("phone=")) {
                return URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        NameServer nameServer = new NameServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("http://127.0.0.1:" + nameServer.getPort() + "/getName.json?phone=N");
    }
}
