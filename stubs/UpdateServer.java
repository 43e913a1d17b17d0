package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the real update host (https://updates.example): serves the files directly inside
 * one folder under /games/jadetilegarden/ over HTTPS, 404 for anything else. Run by hand with
 * {@code java stubs/UpdateServer.java <folder> target/updates/server.p12 [password] [port]}.
 */
public final class UpdateServer {
    static final String PATH = "/games/jadetilegarden/";

    public static HttpsServer start(Path folder, Path keystore, String password, int port) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, exchange -> {
            // Only plain files directly in the folder are served; the body length goes out as Content-Length.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(PATH.length())).normalize();
            boolean found = root.equals(file.getParent()) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        start(Path.of(args[0]), Path.of(args[1]), args.length > 2 ? args[2] : "changeit", port);
        System.out.println("Serving " + args[0] + " at https://127.0.0.1:" + port + "/games/jadetilegarden/");
    }
}
