/*
 * Stand-in for the radio station's server, which cannot be had here. JDK only; run it from the project's root as
 * `java stubs/StationServer.java [port]` (8765 by default, the port that res/values/config.xml names).
 * It plays stubs/playlist.txt ("Artist - Title" lines) in turn, a fixed number of seconds per track, from the clock:
 *   GET /NowPlaying  {"current_track":{"title":...,"artwork_url_large":...}}
 *   GET /History     {"tracks":[{"title":...,"artwork_url":...},...]}, newest (the current track) first
 *   GET /logo.png, GET /artwork/N.png  small solid-colour PNGs, one colour a track.
 * It has no audio: the app's player plays the stream on the host (Robolectric's player under the tests).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class StationServer {
    static final int SECONDS_PER_TRACK = 30;
    static final int HISTORY_LENGTH = 10;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        List<String> playlist = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/playlist.txt"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                playlist.add(line.trim());
            }
        }
        start(port, playlist, SECONDS_PER_TRACK);
        System.out.println("Station stand-in on port " + port + ", " + playlist.size() + " tracks");
    }

    /** Serves the playlist on localhost:port until stop(0) is called on the result. */
    public static HttpServer start(int port, List<String> playlist, int secondsPerTrack) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, playlist, secondsPerTrack);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String> playlist, int secondsPerTrack) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        long played = System.currentTimeMillis() / 1000 / secondsPerTrack;

        if (path.equals("/NowPlaying")) {
            int current = (int) (played % playlist.size());
            send(exchange, "application/json", ("{\"current_track\":{" + track(playlist, current, base, "artwork_url_large") + "}}")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/History")) {
            StringBuilder tracks = new StringBuilder();
            for (int i = 0; i < Math.min(HISTORY_LENGTH, playlist.size()); i++) {
                int index = (int) ((played - i) % playlist.size());
                tracks.append(i == 0 ? "" : ",").append('{').append(track(playlist, index, base, "artwork_url")).append('}');
            }
            send(exchange, "application/json", ("{\"tracks\":[" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/logo.png")) {
            send(exchange, "image/png", image(new Color(255, 143, 0)));
        } else if (path.matches("/artwork/\\d+\\.png")) {
            int index = Integer.parseInt(path.replaceAll("\\D", ""));
            send(exchange, "image/png", image(Color.getHSBColor(index * 0.13f, 0.7f, 0.8f)));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static String track(List<String> playlist, int index, String base, String artworkKey) {
        String title = playlist.get(index).replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"title\":\"" + title + "\",\"" + artworkKey + "\":\"" + base + "/artwork/" + index + ".png\"";
    }

    private static byte[] image(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
