/*
 * Stand-in for the app's server, for trying the app here: it answers the one call the app makes,
 * POST .../app_ajax?type=latest_version with {"app_type":N}, with the newest release of that app type
 * in the releases file (one release a line: app_type|versionCode|versionName|isForce|downloadUrl|description,
 * the description with "\n" tokens for line breaks). Any other path: 404.
 * The app reaches it as its HTTPS proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT), so its URLs stay as they are:
 * each CONNECT tunnel is piped to an HTTPS server with the key and certificate of www.app-server.example in
 * app-server.p12 (password changeit), which the build's test JVM trusts.
 *
 * Run: java stubs/server/UpgradeServer.java PORT stubs/server/releases.txt
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpgradeServer {
    private static final Pattern APP_TYPE = Pattern.compile("\"app_type\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws Exception {
        String releases = args[1];
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get(releases).resolveSibling("app-server.p12").toFile())) {
            key.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().endsWith("/app_ajax")
                    && "type=latest_version".equals(exchange.getRequestURI().getQuery())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher appType = APP_TYPE.matcher(body);
                answer(exchange, 200, latest(releases, appType.find() ? appType.group(1) : "0"));
            } else {
                answer(exchange, 404, "");
            }
        });
        server.start();
        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("UpgradeServer on 127.0.0.1:" + args[0] + " with " + releases);
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
        }
    }

    /** Answers a CONNECT, then pipes the tunnel to the HTTPS server and back until either side closes. */
    private static void tunnel(Socket client, int port) {
        try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port); client) {
            InputStream in = client.getInputStream();
            for (int last = 0, c = in.read(); c != -1 && !(c == '\n' && last == '\n'); c = in.read()) {
                last = c == '\r' ? last : c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread toServer = new Thread(() -> pipe(in, upstream));
            toServer.start();
            pipe(upstream.getInputStream(), client);
            toServer.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed the tunnel
        }
    }

    private static String latest(String releases, String appType) throws IOException {
        String[] newest = null;
        for (String line : Files.readAllLines(Paths.get(releases), StandardCharsets.UTF_8)) {
            String[] release = line.split("\\|", 6);
            if (release.length == 6 && release[0].trim().equals(appType)
                    && (newest == null || Integer.parseInt(release[1].trim()) > Integer.parseInt(newest[1].trim()))) {
                newest = release;
            }
        }
        String results = newest == null ? "" : "{\"versionCode\":" + newest[1].trim()
                + ",\"versionName\":" + quote(newest[2]) + ",\"description\":" + quote(newest[5])
                + ",\"downloadUrl\":" + quote(newest[4]) + ",\"isForce\":" + newest[3].trim() + "}";
        return "{\"code\":1000,\"msg\":\"操作成功\",\"results\":[" + results + "]}";
    }

    private static String quote(String text) {
        return "\"" + text.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
