package net.quanonix.mugen2;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the data repository, a static file host that is not here. make stores each file
 * of a folder once as o/<sha256> and lists it in manifest.json; serve serves a repository folder
 * over HTTP on 127.0.0.1, with Range requests. JDK only, so it also runs by itself:
 *   java stubs/net/quanonix/mugen2/DataRepository.java make FILES REPO
 *   java stubs/net/quanonix/mugen2/DataRepository.java serve REPO [PORT]
 */
public class DataRepository {
    public static void main(String[] a) throws Exception {
        if (a[0].equals("make")) {
            make(new File(a[1]), new File(a[2]));
        } else {
            HttpServer s = serve(new File(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0);
            System.out.println("http://127.0.0.1:" + s.getAddress().getPort() + "/");
        }
    }

    /** Stores data as o/<sha256> in repo and returns the hash. */
    static String store(File repo, byte[] data) throws Exception {
        String sha = String.format("%064x",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
        File o = new File(repo, "o/" + sha);
        o.getParentFile().mkdirs();
        Files.write(o.toPath(), data);
        return sha;
    }

    /** Makes repo from the files under dir: their blobs and manifest.json. */
    static void make(File dir, File repo) throws Exception {
        List<Path> paths;
        try (Stream<Path> w = Files.walk(dir.toPath())) {
            paths = w.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder m = new StringBuilder();
        for (Path p : paths) {
            byte[] data = Files.readAllBytes(p);
            m.append(m.length() == 0 ? "\n" : ",\n").append(String.format(
                    "{\"path\": \"%s\", \"sha256\": \"%s\", \"size\": %d}",
                    dir.toPath().relativize(p).toString().replace(File.separatorChar, '/'),
                    store(repo, data), data.length));
        }
        Files.writeString(new File(repo, "manifest.json").toPath(), "{\"files\": [" + m + "\n]}\n");
    }

    /** Serves repo's files on 127.0.0.1:port (0: a free port): 200, 206 for "Range: bytes=N-", 404. */
    static HttpServer serve(File repo, int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            File f = new File(repo, path);
            String range = x.getRequestHeaders().getFirst("Range");
            if (path.contains("..") || !f.isFile()) {
                x.sendResponseHeaders(404, -1);
            } else {
                byte[] data = Files.readAllBytes(f.toPath());
                // Only the start of a Range header is read and the file is always sent to its end,
                // so "bytes=N-M" gets more than HTTP range rules allow, which end the part at M; a
                // suffix range such as "bytes=-N" throws here instead of being served.
                int from = range != null && range.startsWith("bytes=")
                        ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
                if (from > 0 && from >= data.length) {
                    x.sendResponseHeaders(416, -1);
                } else {
                    if (from > 0)
                        x.getResponseHeaders().set("Content-Range",
                                "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                    x.sendResponseHeaders(from > 0 ? 206 : 200, data.length > 0 ? data.length - from : -1);
                    try (OutputStream out = x.getResponseBody()) {
                        out.write(data, from, data.length - from);
                    }
                }
            }
            x.close();
        });
        s.start();
        return s;
    }
}
