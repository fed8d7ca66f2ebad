package stubs.update;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the update server that ru.torteza.update.updater.HttpUpdateStore talks to (HTTP,
 * GET or POST). It serves the files of a folder: the request path is the path under the folder
 * (query ignored), a "Range: bytes=N-" request gets 206 with the rest of the file, a missing file
 * 404. For a folder that holds no list.xml of its own it makes them from the files below that
 * folder on each request: list.xml (root element with one element per file: name, crc (CRC32),
 * size, mtime in ms) and list.crc ("crc size mtime" of that list.xml). Listens on loopback only.
 *
 * Start: java -cp target/classes stubs.update.UpdateServerStub [port] [folder]
 * (port 8090 and the current folder by default). The program's update URL is then
 * http://127.0.0.1:port/ with the files under folder/v5/linux/ (or windows/).
 */
public class UpdateServerStub {

    private final HttpServer server;
    private final File root;

    public UpdateServerStub(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        UpdateServerStub stub = new UpdateServerStub(port, new File(args.length > 1 ? args[1] : "."));
        stub.start();
        System.out.println("Update server stand-in on " + stub.server.getAddress() + ", folder " + stub.root);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            File f = new File(root, path).getCanonicalFile();
            if (!f.toPath().startsWith(root.toPath())) {
                send(ex, 404, new byte[0]);
                return;
            }
            File dir = f.getParentFile();
            boolean generated = !new File(dir, "list.xml").isFile();
            if (generated && f.getName().equals("list.xml")) {
                send(ex, 200, listXml(dir));
                return;
            }
            if (generated && f.getName().equals("list.crc")) {
                byte[] list = listXml(dir);
                send(ex, 200, (crc(list) + " " + list.length + " " + listMtime(dir)).getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (!f.isFile()) {
                send(ex, 404, new byte[0]);
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            long from = 0;
            if (range != null && range.matches("bytes=\\d+-")) {
                from = Long.parseLong(range.substring(6, range.length() - 1));
                if (from >= f.length()) {
                    ex.getResponseHeaders().add("Content-Range", "bytes */" + f.length());
                    send(ex, 416, new byte[0]);
                    return;
                }
            }
            byte[] body = new byte[(int) (f.length() - from)];
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(from);
                raf.readFully(body);
            }
            if (from > 0) {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (f.length() - 1) + "/" + f.length());
            }
            send(ex, from > 0 ? 206 : 200, body);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static List<File> files(File dir) {
        List<File> result = new ArrayList<File>();
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    result.addAll(files(f));
                } else if (!f.getName().startsWith("list.")) {
                    result.add(f);
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    private static byte[] listXml(File dir) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list>\n");
        for (File f : files(dir)) {
            String name = dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            sb.append("  <file name=\"").append(name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"))
                    .append("\" crc=\"").append(crc(Files.readAllBytes(f.toPath())))
                    .append("\" size=\"").append(f.length())
                    .append("\" mtime=\"").append(f.lastModified()).append("\"/>\n");
        }
        return sb.append("</list>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static long listMtime(File dir) {
        long mtime = 0;
        for (File f : files(dir)) {
            mtime = Math.max(mtime, f.lastModified());
        }
        return mtime;
    }

    private static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }
}
