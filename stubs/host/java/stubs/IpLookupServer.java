// Stand-in for the IP lookup service that CountryCodes asks (http://ip-api.com/json), which can't
// be reached here. It answers /json with the countryCode of the caller's address, looked up in the
// table that the run gives it; an address missing from the table gets a failure answer with no
// countryCode. proxyHere() points HttpURLConnection (and so Volley) at it.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IpLookupServer {
    private final HttpServer server;
    private final AtomicInteger answered = new AtomicInteger();

    public IpLookupServer(final Map<String, String> countryByAddress) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/json", exchange -> {
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            String country = countryByAddress.get(address);
            String answer = country == null
                    ? "{\"status\":\"fail\",\"message\":\"reserved range\",\"query\":\"" + address + "\"}"
                    : "{\"status\":\"success\",\"countryCode\":\"" + country + "\",\"query\":\"" + address + "\"}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            answered.incrementAndGet();
        });
        server.start();
    }

    /** Sends this process's plain HTTP requests through this server. */
    public void proxyHere() {
        System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** How many lookups it has answered. */
    public int answered() {
        return answered.get();
    }

    public void stop() {
        server.stop(0);
    }
}
