/*
 * Stand-in for the game's pack server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers list.php, getpack.php and rate.php as Server.getFromServer posts them, for the
 * packs kept in a folder beside it (stubs/gameserver/packs): list.tsv has one pack a line, tab-
 * separated (id, name, maker id, maker, about, sum of rates, raters, downloads), and <id>.txt has
 * the pack's text. Rates and downloads are counted in memory while it runs.
 *
 * Start it from the project's root: java stubs/gameserver/PackServer.java [port [folder]]
 * (port 0 or none: a free port of its own choosing); it prints the URL to give the app as the
 * system property server.url.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PackServer {

    static class Pack {
        String[] info;
        String text;
        int rateSum;
        int raters;
        int downloads;
    }

    final Map<String, Pack> packs = new LinkedHashMap<>();
    final HttpServer server;

    public PackServer(int port, Path folder) throws IOException {
        List<String> lines = Files.readAllLines(folder.resolve("list.tsv"), StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] info = line.split("\t");
            Pack pack = new Pack();
            pack.info = info;
            pack.rateSum = Integer.parseInt(info[5]);
            pack.raters = Integer.parseInt(info[6]);
            pack.downloads = Integer.parseInt(info[7]);
            pack.text = new String(Files.readAllBytes(folder.resolve(info[0] + ".txt")), StandardCharsets.UTF_8);
            packs.put(info[0], pack);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized String answer(String path, Map<String, String> form) {
        Pack pack = packs.get(form.get("pack_id"));
        if (path.endsWith("/list.php")) {
            StringBuilder list = new StringBuilder();
            for (Pack p : packs.values()) {
                list.append(String.join("\t", p.info[0], p.info[1], p.info[2], p.info[3], p.info[4],
                        rating(p), "" + p.raters, "" + p.downloads)).append('\n');
            }
            return list.toString();
        } else if (path.endsWith("/getpack.php") && pack != null) {
            pack.downloads++;
            return pack.text;
        } else if (path.endsWith("/rate.php") && pack != null) {
            int newRate = Integer.parseInt(form.get("new_rate"));
            int oldRate = Integer.parseInt(form.get("old_rate"));
            // a rater who rated before replaces that rate
            if (oldRate > 0) {
                pack.rateSum += newRate - oldRate;
            } else {
                pack.rateSum += newRate;
                pack.raters++;
            }
            return "Thanks for rating! Rating now " + rating(pack);
        }
        return "";
    }

    static String rating(Pack pack) {
        return pack.raters == 0 ? "0" : String.format(Locale.ROOT, "%.1f", (double) pack.rateSum / pack.raters);
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] answer = answer(exchange.getRequestURI().getPath(), form).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/gameserver/packs");
        System.out.println(new PackServer(port, folder).url());
    }
}
