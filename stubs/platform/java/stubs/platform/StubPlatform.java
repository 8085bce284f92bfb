/*
 * Stand-in for the payment platform, for local runs and tests (not the real service).
 * An HTTPS server on 127.0.0.1:443 that answers the library's requests from their content:
 * ProcessPayment and GetPayloadInfos (REST API), a merchant-side CreatePayment, the
 * authentication / currency-choice / receipt pages, and the static BIN files.
 * Host names come from the JVM option -Djdk.net.hosts.file=stubs/platform/hosts.
 * start() also makes this JVM trust the server's self-signed certificate and points the
 * library's platform "99" at https://localhost.
 */
package stubs.platform;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;
import javax.net.ssl.*;

/**
 * Serves every request through one catch-all context, routing by path in handle, and answers
 * payment calls from the in-process Payments object. The running instance is held in a static
 * field, one per copy of this class. When a second copy loaded in the same JVM finds the port
 * taken, it posts the shared keystore path to /stub/stop. It then retries the bind up to 50 times,
 * 100 ms apart.
 */
public final class StubPlatform {
    /** Platform id the stand-in's form tokens start with. */
    public static final String PLATFORM_ID = "99";
    /** 443 unless the setting stubs.platform.port says otherwise (the static file hosts need 443). */
    public static final int PORT = Integer.getInteger("stubs.platform.port", 443);
    public static final String BASE_URL = "https://localhost" + (PORT == 443 ? "" : ":" + PORT);
    public static final String EU_STATIC_HOST = "static.eu-platform.example";
    public static final String LATAM_STATIC_HOST = "static.latam-platform.example";
    /** The minimal card DNA (NOTES.md) that CreatePayment starts from. */
    public static final String MINIMAL_CARD_DNA = Payments.MINIMAL_CARD_DNA;
    /** Foreign-currency cards (PAN -> card currency) that get the currency-choice step. */
    public static final Map<String, String> DCC_CARDS = Payments.DCC_CARDS;

    /** Served BIN-range file (both static hosts); null serves src/main/assets/BINRangeFile.json. */
    public static volatile String binRangeFile;
    /** Served bin options file; null serves src/main/assets/binOptions.json. */
    public static volatile String binOptionsFile;
    /** Body of the last ProcessPayment request received, for tests to read what the library sent. */
    public static volatile String lastProcessPayment;

    private static final String KEYSTORE_PROPERTY = "stubs.platform.keystore";
    private static final String OWNER_PROPERTY = "stubs.platform.running";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static StubPlatform instance;

    private final SSLContext ssl;
    private final HttpsServer server;
    private final ExecutorService pool;
    private final Path projectDir = projectDir();
    private final Payments payments = new Payments(projectDir);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean running = true;

    private StubPlatform(SSLContext ssl, HttpsServer server) {
        this.ssl = ssl;
        this.server = server;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-platform");
            t.setDaemon(true);
            return t;
        });
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /**
     * Starts the server once per JVM (later calls return it). If another copy of this class in
     * the same JVM (another class loader, e.g. a Robolectric sandbox) holds the port, it is asked
     * to stop and this one takes over, so this copy's binRangeFile/binOptionsFile are served.
     */
    public static synchronized StubPlatform start() {
        try {
            if (instance == null || !instance.running) {
                SSLContext ssl = tls();
                instance = new StubPlatform(ssl, bind(ssl));
                System.setProperty(OWNER_PROPERTY, "true");
            }
            // SSLContext.setDefault and the default socket factory reach beyond the library's own
            // calls. They apply to every later SSLContext.getDefault() user and every
            // HttpsURLConnection opened afterwards in this JVM. So all such code trusts this
            // self-signed certificate alongside the JDK's usual CAs.
            SSLContext.setDefault(instance.ssl);
            HttpsURLConnection.setDefaultSSLSocketFactory(instance.ssl.getSocketFactory());
            System.setProperty("com.ixleria.sdk.platform." + PLATFORM_ID, BASE_URL);
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("stub platform did not start: " + e, e);
        }
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        server.stop(0);
        pool.shutdownNow();
        stopped.countDown();
    }

    public boolean isRunning() {
        return running;
    }

    /** Merchant-side CreatePayment: {amount, currency, orderId?, mode?, receipt?, shopId?, dna?}. */
    public String createPayment(String requestJson) {
        return payments.createPayment(requestJson);
    }

    /** A form token (platform 99) carrying this whole DNA JSON. */
    public static String formToken(String dnaJson) {
        return FormToken.build(PLATFORM_ID, dnaJson);
    }

    /** kr-hash of a kr-answer for this public key (HMAC-SHA256, key from the shop id and mode). */
    public static String hash(String publicKey, String krAnswer) {
        return Payments.hash(publicKey, krAnswer);
    }

    /** What the authentication page hands to sdk.success(...) when the payer approves or fails. */
    public static String authenticationResult(String instructionJson, boolean approve) {
        JsonObject instruction = JsonParser.parseString(instructionJson).getAsJsonObject();
        String url = instruction.getAsJsonObject("value").getAsJsonObject("http").get("url").getAsString();
        JsonObject body = new JsonObject();
        body.addProperty("id", query(URI.create(url).getRawQuery()).get("id"));
        body.addProperty("approve", approve);
        return post(BASE_URL + "/stub/3ds/result", body.toString());
    }

    /** What the currency page hands to sdk.choice(...): pay in the card's or the order's currency. */
    public static String dccChoice(String redirectUrl, boolean payInCardCurrency) {
        JsonObject body = new JsonObject();
        body.addProperty("id", query(URI.create(redirectUrl).getRawQuery()).get("id"));
        body.addProperty("choice", payInCardCurrency ? "CARD" : "ORDER");
        return post(BASE_URL + "/stub/dcc/result", body.toString());
    }

    /** Runs the stand-in until killed or stopped. */
    public static void main(String[] args) throws InterruptedException {
        StubPlatform platform = start();
        System.out.println("Stub platform on " + BASE_URL + " (platform id " + PLATFORM_ID + ")");
        System.out.println("Sample form token: " + formToken(MINIMAL_CARD_DNA));
        platform.stopped.await();
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String jsessionId = null;
            int semi = path.indexOf(';');
            if (semi >= 0) {
                for (String param : path.substring(semi + 1).split(";")) {
                    if (param.startsWith("jsessionid=")) jsessionId = param.substring("jsessionid=".length());
                }
                path = path.substring(0, semi);
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equals(ex.getRequestMethod());
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            switch (path) {
                case "/api-payment/V4/Charge/Public/ProcessPayment/2" -> {
                    if (!post) { send(ex, 405, "text/plain", "POST only"); return; }
                    lastProcessPayment = body;
                    Payments.Reply reply = payments.process(body, jsessionId, ex.getRequestHeaders().getFirst("ecsPaymentId"));
                    if (reply.ecsPaymentId() != null) ex.getResponseHeaders().set("ecsPaymentId", reply.ecsPaymentId());
                    json(ex, 200, reply.body());
                }
                case "/api-payment/V4/Charge/Public/GetPayloadInfos" -> {
                    if (post) json(ex, 200, payments.payloadInfos(body)); else send(ex, 405, "text/plain", "POST only");
                }
                case "/api-payment/V4/Charge/CreatePayment" -> {
                    if (post) json(ex, 200, payments.createPayment(body)); else send(ex, 405, "text/plain", "POST only");
                }
                case "/static/commons/brandchoice/typeCarte-tree.json" -> staticFile(ex, host, EU_STATIC_HOST, binRangeFile, "BINRangeFile.json");
                case "/static/commons-br/brandchoice/typeCarte-tree.json" -> staticFile(ex, host, LATAM_STATIC_HOST, binRangeFile, "BINRangeFile.json");
                case "/static/commons-br/brandchoice/binOptions.json" -> staticFile(ex, host, LATAM_STATIC_HOST, binOptionsFile, "binOptions.json");
                case "/stub/3ds", "/stub/dcc" -> {
                    Payments.Session s = payments.sessions.get(String.valueOf(query.get("id")));
                    String stage = path.equals("/stub/3ds") ? "AUTH" : "DCC";
                    if (s == null || !stage.equals(s.stage)) send(ex, 404, "text/plain", "no such pending payment");
                    else send(ex, 200, "text/html; charset=utf-8", stage.equals("AUTH") ? Pages.authentication(s) : Pages.currencyChoice(s));
                }
                case "/stub/3ds/result", "/stub/dcc/result" -> {
                    try {
                        json(ex, 200, path.equals("/stub/3ds/result") ? payments.authenticationResult(body) : payments.currencyChoice(body));
                    } catch (ApiError e) {
                        json(ex, 404, Payments.GSON.toJson(e.toAnswer()));
                    }
                }
                case "/stub/receipt" -> {
                    JsonObject receipt;
                    try {
                        byte[] d = Base64.getUrlDecoder().decode(String.valueOf(query.get("d")));
                        receipt = JsonParser.parseString(new String(d, StandardCharsets.UTF_8)).getAsJsonObject();
                    } catch (RuntimeException e) {
                        send(ex, 404, "text/plain", "no such receipt");
                        return;
                    }
                    send(ex, 200, "text/html; charset=utf-8", Pages.receipt(receipt));
                }
                case "/stub/ping" -> send(ex, 200, "text/plain", "stub-platform");
                case "/stub/stop" -> {
                    // Only a caller that knows this JVM's keystore path (another copy of this class) may stop it.
                    if (post && body.equals(System.getProperty(KEYSTORE_PROPERTY))) {
                        send(ex, 200, "text/plain", "stopping");
                        new Thread(this::stop).start();
                    } else {
                        send(ex, 403, "text/plain", "forbidden");
                    }
                }
                default -> send(ex, 404, "application/json", "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void staticFile(HttpExchange ex, String host, String expectedHost, String override, String asset) throws IOException {
        Path file = projectDir.resolve("src/main/assets").resolve(asset);
        if (!host.equals(expectedHost) || (override == null && !Files.isReadable(file))) {
            send(ex, 404, "text/plain", "not found");
        } else {
            json(ex, 200, override != null ? override : Files.readString(file));
        }
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String post(String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (status != 200) throw new IllegalStateException("HTTP " + status + " from " + url + ": " + text);
                return text;
            }
        } catch (IOException e) {
            throw new IllegalStateException("stub platform request failed: " + url, e);
        }
    }

    // ---- setup -------------------------------------------------------------------------------

    /** The project directory (holds src/main/assets): -Dstubs.platform.projectDir, else up from user.dir. */
    static Path projectDir() {
        String set = System.getProperty("stubs.platform.projectDir");
        if (set != null) return Path.of(set).toAbsolutePath();
        Path start = Path.of(System.getProperty("user.dir")).toAbsolutePath();
        return Stream.iterate(start, d -> d != null, Path::getParent)
            .filter(d -> Files.isDirectory(d.resolve("stubs/platform")) || Files.isDirectory(d.resolve("src/main/assets")))
            .findFirst().orElse(start);
    }

    private static HttpsServer bind(SSLContext ssl) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), PORT);
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpsServer.create(address, 0);
            } catch (BindException e) {
                if (System.getProperty(OWNER_PROPERTY) == null || attempt >= 50) {
                    throw new IllegalStateException("port " + PORT + " on 127.0.0.1 is in use", e);
                }
                if (attempt == 0) askOtherCopyToStop(ssl);
                Thread.sleep(100);
            }
        }
    }

    private static void askOtherCopyToStop(SSLContext ssl) {
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + PORT + "/stub/stop").openConnection();
            conn.setSSLSocketFactory(ssl.getSocketFactory());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(System.getProperty(KEYSTORE_PROPERTY).getBytes(StandardCharsets.UTF_8));
            }
            conn.getResponseCode();
        } catch (IOException e) {
            // the bind retries report a port that stays busy
        }
    }

    /** Key pair from keytool (once per JVM); the context trusts that certificate and the JDK's usual CAs. */
    private static SSLContext tls() throws Exception {
        String known = System.getProperty(KEYSTORE_PROPERTY);
        Path file = known == null ? null : Path.of(known);
        if (file == null || !Files.isReadable(file)) {
            Path dir = Files.createTempDirectory("stub-platform-");
            dir.toFile().deleteOnExit();
            file = dir.resolve("server.p12");
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,dns:" + EU_STATIC_HOST + ",dns:" + LATAM_STATIC_HOST + ",ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD), "-noprompt")
                .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
            file.toFile().deleteOnExit();
            System.setProperty(KEYSTORE_PROPERTY, file.toString());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        // Trust store: the JDK's usual CAs plus this certificate.
        Path cacerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
        KeyStore trusted = Files.isReadable(cacerts) ? KeyStore.getInstance(cacerts.toFile(), (char[]) null) : KeyStore.getInstance("PKCS12");
        if (!Files.isReadable(cacerts)) trusted.load(null, null);
        trusted.setCertificateEntry("stub-platform", keys.getCertificate("stub"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }
}
