// Stand-in for the app's content update server, which can't be had here. It serves one content folder
// on a loopback port: update.db (optional) and the JSON content files (*.json, each an array of entries).
// Start: java stubs/update-server/UpdateServer.java <folder> <port, 0 for any free one> <bearer token>
// It prints "Update server on port N" once it listens. The wire format is in README.md.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {
    private static final Pattern TITLE = Pattern.compile("\"title\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")");

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[0]);
        String authorization = "Bearer " + args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "{\"error\":\"unauthorized\"}");
                } else {
                    handle(exchange, folder);
                }
            } catch (Exception e) {
                send(exchange, 500, "{\"error\":\"" + e + "\"}");
            }
        });
        server.start();
        System.out.println("Update server on port " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange, Path folder) throws Exception {
        List<Path> files = jsonFiles(folder);
        switch (exchange.getRequestURI().getPath()) {
            case "/update.db" -> sendDatabase(exchange, folder.resolve("update.db"));
            case "/updates" -> send(exchange, 200, manifest(files));
            case "/updates/details" -> {
                List<String> titles = new ArrayList<>();
                for (Path file : requested(exchange, files)) {
                    Matcher matcher = TITLE.matcher(Files.readString(file));
                    while (matcher.find()) titles.add(matcher.group(1));
                }
                send(exchange, 200, "[" + String.join(",", titles) + "]");
            }
            case "/updates/bundle" -> {
                List<String> entries = new ArrayList<>();
                for (Path file : requested(exchange, files)) {
                    entries.add(quote(file.getFileName().toString()) + ":" + Files.readString(file));
                }
                send(exchange, 200, "{" + String.join(",", entries) + "}");
            }
            default -> send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void sendDatabase(HttpExchange exchange, Path database) throws Exception {
        if (!Files.isRegularFile(database)) {
            send(exchange, 404, "{\"error\":\"no update.db\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(database);
        exchange.getResponseHeaders().set("ETag", "\"" + sha256(bytes) + "\"");
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
            .format(Files.getLastModifiedTime(database).toInstant().atOffset(ZoneOffset.UTC)));
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    /** The files, their count, and fingerprints over their signatures (see JsonManifestFile in the app). */
    private static String manifest(List<Path> files) throws Exception {
        List<String> entries = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        List<String> legacySignatures = new ArrayList<>();
        for (Path file : files) {
            String name = file.getFileName().toString();
            String sha256 = sha256(Files.readAllBytes(file));
            String modifiedAt = Files.getLastModifiedTime(file).toInstant().toString();
            entries.add("{\"filename\":" + quote(name) + ",\"sha256\":\"" + sha256 + "\",\"modifiedAt\":\"" + modifiedAt + "\"}");
            signatures.add(name + ":" + sha256);
            legacySignatures.add(name + ":" + sha256 + ":" + modifiedAt);
        }
        return "{\"count\":" + files.size()
            + ",\"fingerprint\":\"" + sha256(String.join("\n", signatures).getBytes(StandardCharsets.UTF_8))
            + "\",\"legacyFingerprint\":\"" + sha256(String.join("\n", legacySignatures).getBytes(StandardCharsets.UTF_8))
            + "\",\"files\":[" + String.join(",", entries) + "]}";
    }

    private static List<Path> jsonFiles(Path folder) throws IOException {
        try (Stream<Path> listing = Files.list(folder)) {
            return listing.filter(file -> file.getFileName().toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
    }

    /** The files named in ?files=a.json,b.json; a name that is not one of the folder's files is left out. */
    private static List<Path> requested(HttpExchange exchange, List<Path> files) {
        String query = exchange.getRequestURI().getRawQuery();
        List<String> names = query == null || !query.startsWith("files=") ? List.of()
            : Arrays.asList(URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8).split(","));
        return files.stream().filter(file -> names.contains(file.getFileName().toString())).collect(Collectors.toList());
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
