// Stands in for the Mercatino app's own HTTPS backend (FluidRequest.BASE_URL): a small local server
// that keeps markets and reports in a JSON data file.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public final class MercatinoBackend {
    static final String WAITING = "IN ATTESA DI VALIDAZIONE";
    private static final Pattern DELETE = Pattern.compile("/mercatino/(\\d+)/delete");
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final File dataFile;
    private final String required, current;
    private final JsonObject data;
    private HttpsServer server;

    private MercatinoBackend(File dataFile, String required, String current) throws IOException {
        this.dataFile = dataFile; this.required = required; this.current = current;
        try (Reader r = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port), with the key in stubs/backend/backend.p12. */
    public static MercatinoBackend start(int port, File dataFile, String requiredVersion, String currentVersion) throws Exception {
        MercatinoBackend b = new MercatinoBackend(dataFile, requiredVersion, currentVersion);
        char[] pw = "mercatino-backend".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend/backend.p12")) { store.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        b.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        b.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "https://127.0.0.1:" + port() + "/"; }
    public void stop() { server.stop(0); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath(), auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean get = "GET".equals(ex.getRequestMethod()), post = "POST".equals(ex.getRequestMethod());
            Matcher del = DELETE.matcher(path);
            if (auth == null || auth.trim().isEmpty()) reply(ex, 401, error(401, "Autorizzazione mancante"));
            else if (path.equals("/info") && get) {
                JsonObject o = new JsonObject();
                o.addProperty("error_code", required.isEmpty() || current.isEmpty() ? 1 : 0); // versions not set
                o.addProperty("required_android_version", required);
                o.addProperty("current_android_version", current);
                reply(ex, 200, o);
            } else if (!post) reply(ex, 405, error(405, "Metodo non consentito"));
            else if (path.equals("/mercatino/all")) reply(ex, 200, data.getAsJsonArray("mercatini"));
            else if (path.equals("/checkSegnalazioni")) reply(ex, 200, check(gson.fromJson(utf8(body), long[].class)));
            else if (path.equals("/mercatino/segnalazione"))
                reply(ex, 200, newMarket(multipart(ex.getRequestHeaders().getFirst("Content-Type"), body)));
            else if (del.matches()) {
                JsonObject dto = gson.fromJson(utf8(body), JsonObject.class);
                reply(ex, 200, anomaly(dto == null ? new JsonObject() : dto, Long.parseLong(del.group(1))));
            } else reply(ex, 404, error(404, "Risorsa non trovata"));
        } catch (RuntimeException e) { // malformed JSON, numbers or multipart
            reply(ex, 400, error(400, "Richiesta non valida: " + e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private JsonArray check(long[] ids) {
        JsonArray out = new JsonArray();
        for (long id : ids == null ? new long[0] : ids) {
            JsonObject r = report(id);
            if (r == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("segnalazioneId", id);
            o.add("statoSegnalazione", r.get("statoSegnalazione"));
            out.add(o);
        }
        return out;
    }

    private Object newMarket(Map<String, Object> parts) throws IOException {
        String name = text(parts.get("name"));
        if (name.isEmpty()) return error(1, "Il nome del mercatino è obbligatorio");
        JsonObject r = new JsonObject();
        for (String k : Arrays.asList("name", "specializzazione", "description", "address", "region", "city", "website"))
            r.addProperty(k, text(parts.get(k)));
        for (String k : Arrays.asList("lat", "lon"))
            r.add(k, text(parts.get(k)).isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(Double.valueOf(text(parts.get(k)))));
        if (parts.get("file") instanceof byte[]) r.addProperty("photoSize", ((byte[]) parts.get("file")).length);
        return store("NEW", r);
    }

    private Object anomaly(JsonObject dto, long marketId) throws IOException {
        boolean known = false;
        for (JsonElement m : data.getAsJsonArray("mercatini")) known |= m.getAsJsonObject().get("id").getAsLong() == marketId;
        if (!known) return error(1, "Il mercatino indicato non esiste");
        JsonObject r = new JsonObject();
        r.addProperty("description", dto.has("description") && !dto.get("description").isJsonNull() ? dto.get("description").getAsString() : "");
        r.addProperty("mercatinoToUpdateId", marketId);
        JsonElement type = dto.get("segnalazioneType");
        return store(type == null || type.isJsonNull() ? "MOTIVATION_ALTRO" : type.getAsString(), r);
    }

    /** Adds a report awaiting validation under a new id, saves the data file and builds the reply. */
    private JsonObject store(String type, JsonObject fields) throws IOException {
        JsonArray reports = data.getAsJsonArray("segnalazioni");
        long id = 500;
        for (JsonElement e : reports) id = Math.max(id, e.getAsJsonObject().get("segnalazioneId").getAsLong());
        JsonObject r = new JsonObject();
        r.addProperty("segnalazioneId", ++id);
        r.addProperty("statoSegnalazione", WAITING);
        r.addProperty("segnalazioneType", type);
        fields.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
        reports.add(r);
        Path tmp = Paths.get(dataFile.getPath() + ".tmp");
        Files.write(tmp, gson.toJson(data).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        JsonObject o = error(0, "Segnalazione ricevuta, in attesa di validazione");
        o.addProperty("segnalazioneId", id);
        return o;
    }

    private JsonObject report(long id) {
        for (JsonElement e : data.getAsJsonArray("segnalazioni"))
            if (e.getAsJsonObject().get("segnalazioneId").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("message", message);
        return o;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String utf8(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    private static String text(Object part) { return part instanceof String ? ((String) part).trim() : ""; }

    /** Minimal multipart/form-data parser: text parts become Strings, parts with a filename stay byte[]. */
    static Map<String, Object> multipart(String contentType, byte[] body) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) throw new IllegalArgumentException("multipart/form-data atteso");
        String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + bm.group(1);
        Map<String, Object> parts = new HashMap<>();
        for (int at = all.indexOf(sep); at >= 0; ) {
            int start = at + sep.length();
            if (all.startsWith("--", start)) break;
            int head = all.indexOf("\r\n\r\n", start), next = all.indexOf("\r\n" + sep, head);
            if (head < 0 || next < 0) throw new IllegalArgumentException("multipart troncato");
            String headers = all.substring(start, head);
            Matcher nm = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(headers);
            if (nm.find()) {
                byte[] content = Arrays.copyOfRange(body, head + 4, next);
                parts.put(nm.group(1), headers.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
        return parts;
    }

    private void reply(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
