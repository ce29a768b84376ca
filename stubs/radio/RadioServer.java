package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio and file host the album screens' server tracks come from. It
 * listens on this machine's loopback only, at the port the system property "radio.port" names
 * (8765 by default; the app builds its server URLs from the same property), and serves:
 * <ul>
 * <li>/audio/1.mp3 and /audio/2.mp3: short silent MP3 files with ID3 tags (title, artist, album,
 * year), with byte ranges (Range / 206) for seeking and tag reading;</li>
 * <li>/live: an endless MP3 stream sent at its bitrate, with the song now playing in-band
 * ("StreamTitle='...';") every icy-metaint bytes when the client asks with "Icy-MetaData: 1";</li>
 * <li>/7.html: the station's statistics in SHOUTcast's one-line form, counted from its own /live
 * connections and stream;</li>
 * <li>/playlist.m3u: an M3U playlist of its own file and stream URLs.</li>
 * </ul>
 * Run it on its own with {@code java -cp target/classes radio.RadioServer}.
 */
public final class RadioServer {
    /** MPEG-1 Layer III, 32 kbit/s, 32 kHz, mono: 144 bytes and 36 ms per frame. */
    private static final byte[] SILENT_FRAME = new byte[144];
    private static final int BITRATE_KBPS = 32;
    private static final int BYTES_PER_SECOND = BITRATE_KBPS * 1000 / 8;
    /** Bytes of audio between two metadata blocks: two per second. */
    static final int META_INTERVAL = BYTES_PER_SECOND / 2;
    /** How long each song of the stream lasts. */
    public static final int SONG_MS = 3000;
    private static final int MAX_LISTENERS = 32;
    private static final String[] SONGS = {
        "Gulf Strings - Morning Tide", "Gulf Strings - Pearl Divers", "Desert Wind - Night Caravan" };
    /** Title, artist, album and year of /audio/1.mp3 and /audio/2.mp3. */
    private static final String[][] FILE_TAGS = {
        { "Morning Tide", "Gulf Strings", "Coastline", "2014" },
        { "Pearl Divers", "Gulf Strings", "Coastline", "2014" } };

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x18;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private final int port = Integer.getInteger("radio.port", 8765);
    private final long startedAt = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int listeners;
    private int peakListeners;
    private volatile boolean running = true;
    private HttpServer server;
    private ExecutorService workers;

    public static void main(String[] args) throws IOException {
        RadioServer radio = new RadioServer();
        radio.start();
        System.out.println("Serving " + radio.url("/playlist.m3u") + ", " + radio.url("/live") + ", "
                + radio.url("/7.html") + " and " + radio.url("/audio/1.mp3") + "; stop with Ctrl-C");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        workers = Executors.newCachedThreadPool();
        server.setExecutor(workers);
        server.createContext("/audio/", this::serveFile);
        server.createContext("/live", this::serveStream);
        server.createContext("/7.html", this::serveStatistics);
        server.createContext("/playlist.m3u", this::servePlaylist);
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        workers.shutdownNow();
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    /** The song the stream plays now. */
    public String songTitle() {
        // The title here comes from the clock, a new song every SONG_MS, whereas a real station's
        // now-playing text comes from whatever its source sends.
        return SONGS[(int) ((System.currentTimeMillis() - startedAt) / SONG_MS % SONGS.length)];
    }

    /** An ID3v2.3 tag with the file's text frames, then 1.5 s of silent frames. */
    private static byte[] audioFile(String[] tags) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[] ids = { "TIT2", "TPE1", "TALB", "TYER" };
        for (int i = 0; i < ids.length; i++) {
            byte[] text = tags[i].getBytes(StandardCharsets.ISO_8859_1);
            frames.writeBytes(ids[i].getBytes(StandardCharsets.ISO_8859_1));
            int size = text.length + 1;
            frames.writeBytes(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0 });
            frames.writeBytes(text);
        }
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(new byte[] { 'I', 'D', '3', 3, 0, 0,
            (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F) });
        file.writeBytes(frames.toByteArray());
        for (int i = 0; i < 1500 / 36; i++) {
            file.writeBytes(SILENT_FRAME);
        }
        return file.toByteArray();
    }

    /** GET or HEAD of a whole file, or of the one byte range "bytes=first-[last]" asks for. */
    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        int index = name.equals("1.mp3") ? 0 : name.equals("2.mp3") ? 1 : -1;
        if (index < 0) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Each request builds the file anew from fixed tags and silent frames, where a real host
        // serves stored audio; 1500 / 36 gives 41 frames, about 1.48 s.
        byte[] file = audioFile(FILE_TAGS[index]);
        int first = 0;
        int last = file.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", 2);
            first = Integer.parseInt(bounds[0].trim());
            if (bounds[1].trim().length() > 0) {
                last = Math.min(last, Integer.parseInt(bounds[1].trim()));
            }
            if (first > last) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + file.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = java.util.Arrays.copyOfRange(file, first, last + 1);
        send(exchange, range != null ? 206 : 200, "audio/mpeg", body);
    }

    /**
     * Sends silent frames at the stream's bitrate, after a one-second burst, until the listener
     * leaves or the server stops. A listener that asked for metadata gets a block after every
     * META_INTERVAL bytes of audio: a length byte (in 16-byte units), then the padded text.
     */
    private void serveStream(HttpExchange exchange) throws IOException {
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (listeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(listener);
        }
        try {
            boolean withMetadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Aghani Khalijya test radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            if (withMetadata) {
                exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
            }
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long connectedAt = System.currentTimeMillis();
            long sent = 0;
            int untilMetadata = META_INTERVAL;
            while (running) {
                long due = (System.currentTimeMillis() - connectedAt + 1000) * BYTES_PER_SECOND / 1000;
                for (; sent < due; sent += SILENT_FRAME.length) {
                    for (int offset = 0; offset < SILENT_FRAME.length; ) {
                        int length = withMetadata ? Math.min(untilMetadata, SILENT_FRAME.length - offset) : SILENT_FRAME.length;
                        out.write(SILENT_FRAME, offset, length);
                        offset += length;
                        untilMetadata -= length;
                        if (withMetadata && untilMetadata == 0) {
                            out.write(metadataBlock());
                            untilMetadata = META_INTERVAL;
                        }
                    }
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stops.
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    private byte[] metadataBlock() {
        byte[] text = ("StreamTitle='" + songTitle() + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** "current,status,peak,max,unique,bitrate,song": status 1 means the stream is on the air. */
    private void serveStatistics(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The status field is always 1 here, even with no listener, whereas a SHOUTcast server
            // sends 0 in that field while no source feeds the stream.
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                    + BITRATE_KBPS + "," + songTitle();
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void servePlaylist(HttpExchange exchange) throws IOException {
        String playlist = "#EXTM3U\n"
                + "#EXTINF:2," + FILE_TAGS[1][1] + " - " + FILE_TAGS[1][0] + "\n" + url("/audio/2.mp3") + "\n"
                + "#EXTINF:-1,Gulf Radio\n" + url("/live") + "\n";
        send(exchange, 200, "audio/x-mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
