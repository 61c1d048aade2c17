package standin.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the operator's provisioning and billing web API, the HTTPS service the app reaches
 * through ApiService under the base URL ".../ahs/webservices/":
 * <ul>
 * <li>GET cliu?custdet=base64 of {"opcode": ..., "platform": ...} answers that operator's switch
 * settings from operators.properties, each value base64-encoded under the JSON key ApiPayload
 * reads; an unknown opcode answers only the status "Invalid operator".</li>
 * <li>GET bgo?dim1=username&amp;cli=opcode answers {"message", "balance"} from
 * balances.properties; an unknown customer gets a message and an empty balance.</li>
 * </ul>
 * It serves on a loopback port with server.p12: a key and certificate for localhost and 127.0.0.1
 * signed by the CA that the app ships as res/raw/ca.
 */
public class WebApiStandIn {

    public static final String BASE_PATH = "/ahs/webservices/";

    /**
     * The 24 provisioning fields in protocol order (ApiPayload's field order): the name used in
     * operators.properties, then the JSON key the server answers it under.
     */
    private static final String[][] FIELDS = {
            {"status", "wkdcuj"}, {"switchIp", "kpquro"}, {"switchPort", "oierjn"},
            {"bridgeIp", "kjdisa"}, {"bridgePort", "njqwcb"}, {"headerText", "jisjdg"},
            {"footerColor", "oerisw"}, {"bgGradientStart", "uspfky"},
            {"tabSelectedColor", "zmelsr"}, {"tabNormalColor", "mkswrq"},
            {"headerFontSize", "dsfwex"}, {"tabContentColor", "plertup"},
            {"bridgeStatus", "fdgdic"}, {"pt", "fjrwok"}, {"ep", "njweuf"}, {"dspo", "pkekre"},
            {"drpo", "tgerhd"}, {"rep", "qoredl"}, {"kai", "mknwsi"}, {"vip", "plemws"},
            {"vUname", "yosnru"}, {"vpwd", "lkkwet"}, {"ivr", "weljrh"}, {"footerText", "ziqurv"},
    };

    /** Password of server.p12 (a test key pair, so it protects nothing). */
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private final File dataDir;
    private final Properties operators;
    private final Properties balances;
    /** Replaces every operator's switchPort when set; null keeps the data file's value. */
    private volatile Integer switchPort;
    private HttpsServer server;

    /**
     * Reads operators.properties and balances.properties from dataDir, where server.p12 is too.
     */
    public WebApiStandIn(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.operators = load(new File(dataDir, "operators.properties"));
        this.balances = load(new File(dataDir, "balances.properties"));
    }

    /**
     * The UDP port of the SIP switch stand-in, answered as every operator's switch port.
     */
    public void setSwitchPort(int port) {
        switchPort = port;
    }

    /**
     * Starts serving HTTPS on the loopback address; port 0 picks a free one (see getPort).
     */
    public void start(int port) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir, "server.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(BASE_PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals(BASE_PATH + "cliu")) {
                body = provisioning(query.get("custdet")).toString();
            } else if (path.equals(BASE_PATH + "bgo")) {
                body = balance(query.get("dim1"), query.get("cli")).toString();
            } else {
                status = 404;
                body = "{\"message\": \"Not found\"}";
            }
        } catch (RuntimeException e) {
            // A malformed query, or a missing or malformed custdet (not base64, not a JSON object).
            status = 400;
            JsonObject error = new JsonObject();
            error.addProperty("message", "Bad request: " + e.getMessage());
            body = error.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * custdet is Base64.DEFAULT output, which breaks lines every 76 characters, so whitespace is
     * dropped before decoding.
     */
    private JsonObject provisioning(String custdet) {
        if (custdet == null) {
            throw new IllegalArgumentException("custdet is missing");
        }
        byte[] request = Base64.getDecoder().decode(custdet.replaceAll("\\s", ""));
        JsonObject details = JsonParser.parseString(new String(request, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement opcode = details.get("opcode");
        String prefix = (opcode == null ? "" : opcode.getAsString()) + ".";

        JsonObject answer = new JsonObject();
        if (!operators.containsKey(prefix + "status")) {
            answer.addProperty(FIELDS[0][1], encode("Invalid operator"));
            return answer;
        }
        for (String[] field : FIELDS) {
            String value = operators.getProperty(prefix + field[0], "");
            if (field[0].equals("switchPort") && switchPort != null) {
                value = switchPort.toString();
            }
            answer.addProperty(field[1], encode(value));
        }
        return answer;
    }

    /**
     * Balances are keyed by operator code and username, e.g. "7788.alice".
     */
    private JsonObject balance(String username, String opcode) {
        String balance = balances.getProperty(opcode + "." + username);
        JsonObject answer = new JsonObject();
        answer.addProperty("message", balance == null ? "Customer not found" : "Success");
        answer.addProperty("balance", balance == null ? "" : balance);
        return answer;
    }

    private static String encode(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes name=value pairs. A '+' stays a plus sign (base64 uses it; clients send a space as
     * %20), so it is not read as a form-encoded space.
     */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(urlDecode(pair.substring(0, eq)), urlDecode(pair.substring(eq + 1)));
                }
            }
        }
        return params;
    }

    private static String urlDecode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Runs the stand-in alone until killed. Arguments, all optional: port (default 8443), data
     * directory (default stubs/standin/web), switch port (default: operators.properties).
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        WebApiStandIn api = new WebApiStandIn(new File(args.length > 1 ? args[1] : "stubs/standin/web"));
        if (args.length > 2) {
            api.setSwitchPort(Integer.parseInt(args[2]));
        }
        api.start(port);
        System.out.println("Web API stand-in on https://127.0.0.1:" + api.getPort() + BASE_PATH);
    }
}
