/*
 * Stand-in for the app's servers, which can't be had here: http://www.api.example:8080
 * (YGAWH/Setting/Version and the apk) and http://settings.example (index.php).
 * It answers a GET with the file under FOLDER at the request's path (404 when there is none),
 * and takes proxy-form requests, so -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT points
 * the code's fixed URLs at it on this machine.
 * Run: java stubs/StubServer.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer {

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("StubServer serving " + args[1] + " on 127.0.0.1:" + args[0]);
    }
}
