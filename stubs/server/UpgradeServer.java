/*
 * Stand-in for the app's server, for trying the app here: it answers the one call the app makes,
 * POST .../app_ajax?type=latest_version with {"app_type":N}, with the newest release of that app type
 * in the releases file (one release a line: app_type|versionCode|versionName|isForce|downloadUrl|description,
 * the description with "\n" tokens for line breaks). Any other path: 404.
 * The app reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so its URLs stay as they are.
 *
 * Run: java stubs/server/UpgradeServer.java PORT stubs/server/releases.txt
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeServer {
    private static final Pattern APP_TYPE = Pattern.compile("\"app_type\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws IOException {
        String releases = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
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
        System.out.println("UpgradeServer on 127.0.0.1:" + args[0] + " with " + releases);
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
