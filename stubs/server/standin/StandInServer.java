// Stand-in for the servers the app talks to and that can't be had here: the stats server
// (reversi.example), the error-report server (reports.example), Google's Drive API
// (www.googleapis.com) and its token service (oauth2.googleapis.com). One HTTPS server on this
// machine answers them all by the Host header. Runs and tests reach it by settings only:
// -Djdk.net.hosts.file names the hosts at 127.0.0.1 and -Djavax.net.ssl.trustStore trusts its
// certificate (both set for the tests in pom.xml).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** The stats forms and error reports received, in order. */
    public final List<Map<String, String>> stats = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final File appData;
    private final HttpsServer server;

    /**
     * Listens on 127.0.0.1:443 with the key of the key store (a PKCS12 file, password "standin"),
     * and serves the files of the folder appData as Drive's appdata space.
     */
    public StandInServer(File keyStore, File appData) throws Exception {
        this.appData = appData;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "standin".toCharArray());
        }
        // the JDK's own TLS, also where a test framework puts another provider first
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = form(body);
        System.out.println("stand-in: " + exchange.getRequestMethod() + " " + host + path + (query == null ? "" : "?" + query)
                + (form.isEmpty() ? "" : " " + form));
        if (host.equals("reversi.example") && path.equals("/reversis.php")) {
            // a stats form names its format version and the device
            if (!form.containsKey("v") || !form.containsKey("uid")) {
                answer(exchange, 400, "text/plain", "missing fields".getBytes(StandardCharsets.UTF_8));
                return;
            }
            stats.add(form);
            answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("reports.example") && path.equals("/error")) {
            if (!form.containsKey("key") || !form.containsKey("msg")) {
                answer(exchange, 400, "text/plain", "missing fields".getBytes(StandardCharsets.UTF_8));
                return;
            }
            reports.add(form);
            answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("oauth2.googleapis.com") && path.equals("/token") && form.containsKey("account")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(exchange, 200, "application/json", ("{\"access_token\":" + quote(token)
                    + ",\"token_type\":\"Bearer\"}").getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("www.googleapis.com") && path.startsWith("/drive/v3/files")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                answer(exchange, 401, "application/json", "{\"error\":{\"code\":401}}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File[] files = appData.listFiles();
            // Lists every file in the folder with its name as its id and ignores the rest of the
            // query (search terms, fields, paging), unlike Drive, which filters and pages.
            if (path.equals("/drive/v3/files") && query != null && query.contains("spaces=appDataFolder")) {
                StringBuilder list = new StringBuilder("{\"kind\":\"drive#fileList\",\"files\":[");
                for (int i = 0; files != null && i < files.length; i++) {
                    list.append(i == 0 ? "" : ",").append("{\"kind\":\"drive#file\",\"id\":").append(quote(files[i].getName()))
                            .append(",\"name\":").append(quote(files[i].getName())).append('}');
                }
                answer(exchange, 200, "application/json", list.append("]}").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Any other files path gives the named file's bytes, whatever the HTTP method and with
            // no alt=media needed, where Drive returns the file's metadata as JSON unless
            // alt=media is asked for.
            File file = new File(appData, path.substring("/drive/v3/files/".length()));
            if (file.getParentFile().equals(appData) && file.isFile()) {
                answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, "application/json", "{\"error\":{\"code\":404}}".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            answer(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Runs the stand-in until stopped: StandInServer KEYSTORE APPDATA_FOLDER. */
    public static void main(String[] args) throws Exception {
        new StandInServer(new File(args[0]), new File(args[1]));
        System.out.println("stand-in: listening on 127.0.0.1:443");
    }
}
