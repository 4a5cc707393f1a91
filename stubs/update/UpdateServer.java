// Stand-in for the app's update server (NetWorkAPI asks <update.url>/update.json, update.url being a system
// property): a plain-JDK HTTP/1.1 server on 127.0.0.1 serving the files of a folder. update.json there holds
// "updatedata" (the app) and "otadata" (the camera firmware), each with id, updatetype, version, title,
// content and url, as UpdateDataInfo reads them; a url naming a file of the folder ("app.apk") is given out
// as this server's address of that file. Run: java stubs/update/UpdateServer.java <port> <folder>.
package update;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    private static final Pattern URL = Pattern.compile("(\"url\"\\s*:\\s*\")([^\"]*)\"");
    private static final Pattern RANGE = Pattern.compile("(?i)range:\\s*bytes=(\\d{1,9})-(\\d{0,9})");

    private final File mFolder;
    private final ServerSocket mServer;
    private final Thread mThread;

    public static void main(String[] args) throws Exception {
        UpdateServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server on " + server.getBaseUrl() + ", folder " + server.getFolder());
        server.mThread.join();
    }

    /** Starts serving folder on 127.0.0.1:port (0 picks a free port). */
    public static UpdateServer start(int port, File folder) throws IOException {
        return new UpdateServer(port, folder);
    }

    private UpdateServer(int port, File folder) throws IOException {
        mFolder = folder;
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        mThread = new Thread(this::accept, "update-accept");
        mThread.setDaemon(true);
        mThread.start();
    }

    public void stop() {
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
    }

    public int getPort() { return mServer.getLocalPort(); }

    /** The value for the update.url system property. */
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    public File getFolder() { return mFolder; }

    private void accept() {
        try {
            while (true) {
                Socket s = mServer.accept();
                Thread t = new Thread(() -> serve(s), "update-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException ignored) {
            // the port was closed by stop()
        }
    }

    private void serve(Socket s) {
        try (s) {
            String head = readHead(new BufferedInputStream(s.getInputStream()));
            if (head == null) return;
            String[] req = head.split("\r\n", 2)[0].split(" ");
            String path = req.length < 2 ? "" : URLDecoder.decode(req[1].split("\\?", 2)[0].replace("+", "%2B"), StandardCharsets.UTF_8);
            File f = new File(mFolder, path);
            int status = 200;
            String type = "application/octet-stream", extra = "";
            byte[] body;
            if (!req[0].equals("GET") || path.contains("..") || path.contains("/.") || !f.isFile()) {
                status = 404;
                type = "text/plain";
                body = "not found".getBytes(StandardCharsets.ISO_8859_1);
            } else if (path.equals("/update.json")) {
                type = "application/json";
                body = absoluteUrls(Files.readString(f.toPath())).getBytes(StandardCharsets.UTF_8);
            } else {
                body = Files.readAllBytes(f.toPath());
                if (path.toLowerCase(Locale.ROOT).endsWith(".apk")) type = "application/vnd.android.package-archive";
                Matcher m = RANGE.matcher(head);
                if (m.find() && Integer.parseInt(m.group(1)) < body.length) {
                    int from = Integer.parseInt(m.group(1));
                    int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(m.group(2)));
                    extra = "Content-Range: bytes " + from + "-" + to + "/" + body.length + "\r\n";
                    body = Arrays.copyOfRange(body, from, to + 1);
                    status = 206;
                }
            }
            String reason = status == 200 ? "OK" : status == 206 ? "Partial Content" : "Not Found";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                    + body.length + "\r\n" + extra + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.writeBytes(body);
            out.writeTo(s.getOutputStream());
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent something that is not HTTP
        }
    }

    /** Every "url" that names a file of the folder becomes this server's address of it. */
    private String absoluteUrls(String json) {
        Matcher m = URL.matcher(json);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String url = m.group(2);
            if (!url.isEmpty() && !url.contains("://")) url = getBaseUrl() + "/" + url.replaceFirst("^/+", "");
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + url + "\""));
        }
        return m.appendTail(out).toString();
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, n = 0;
        while ((c = in.read()) != -1 && b.size() < 16384) {
            b.write(c);
            n = c == "\r\n\r\n".charAt(n) ? n + 1 : c == '\r' ? 1 : 0;
            if (n == 4) return b.toString(StandardCharsets.ISO_8859_1);
        }
        return null;
    }
}
