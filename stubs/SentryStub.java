/*
 * SentryStub: a local stand-in for the Sentry server, used for runs here where the real
 * service can't be reached. Point the app at it with the DSN http://publickey@127.0.0.1:8999/1
 * (system property calreza.sentry.dsn).
 *
 * It accepts what the Sentry Java/Android SDK sends:
 *   POST /api/<projectId>/envelope/   envelopes (header line, then item header + payload pairs)
 *   POST /api/<projectId>/store/      a plain JSON event
 * Bodies may be gzip-compressed (Content-Encoding: gzip) or not. For every item received it
 * writes one readable line (type, message, tags, feedback comments/email) to stdout and appends
 * it to a log file, then answers 200 with {"id": "<event id>"}.
 *
 * Run: java stubs/SentryStub.java [port] [logFile]   (defaults: 8999, stubs/received.log)
 * Needs Java 17 and nothing else.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class SentryStub {

    private static final Pattern API_PATH = Pattern.compile("^/api/([^/]+)/(envelope|store)/?$");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static Path logFile;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8999;
        logFile = Paths.get(args.length > 1 ? args[1] : "stubs/received.log");
        Path parent = logFile.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SentryStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("SentryStub listening on http://127.0.0.1:" + port
            + " (DSN http://publickey@127.0.0.1:" + port + "/1), logging to " + logFile);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m = API_PATH.matcher(path);
            if (!m.matches()) {
                reply(exchange, 404, "{\"detail\":\"not found\"}");
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"detail\":\"method not allowed\"}");
                return;
            }
            // Any project id is accepted, and neither an X-Sentry-Auth header nor a sentry_key
            // parameter is read. Sentry, by contrast, refuses a request whose public key it does
            // not know for the project.
            String project = m.group(1);
            byte[] body = decode(exchange.getRequestBody().readAllBytes(),
                exchange.getRequestHeaders().getFirst("Content-Encoding"));

            String eventId;
            if ("envelope".equals(m.group(2))) {
                eventId = handleEnvelope(project, body);
            } else {
                eventId = handleStore(project, body);
            }
            if (eventId == null || eventId.isEmpty()) {
                eventId = UUID.randomUUID().toString().replace("-", "");
            }
            // Every readable request gets 200. This stub never sends the 429 response, the
            // Retry-After header or the X-Sentry-Rate-Limits header that Sentry uses to make the
            // SDK back off.
            reply(exchange, 200, "{\"id\":\"" + escape(eventId) + "\"}");
        } catch (Exception e) {
            record("error: could not read request: " + e);
            reply(exchange, 400, "{\"detail\":\"" + escape(String.valueOf(e.getMessage())) + "\"}");
        }
    }

    // ---- request bodies -------------------------------------------------------------------

    /** Undoes the body's content encoding (gzip or deflate); a gzip body without the header is sniffed. */
    private static byte[] decode(byte[] body, String encoding) throws IOException {
        String enc = encoding == null ? "" : encoding.trim().toLowerCase();
        boolean gzipMagic = body.length >= 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b;
        if (enc.contains("gzip") || gzipMagic) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                return in.readAllBytes();
            }
        }
        if (enc.contains("deflate")) {
            try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(body))) {
                return in.readAllBytes();
            }
        }
        return body;
    }

    /**
     * Envelope: one JSON header line, then per item a JSON item header line (with "type" and
     * optional "length") followed by the payload: "length" bytes, or up to the next newline.
     * Returns the envelope's event id (or the first item's, failing that).
     */
    private static String handleEnvelope(String project, byte[] body) {
        int[] pos = {0};
        String headerLine = readLine(body, pos);
        Map<String, Object> header = asMap(Json.parse(headerLine));
        String eventId = str(header.get("event_id"));
        int count = 0;

        while (pos[0] < body.length) {
            String itemHeaderLine = readLine(body, pos);
            if (itemHeaderLine.isBlank()) {
                continue; // tolerate blank lines between items and a trailing newline
            }
            Map<String, Object> itemHeader = asMap(Json.parse(itemHeaderLine));
            String type = str(itemHeader.get("type"));
            byte[] payload;
            Object length = itemHeader.get("length");
            if (length instanceof Number) {
                int len = ((Number) length).intValue();
                int end = Math.min(body.length, pos[0] + len);
                payload = java.util.Arrays.copyOfRange(body, pos[0], end);
                pos[0] = end;
                // the payload may be followed by a newline before the next item header
                if (pos[0] < body.length && body[pos[0]] == '\n') {
                    pos[0]++;
                }
            } else {
                payload = readLine(body, pos).getBytes(StandardCharsets.UTF_8);
            }
            count++;
            String itemEventId = describeItem(project, eventId, type, itemHeader, payload);
            if (eventId == null) {
                eventId = itemEventId;
            }
        }
        if (count == 0) {
            record(line(project, eventId, "envelope", "(no items)"));
        }
        return eventId;
    }

    /** Store endpoint: the body is one JSON event. */
    private static String handleStore(String project, byte[] body) {
        return describeItem(project, null, "event", Map.of(), body);
    }

    /** Writes one readable line for an item and returns the event id it carries, if any. */
    private static String describeItem(
        String project, String envelopeEventId, String type, Map<String, Object> itemHeader, byte[] payload
    ) {
        String text = new String(payload, StandardCharsets.UTF_8);
        boolean json = text.stripLeading().startsWith("{");
        Map<String, Object> data = Map.of();
        if (json) {
            try {
                data = asMap(Json.parse(text));
            } catch (RuntimeException e) {
                json = false;
            }
        }
        String eventId = str(data.get("event_id"));
        if (eventId == null) {
            eventId = envelopeEventId;
        }

        StringJoiner parts = new StringJoiner(" ");
        String t = type == null ? "unknown" : type;
        switch (t) {
            case "event", "transaction" -> {
                String message = eventMessage(data);
                if (message != null) parts.add("message=" + quote(message));
                Object level = data.get("level");
                if (level != null) parts.add("level=" + level);
                Object tags = data.get("tags");
                if (tags != null) parts.add("tags=" + tagsText(tags));
                Map<String, Object> user = asMap(data.get("user"));
                if (user.get("email") != null) parts.add("user.email=" + user.get("email"));
                if (data.get("release") != null) parts.add("release=" + data.get("release"));
                if (data.get("environment") != null) parts.add("environment=" + data.get("environment"));
            }
            case "user_report" -> {
                parts.add("comments=" + quote(String.valueOf(data.get("comments"))));
                if (data.get("email") != null) parts.add("email=" + data.get("email"));
                if (data.get("name") != null) parts.add("name=" + quote(String.valueOf(data.get("name"))));
            }
            case "feedback" -> {
                Map<String, Object> feedback = asMap(asMap(data.get("contexts")).get("feedback"));
                parts.add("comments=" + quote(String.valueOf(feedback.get("message"))));
                if (feedback.get("contact_email") != null) parts.add("email=" + feedback.get("contact_email"));
                if (feedback.get("name") != null) parts.add("name=" + quote(String.valueOf(feedback.get("name"))));
                if (data.get("tags") != null) parts.add("tags=" + tagsText(data.get("tags")));
            }
            case "session" -> {
                if (data.get("status") != null) parts.add("status=" + data.get("status"));
                if (data.get("errors") != null) parts.add("errors=" + data.get("errors"));
            }
            default -> {
                if (itemHeader.get("filename") != null) parts.add("filename=" + itemHeader.get("filename"));
                parts.add("bytes=" + payload.length);
            }
        }
        // Each item becomes only a log line; unlike Sentry, nothing is stored or grouped into
        // issues.
        record(line(project, eventId, t, parts.toString()));
        return eventId;
    }

    /** An event's text: "message" as a string or as {formatted, message}, else logentry, else the exception. */
    private static String eventMessage(Map<String, Object> event) {
        for (String key : new String[] {"message", "logentry"}) {
            Object message = event.get(key);
            if (message instanceof String s) {
                return s;
            }
            if (message instanceof Map) {
                Map<String, Object> m = asMap(message);
                if (m.get("formatted") != null) return str(m.get("formatted"));
                if (m.get("message") != null) return str(m.get("message"));
            }
        }
        Object exception = event.get("exception");
        Object values = exception instanceof Map ? asMap(exception).get("values") : exception;
        if (values instanceof List<?> list && !list.isEmpty()) {
            Map<String, Object> last = asMap(list.get(list.size() - 1));
            return last.get("type") + ": " + last.get("value");
        }
        return null;
    }

    /** Tags come as an object (the Java SDK) or as a list of [key, value] pairs. */
    private static String tagsText(Object tags) {
        StringJoiner joined = new StringJoiner(", ", "{", "}");
        if (tags instanceof Map) {
            for (Map.Entry<String, Object> e : asMap(tags).entrySet()) {
                joined.add(e.getKey() + "=" + e.getValue());
            }
        } else if (tags instanceof List<?> list) {
            for (Object pair : list) {
                if (pair instanceof List<?> kv && kv.size() == 2) {
                    joined.add(kv.get(0) + "=" + kv.get(1));
                }
            }
        }
        return joined.toString();
    }

    // ---- output ---------------------------------------------------------------------------

    private static String line(String project, String eventId, String type, String details) {
        return LocalDateTime.now().format(TIME) + " project=" + project
            + " event_id=" + (eventId == null ? "-" : eventId)
            + " type=" + type + (details.isEmpty() ? "" : " " + details);
    }

    private static synchronized void record(String line) {
        System.out.println(line);
        try {
            Files.writeString(logFile, line + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("SentryStub: could not write " + logFile + ": " + e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- small helpers --------------------------------------------------------------------

    /** Reads up to the next '\n' (not included) from pos, moving pos past it. */
    private static String readLine(byte[] body, int[] pos) {
        int start = pos[0];
        int end = start;
        while (end < body.length && body[end] != '\n') {
            end++;
        }
        pos[0] = Math.min(body.length, end + 1);
        int stop = end > start && body[end - 1] == '\r' ? end - 1 : end;
        return new String(body, start, stop - start, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Map.of();
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /** Quotes a text on one line, so each item stays one log line. */
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\r", "\\r").replace("\n", "\\n") + "\"";
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** A minimal JSON reader: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            p.ws();
            if (p.i >= p.s.length()) {
                return Map.of();
            }
            Object value = p.value();
            p.ws();
            if (p.i != p.s.length()) {
                throw p.error("trailing characters");
            }
            return value;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': expect("true"); return Boolean.TRUE;
                case 'f': expect("false"); return Boolean.FALSE;
                case 'n': expect("null"); return null;
                default: return number();
            }
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            i++; // {
            ws();
            if (peek() == '}') {
                i++;
                return map;
            }
            while (true) {
                ws();
                String key = string();
                ws();
                if (peek() != ':') throw error("':' expected");
                i++;
                map.put(key, value());
                ws();
                char c = peek();
                i++;
                if (c == '}') return map;
                if (c != ',') throw error("',' or '}' expected");
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            i++; // [
            ws();
            if (peek() == ']') {
                i++;
                return list;
            }
            while (true) {
                list.add(value());
                ws();
                char c = peek();
                i++;
                if (c == ']') return list;
                if (c != ',') throw error("',' or ']' expected");
            }
        }

        private String string() {
            if (peek() != '"') throw error("string expected");
            i++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> sb.append(e); // \" \\ \/
                }
            }
        }

        private Object number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("unexpected character");
            if (n.contains(".") || n.contains("e") || n.contains("E")) {
                return Double.parseDouble(n);
            }
            return Long.parseLong(n);
        }

        private void expect(String word) {
            if (!s.startsWith(word, i)) throw error("'" + word + "' expected");
            i += word.length();
        }

        private char peek() {
            if (i >= s.length()) throw error("unexpected end");
            return s.charAt(i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("bad JSON at " + i + ": " + what);
        }
    }
}
