// Stand-in for the newspapers' feed servers: a small HTTP/1.1 server on 127.0.0.1 (ephemeral
// port) that serves files from a folder, for use as an HTTP proxy (e.g. Ion's
// configure().proxy("127.0.0.1", getPort())) or as an origin server.
//
// Mapping: the host and path are taken from the request line when it is proxy style
// ("GET http://dailypost.ng/feed/ HTTP/1.1"), otherwise the path from the request line and the
// host from the Host header ("GET /feed/" + "Host: dailypost.ng"). The host is lower-cased and any
// port dropped; the query string is dropped and the path is not percent-decoded. The file is
// <folder>/<host><path>; when the path ends with '/' or names a directory, it is index.xml inside
// it. So http://dailypost.ng/feed/ is <folder>/dailypost.ng/feed/index.xml.
//
// Replies: 200 with Content-Length and Content-Type application/rss+xml; charset=utf-8 (image/png,
// image/jpeg, image/gif for image files, so Glide's images can be served too), 404 when
// there is no such file (or it lies outside the folder), 405 for methods other than GET and HEAD
// (so no CONNECT: https URLs cannot be served). Every reply ends with Connection: close.
package feedserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class FeedServer implements Closeable {

    private final File folder;
    private final ServerSocket serverSocket;
    private final Thread acceptor;

    public FeedServer(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "FeedServer-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the port; it returns once the accepting thread has ended, so no connection is taken after. */
    public void stop() {
        try {
            serverSocket.close();
            acceptor.join(5000);
        } catch (IOException e) {
            // already closed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        stop();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread handler = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                }, "FeedServer-connection");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // the socket was closed by stop()
            }
        }
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(10000);
            String[] lines = readHead(socket.getInputStream()).split("\r?\n");
            String[] requestLine = lines[0].split(" ");
            OutputStream out = socket.getOutputStream();
            if (requestLine.length < 2) {
                reply(out, "400 Bad Request", null, null, false);
                return;
            }
            String method = requestLine[0];
            if (!method.equals("GET") && !method.equals("HEAD")) {
                reply(out, "405 Method Not Allowed", null, null, false);
                return;
            }
            String host = null;
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].regionMatches(true, 0, "Host:", 0, 5)) {
                    host = lines[i].substring(5).trim();
                }
            }
            String path = requestLine[1];
            if (path.startsWith("http://") || path.startsWith("https://")) {
                URI uri = URI.create(path);
                host = uri.getRawAuthority();
                path = uri.getRawPath();
            }
            File file = find(host, path);
            if (file == null) {
                reply(out, "404 Not Found", null, null, method.equals("HEAD"));
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (type == null || !type.startsWith("image/")) {
                type = "application/rss+xml; charset=utf-8";
            }
            reply(out, "200 OK", type, Files.readAllBytes(file.toPath()), method.equals("HEAD"));
        } catch (Exception e) {
            // a broken connection only ends this exchange
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private File find(String host, String path) throws IOException {
        if (host == null || host.isEmpty()) {
            return null;
        }
        host = host.toLowerCase(Locale.ROOT).replaceFirst(":\\d*$", "");
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        File file = new File(folder, host + path);
        if (path.endsWith("/") || file.isDirectory()) {
            file = new File(file, "index.xml");
        }
        file = file.getCanonicalFile();
        if (!file.getPath().startsWith(folder.getPath() + File.separator) || !file.isFile()) {
            return null;
        }
        return file;
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        int b;
        // Reads up to the empty line that ends the headers (CRLF CRLF, or LF LF).
        while ((b = in.read()) != -1) {
            head.write(b);
            if (b == '\n' && last == '\n') {
                break;
            }
            if (b != '\r') {
                last = b;
            }
        }
        return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Writes the reply; without a body, the status line is sent as plain text. */
    private static void reply(OutputStream out, String status, String contentType, byte[] body, boolean headOnly) throws IOException {
        if (body == null) {
            contentType = "text/plain; charset=utf-8";
            body = (status + "\n").getBytes(StandardCharsets.UTF_8);
        }
        String head = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!headOnly) {
            out.write(body);
        }
        out.flush();
    }
}
