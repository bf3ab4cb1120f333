/*
 * Stand-in for the app's version server, the one the update check asks (getSoftwareVersion.go):
 * a small HTTP server on this machine answering {"version": NAME, "versionCode": CODE} from the
 * version it is started with. The app reaches it through R.string.update_server (127.0.0.1:10010)
 * or the "updateServer" preference.
 * Run: mvn -B -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.jalrarix.monsterble.standin.VersionServer -Dexec.args="NAME CODE [PORT]"
 */
package com.jalrarix.monsterble.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VersionServer {

    private final HttpServer server;

    /** Port 0 takes a free port (see getAddress). */
    public VersionServer(int port, String version, int versionCode) throws IOException {
        final byte[] body = String.format("{\"version\":\"%s\",\"versionCode\":%d}",
                version.replace("\\", "\\\\").replace("\"", "\\\""), versionCode).getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getSoftwareVersion.go", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** host:port, as the app's "updateServer" setting takes it. */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: VersionServer VERSION_NAME VERSION_CODE [PORT, default 10010]");
            System.exit(2);
        }
        VersionServer server = new VersionServer(args.length > 2 ? Integer.parseInt(args[2]) : 10010,
                args[0], Integer.parseInt(args[1]));
        System.out.println("Version server on " + server.getAddress() + ": version " + args[0] + ", code " + args[1]
                + " (Ctrl-C stops it)");
    }
}
