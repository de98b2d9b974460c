/*
 * Stand-in for the launcher of a managed server instance (bin/cf-bootstrap.jar). It runs no engine:
 * "-start" serves HTTP 200 on /CFIDE/administrator/index.cfm at 127.0.0.1 on the port that
 * -Dcoldfusion.port names (8500 if unset) and keeps running; "-stop" makes the instance started
 * under the same -Dcoldfusion.home exit.
 */
package com.adobe.coldfusion.bootstrap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class Bootstrap {

    public static void main(String[] args) throws IOException {
        // The running instance keeps the address that makes it exit in its home's bin folder.
        Path stopFile = Path.of(System.getProperty("coldfusion.home", ".."), "bin", "cf-bootstrap.stop");
        if (args.length > 0 && args[0].equals("-stop")) {
            if (Files.exists(stopFile)) {
                try {
                    new URL(Files.readString(stopFile)).openStream().close();
                } catch (IOException notRunning) {
                }
            }
            return;
        }
        int port = Integer.getInteger("coldfusion.port", 8500);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/CFIDE/administrator/index.cfm", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        String stopPath = "/stop/" + UUID.randomUUID();
        server.createContext(stopPath, exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            Files.deleteIfExists(stopFile);
            System.exit(0);
        });
        server.start();
        Files.writeString(stopFile, "http://127.0.0.1:" + port + stopPath);
    }
}
