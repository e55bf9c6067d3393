/*
 * Stand-in for the servers that the back end talks to and that can't be had here: the app's GraphQL
 * API, the file host and the log collector (logs.example, and ACRA's formUri). It runs on the JDK
 * alone:
 *
 *     java stubs/StubServer.java <folder> [httpPort] [httpsPort]
 *
 * It listens on 127.0.0.1 over HTTP and HTTPS, and over HTTPS on port 443 for logs.example, with a
 * self-signed certificate that keytool makes at start; its trust store is written to
 * <java.io.tmpdir>/ggwin-stub/truststore.p12. Every answer is computed from the request and the
 * folder:
 *  - POST /APIV2/GraphQL: a query gets the fields that it selects from <folder>/graphql.json, and
 *    Ping gets PONG; the multipart upload with a Bearer token and an orderUuid is stored under
 *    <folder>/uploads, without either it gets a GraphQL error.
 *  - GET /: 200. GET of any other path: that file of the folder, or 404.
 *  - Any other POST (a log entry, a crash report): its body is appended to <folder>/logs.jsonl.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final File folder;

    StubServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(new File(args[0]));
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 8443;
        SSLContext ssl = makeCertificate(new File(System.getProperty("java.io.tmpdir"), "ggwin-stub"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", stub::handle);
        http.start();
        for (int port : new int[]{httpsPort, 443}) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", stub::handle);
            https.start();
        }
        System.out.println("Stub serving " + stub.folder + " on http://localhost:" + httpPort
                + "/, https://localhost:" + httpsPort + "/ and https://logs.example/");
    }

    /** Makes a key pair for localhost, 127.0.0.1 and logs.example, and a trust store for clients. */
    private static SSLContext makeCertificate(File dir) throws Exception {
        dir.mkdirs();
        File keyStore = new File(dir, "keystore.p12");
        File certificate = new File(dir, "stub.crt");
        File trustStore = new File(dir, "truststore.p12");
        keyStore.delete();
        trustStore.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        keytool(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "30",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1,dns:logs.example", "-keystore", keyStore.getPath());
        keytool(keytool, "-exportcert", "-alias", "stub", "-keystore", keyStore.getPath(), "-file", certificate.getPath());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", certificate.getPath(),
                "-keystore", trustStore.getPath());

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        return ssl;
    }

    private static void keytool(String... command) throws Exception {
        List<String> args = new ArrayList<>(List.of(command));
        Collections.addAll(args, "-storetype", "PKCS12", "-storepass", new String(PASSWORD));
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestMethod().equals("GET")) {
                File file = new File(folder, path);
                if (path.equals("/")) {
                    reply(exchange, 200, "ok");
                } else if (file.isFile()) {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, "not found");
                }
            } else if (path.equals("/APIV2/GraphQL")) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                String answer = type != null && type.startsWith("multipart/form-data")
                        ? upload(exchange, type, body) : query(new String(body, StandardCharsets.UTF_8));
                reply(exchange, 200, answer);
            } else {
                Files.write(new File(folder, "logs.jsonl").toPath(),
                        (new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                reply(exchange, 200, "ok");
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        reply(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers a GraphQL query with the fields that it selects from graphql.json; Ping is PONG. */
    @SuppressWarnings("unchecked")
    private String query(String request) throws IOException {
        // Only the query text is read; variables and operationName in the request are ignored in
        // this stub, unlike a GraphQL server, which applies them.
        String query = (String) ((Map<String, Object>) new Json(request).value()).get("query");
        Map<String, Object> data = (Map<String, Object>)
                new Json(new String(Files.readAllBytes(new File(folder, "graphql.json").toPath()), StandardCharsets.UTF_8)).value();
        data.put("Ping", "PONG");
        int[] position = {query.indexOf('{')};
        return Json.write(Collections.singletonMap("data", select(selection(query, position), data)));
    }

    /** Parses the selection set that starts at position[0] into field names and their own sets. */
    private static Map<String, Object> selection(String query, int[] position) {
        Map<String, Object> fields = new LinkedHashMap<>();
        String last = null;
        position[0]++;
        while (true) {
            char c = query.charAt(position[0]);
            if (c == '}') {
                position[0]++;
                return fields;
            } else if (c == '{') {
                fields.put(last, selection(query, position));
            } else if (c == '(') {
                // Arguments in parentheses are skipped in this stub, so unlike a GraphQL server
                // its answer never depends on them; an alias such as a: b is read as two separate
                // fields named a and b.
                position[0] = query.indexOf(')', position[0]) + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                int start = position[0];
                while (Character.isLetterOrDigit(query.charAt(position[0])) || query.charAt(position[0]) == '_') {
                    position[0]++;
                }
                last = query.substring(start, position[0]);
                fields.put(last, null);
            } else {
                position[0]++;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> select(Map<String, Object> fields, Map<String, Object> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = data.get(field.getKey());
            if (field.getValue() != null && value instanceof Map) {
                value = select((Map<String, Object>) field.getValue(), (Map<String, Object>) value);
            }
            result.put(field.getKey(), value);
        }
        return result;
    }

    /** Stores the file parts of a multipart GraphQL upload for the operation's orderUuid. */
    @SuppressWarnings("unchecked")
    private String upload(HttpExchange exchange, String type, byte[] body) throws IOException {
        Map<String, String> parts = new LinkedHashMap<>();
        Map<String, String> fileNames = new LinkedHashMap<>();
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
        for (String part : raw.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher matcher = name.matcher(part);
            if (headersEnd >= 0 && matcher.find()) {
                parts.put(matcher.group(1), part.substring(headersEnd + 4, part.length() - 2));
                if (matcher.group(3) != null) {
                    fileNames.put(matcher.group(1), matcher.group(3));
                }
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> operations = (Map<String, Object>) new Json(parts.get("operations")).value();
        Map<String, Object> input = (Map<String, Object>) ((Map<String, Object>) operations.get("variables")).get("input");
        Object orderUuid = input.get("orderUuid");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            return error("Not authorized");
        }
        if (orderUuid == null) {
            return error("orderUuid is required");
        }
        Map<String, Object> map = (Map<String, Object>) new Json(parts.get("map")).value();
        File uploads = new File(folder, "uploads");
        uploads.mkdirs();
        for (String key : map.keySet()) {
            Files.write(new File(uploads, orderUuid + "-" + fileNames.get(key)).toPath(),
                    parts.get(key).getBytes(StandardCharsets.ISO_8859_1));
        }
        return Json.write(Collections.singletonMap("data", Collections.singletonMap("investor",
                Collections.singletonMap("uploadPurchaseOrderFile", Collections.singletonMap("success", true)))));
    }

    private static String error(String message) {
        return Json.write(Collections.singletonMap("errors",
                Collections.singletonList(Collections.singletonMap("message", message))));
    }

    /** The little JSON that the stub reads and writes: objects, arrays, strings, numbers, literals. */
    static class Json {
        private final String text;
        private int position;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(position);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                position++;
                skipSpace();
                if (text.charAt(position) == '}') {
                    position++;
                    return object;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    position++;
                    object.put(key, value());
                    skipSpace();
                } while (text.charAt(position++) == ',');
                return object;
            } else if (c == '[') {
                List<Object> array = new ArrayList<>();
                position++;
                skipSpace();
                if (text.charAt(position) == ']') {
                    position++;
                    return array;
                }
                do {
                    array.add(value());
                    skipSpace();
                } while (text.charAt(position++) == ',');
                return array;
            } else if (c == '"') {
                return string();
            }
            for (Object literal : new Object[]{true, false, null}) {
                if (text.startsWith(String.valueOf(literal), position)) {
                    position += String.valueOf(literal).length();
                    return literal;
                }
            }
            int start = position;
            while (position < text.length() && "+-.eE0123456789".indexOf(text.charAt(position)) >= 0) {
                position++;
            }
            return Double.parseDouble(text.substring(start, position));
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            position++;
            while (true) {
                char c = text.charAt(position++);
                if (c == '"') {
                    return out.toString();
                } else if (c != '\\') {
                    out.append(c);
                } else {
                    char escaped = text.charAt(position++);
                    int index = "bfnrt".indexOf(escaped);
                    if (escaped == 'u') {
                        out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        position += 4;
                    } else {
                        out.append(index >= 0 ? "\b\f\n\r\t".charAt(index) : escaped);
                    }
                }
            }
        }

        private void skipSpace() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            } else if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    out.append(out.length() > 1 ? "," : "").append(write(item));
                }
                return out.append(']').toString();
            } else if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return out.append('"').toString();
            } else if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                return String.valueOf(((Double) value).longValue());
            }
            return String.valueOf(value);
        }
    }
}
