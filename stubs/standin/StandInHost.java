/*
 * Stand-in for the internet hosts that the app's track list names (the songs host, the podcast
 * feed host and the Shoutcast radio), which this machine cannot reach. It is an HTTP server on
 * loopback that the JVM's HTTP proxy setting points at: for whichever of those host names a
 * request names, it serves the files kept beside it in stubs/, and for the radio it streams
 * radio.wav and answers the Shoutcast status page /7.html from its own open stream connections.
 */
package standin;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class StandInHost implements Closeable {
    /** The host names served from files, and the radio's */
    private static final Set<String> FILE_HOSTS = Set.of("songs.example.com", "feeds.example.com");
    private static final String RADIO_HOST = "radio.example.com";
    /** The listeners the radio admits */
    private static final int MAX_LISTENERS = 32;

    private final File dir;
    private final ServerSocket server;
    private final Map<Socket, String> listeners = new HashMap<>();
    private int peakListeners;

    private StandInHost(File dir) throws IOException {
        this.dir = dir;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stand-in host");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the host over the files in dir and points this JVM's HTTP at it */
    public static StandInHost start(File dir) throws IOException {
        StandInHost host = new StandInHost(dir);
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostName());
        System.setProperty("http.proxyPort", String.valueOf(host.server.getLocalPort()));
        System.setProperty("http.nonProxyHosts", "");
        return host;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "stand-in request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String requestLine = readLine(in);
            String hostHeader = null;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase(Locale.US).startsWith("host:")) {
                    hostHeader = line.substring(5).trim();
                }
            }
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            URI uri = URI.create(parts[1].startsWith("/") ? "http://" + hostHeader + parts[1] : parts[1]);
            String host = uri.getHost();
            String path = uri.getPath();
            boolean head = "HEAD".equals(parts[0]);
            // The status field is always 1 and the maximum is fixed at 32 here, whereas a real
            // Shoutcast server reports these from its own state and settings.
            if (RADIO_HOST.equals(host) && "/7.html".equals(path)) {
                respond(out, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8), head);
            } else if (RADIO_HOST.equals(host) && "/stream".equals(path)) {
                stream(s, out);
            } else if (FILE_HOSTS.contains(host)) {
                // Only the last path segment selects a file, so folders in the URL are ignored,
                // unlike a real web server, which resolves the whole path.
                File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
                if (file.isFile()) {
                    respond(out, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()), head);
                } else {
                    respond(out, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8), head);
                }
            } else {
                // A host that is not in the list gets a 502 from here instead of being fetched
                // over the network, as a real HTTP proxy would do.
                respond(out, 502, "text/html", "<html><body>Host unreachable</body></html>".getBytes(StandardCharsets.UTF_8), head);
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream";
    }

    private static void respond(OutputStream out, int code, String type, byte[] body, boolean head) throws IOException {
        // Every code other than 200 is sent with the reason phrase "Error", not the standard
        // phrase such as "Not Found".
        String header = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    /** Streams radio.wav's audio over and over until the listener hangs up */
    private void stream(Socket socket, OutputStream out) throws IOException {
        WavInfo radio = WavInfo.read(Files.readAllBytes(new File(dir, "radio.wav").toPath()));
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + radio.tags.getOrDefault("INAM", "")
                + "\r\nicy-br: " + radio.bitrate() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        synchronized (listeners) {
            listeners.put(socket, socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            while (!socket.isClosed()) {
                out.write(radio.audio);
                out.flush();
            }
        } finally {
            synchronized (listeners) {
                listeners.remove(socket);
            }
        }
    }

    /**
     * The Shoutcast status line: current listeners, status, peak listeners, max listeners,
     * unique listeners, bitrate, song title
     */
    private String statusPage() throws IOException {
        WavInfo radio = WavInfo.read(Files.readAllBytes(new File(dir, "radio.wav").toPath()));
        int current;
        int unique;
        int peak;
        synchronized (listeners) {
            current = listeners.size();
            Set<String> addresses = new HashSet<>();
            for (String listener : listeners.values()) {
                addresses.add(listener.substring(0, listener.lastIndexOf(':')));
            }
            unique = addresses.size();
            peak = peakListeners;
        }
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + ","
                + radio.bitrate() + "," + radio.tags.getOrDefault("INAM", "") + "</body></html>";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                return line.size() > 0 ? line.toString(StandardCharsets.ISO_8859_1) : null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** What a WAV file's header tells: its byte rate, its audio and its INFO tags (INAM, IART, ...) */
    public static final class WavInfo {
        public final int byteRate;
        public final byte[] audio;
        public final Map<String, String> tags;

        private WavInfo(int byteRate, byte[] audio, Map<String, String> tags) {
            this.byteRate = byteRate;
            this.audio = audio;
            this.tags = tags;
        }

        public int durationMillis() {
            return (int)(audio.length * 1000L / byteRate);
        }

        public int bitrate() {
            return byteRate * 8 / 1000;
        }

        /** Reads a RIFF WAVE file; IOException when it is not one */
        public static WavInfo read(byte[] data) throws IOException {
            if (data.length < 12 || !"RIFF".equals(ascii(data, 0)) || !"WAVE".equals(ascii(data, 8))) {
                throw new IOException("not a WAV file");
            }
            int byteRate = 0;
            byte[] audio = null;
            Map<String, String> tags = new HashMap<>();
            for (int pos = 12; pos + 8 <= data.length; ) {
                String id = ascii(data, pos);
                int size = int32(data, pos + 4);
                int body = pos + 8;
                if ("fmt ".equals(id)) {
                    byteRate = int32(data, body + 8);
                } else if ("data".equals(id)) {
                    audio = java.util.Arrays.copyOfRange(data, body, Math.min(body + size, data.length));
                } else if ("LIST".equals(id) && "INFO".equals(ascii(data, body))) {
                    for (int tag = body + 4; tag + 8 <= body + size; ) {
                        int length = int32(data, tag + 4);
                        String value = new String(data, tag + 8, length, StandardCharsets.UTF_8);
                        tags.put(ascii(data, tag), value.replace("\0", ""));
                        tag += 8 + length + (length & 1);
                    }
                }
                pos = body + size + (size & 1);
            }
            if (byteRate <= 0 || audio == null) {
                throw new IOException("WAV file without fmt or data");
            }
            return new WavInfo(byteRate, audio, tags);
        }

        private static String ascii(byte[] data, int pos) {
            return new String(data, pos, 4, StandardCharsets.ISO_8859_1);
        }

        private static int int32(byte[] data, int pos) {
            return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
        }
    }
}
