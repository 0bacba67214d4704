// Stand-in for the booking service at the general domain (https://bookingapp.example), which can't
// be had here. It answers the app's three handlers over HTTPS with the build's self-signed key:
// regbox.ashx from the code list it is given, mobileapptoken.ashx with the token it received, and
// mobileapperror.ashx with nothing. It prints and keeps every request it gets.
package bookingservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BookingService {

    /** Every request received: its handler, its query values and the headers tri, trg and trf. */
    public final List<Map<String, String>> Received = new CopyOnWriteArrayList<>();

    private final Map<String, String> _boxes = new HashMap<>();
    private final HttpsServer _server;

    /**
     * Starts the service on the HTTPS port of all local addresses.
     * @param boxList a file with one "code domain" pair a line.
     * @param keyStore the PKCS12 key store with the key for bookingapp.example.
     * @param password the key store's password.
     */
    public BookingService(String boxList, String keyStore, String password) throws Exception {
        for (String line : Files.readAllLines(Paths.get(boxList))) {
            String[] pair = line.trim().split("\\s+");
            if (pair.length == 2) {
                _boxes.put(pair[0], pair[1]);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        _server = HttpsServer.create(new InetSocketAddress(443), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        _server.createContext("/handlers/", this::Handle);
        _server.start();
    }

    public void Stop() {
        _server.stop(0);
    }

    private void Handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new TreeMap<>();
        request.put("handler", exchange.getRequestURI().getPath().substring("/handlers/".length()));
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        for (String header : new String[]{"tri", "trg", "trf"}) {
            request.put(header, exchange.getRequestHeaders().getFirst(header));
        }
        Received.add(request);
        System.out.println("booking service: " + request);

        int status = 200;
        String body = "";
        switch (request.get("handler")) {
            case "regbox.ashx":
                body = _boxes.getOrDefault(request.get("c"), "");
                status = body.isEmpty() ? 404 : 200;
                break;
            case "mobileapptoken.ashx":
                body = request.getOrDefault("t", "");
                break;
            case "mobileapperror.ashx":
                break;
            default:
                status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the service until it is stopped: BookingService [box list] [key store] [password]. */
    public static void main(String[] args) throws Exception {
        new BookingService(
                args.length > 0 ? args[0] : "stubs/boxes.txt",
                args.length > 1 ? args[1] : "target/bookingapp.p12",
                args.length > 2 ? args[2] : "changeit");
        System.out.println("booking service: listening on https://bookingapp.example (port 443)");
    }
}
