/*
 * Stand-in for the servers that the app calls and that can't be had here: the data-exchange relay
 * (DataExchange.WEB_ADDRESS), the SMS-template share (CountrySMSTunes.SHAREABLE_SHARE_ADDRESS and
 * BZShareablePackage.WEB_ADDRESS), the exchange-rate sources (the addresses in the
 * ExchangeRatesSources table) and Dropbox (the API v2 calls of BZDropbox's client). Not part of the app.
 *
 * It is an HTTP proxy on this machine: the app keeps its own addresses, and the JVM's (or the device's)
 * proxy setting points them here (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). Every address maps to
 * the file FOLDER/host/path:
 *   GET  serves that file (404 when there is none), e.g. a rate file put at
 *        FOLDER/www.cbr.ru/scripts/XML_daily.asp in the source's own format;
 *   POST of a multipart form stores each file part at FOLDER/host/path/<the part's file name>, so that a
 *        package posted to the relay is served back by its file name.
 *
 * Dropbox is asked directly, not through the proxy: the system property dropbox.host=127.0.0.1:PORT makes
 * BZDropbox send the SDK's requests here over plain HTTP. The account's files are FOLDER/dropbox/<path>:
 *   /2/files/upload stores the body at the Dropbox-API-Arg path (replacing any file there),
 *   /2/files/list_folder lists a folder (all in one page), /2/files/download returns the file with its
 *   metadata in the Dropbox-API-Result header (409 path/not_found when there is none).
 *
 * Run: java stubs/server/StandInServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private final File mFolder;

    public StandInServer(File folder) {
        mFolder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        StandInServer standIn = new StandInServer(new File(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("stand-in server on 127.0.0.1:" + port + ", files in " + standIn.mFolder.getAbsolutePath());
    }

    private File fileOf(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        host = host.replaceAll(":.*", "");
        File file = new File(new File(mFolder, host), exchange.getRequestURI().getPath());
        if (!file.getCanonicalPath().startsWith(mFolder.getCanonicalPath())) {
            throw new IOException("outside the folder");
        }
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestURI().getHost() == null && exchange.getRequestURI().getPath().startsWith("/2/files/")) {
                handleDropbox(exchange);
                return;
            }
            File file = fileOf(exchange);
            if ("POST".equals(exchange.getRequestMethod())) {
                int stored = storeParts(exchange, file);
                reply(exchange, stored > 0 ? 200 : 400, ("stored " + stored).getBytes(StandardCharsets.UTF_8));
            } else if (file.isFile()) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
            System.out.println(exchange.getRequestMethod() + " " + file + " -> " + exchange.getResponseCode());
        } catch (IOException e) {
            reply(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The Dropbox API v2 routes that the app calls; the path is in the Dropbox-API-Arg header or the JSON body. */
    private void handleDropbox(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        Matcher pathMatcher = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(arg != null ? arg : new String(body, StandardCharsets.UTF_8));
        String path = pathMatcher.find() ? unescape(pathMatcher.group(1)) : "";
        File dropbox = new File(mFolder, "dropbox");
        File file = new File(dropbox, path);
        if (!file.getCanonicalPath().startsWith(dropbox.getCanonicalPath())) {
            throw new IOException("outside the folder");
        }
        if (route.equals("/2/files/upload")) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            replyJson(exchange, 200, metadata(file, path));
        } else if (route.equals("/2/files/list_folder")) {
            File[] children = file.isDirectory() ? file.listFiles() : new File[0];
            Arrays.sort(children);
            StringBuilder entries = new StringBuilder();
            for (File child : children) {
                entries.append(entries.length() > 0 ? "," : "").append(metadata(child, path + "/" + child.getName()));
            }
            replyJson(exchange, 200, "{\"entries\":[" + entries + "],\"cursor\":\"" + children.length + "\",\"has_more\":false}");
        } else if (route.equals("/2/files/download") && file.isFile()) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file, path));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        } else if (route.equals("/2/files/download")) {
            replyJson(exchange, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
        } else {
            reply(exchange, 400, ("unknown route " + route).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("Dropbox " + route + " " + path + " -> " + exchange.getResponseCode());
    }

    /** FileMetadata or FolderMetadata of the file as Dropbox writes it. */
    private static String metadata(File file, String path) {
        String names = "\"name\":" + json(file.getName()) + ",\"id\":\"id:" + Integer.toHexString(path.toLowerCase().hashCode())
                + "\",\"path_lower\":" + json(path.toLowerCase()) + ",\"path_display\":" + json(path);
        if (file.isDirectory()) {
            return "{\".tag\":\"folder\"," + names + "}";
        }
        String time = Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
        return "{\".tag\":\"file\"," + names + ",\"client_modified\":\"" + time + "\",\"server_modified\":\"" + time
                + "\",\"rev\":\"" + String.format("%015x", file.lastModified()) + "\",\"size\":" + file.length() + "}";
    }

    /** A JSON string, with every character beyond ASCII escaped so that it can go into a header. */
    private static String json(String text) {
        StringBuilder result = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            result.append(c == '"' || c == '\\' ? "\\" + c : c < 32 || c > 126 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return result.append('"').toString();
    }

    private static String unescape(String text) {
        Matcher matcher = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String escaped = matcher.group(1);
            String c = escaped.length() == 5 ? String.valueOf((char) Integer.parseInt(escaped.substring(1), 16)) : escaped;
            matcher.appendReplacement(result, Matcher.quoteReplacement(c));
        }
        return matcher.appendTail(result).toString();
    }

    private static void replyJson(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Stores each part of a multipart/form-data body that carries a file name. */
    private int storeParts(HttpExchange exchange, File folder) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundaryMatcher.find()) {
            return 0;
        }
        byte[] body = readAll(exchange.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundaryMatcher.group(1);
        int stored = 0;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int next = text.indexOf(delimiter, start + delimiter.length());
            if (next < 0) {
                break;
            }
            String part = text.substring(start + delimiter.length(), next);
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher nameMatcher = Pattern.compile("filename=\"([^\"]+)\"").matcher(part.substring(0, Math.max(headersEnd, 0)));
            if (headersEnd >= 0 && nameMatcher.find()) {
                String content = part.substring(headersEnd + 4, part.length() - 2);
                File target = new File(folder, new File(nameMatcher.group(1)).getName());
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                stored++;
            }
            start = next;
        }
        return stored;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
