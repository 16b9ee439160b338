package cloud.torviria.nasseralghamidi;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

/**
 * Stand-in for the podcast's web host: a small HTTP file server on this machine that serves the
 * files of one folder (a feed and its audio) by GET, with a content type taken from the file's
 * extension, and 404 for a file it does not have.
 */
public class PodcastHost {
    private final HttpServer server;

    private PodcastHost(HttpServer server) {
        this.server = server;
    }

    /** Serves folder at the host and port of address, such as the feed's address. */
    public static PodcastHost start(File folder, String address) throws IOException {
        URL url = new URL(address);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(url.getHost()), url.getPort()), 0);
        File root = folder.getCanonicalFile();
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.getPath().startsWith(root.getPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
        return new PodcastHost(server);
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    public void stop() {
        server.stop(0);
    }
}
