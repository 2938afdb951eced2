/*
 * Stand-in for the GO Transit OpenData API, which can't be reached from here. It serves, on this
 * machine, the two calls GoApi makes, computed from timetable.csv and the clock:
 *   GET <base>/Stop/NextService/<stopCode>?key=K      the next departures from that stop
 *   GET <base>/ServiceataGlance/Trains/All?key=K      the trips in service with their delay
 * with base http://127.0.0.1:<port>/OpenDataAPI/api/V1. A key other than its own gets the API's
 * error Metadata. Start: java stubs/GoApiStub.java <port> <key>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GoApiStub {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One row of timetable.csv. */
    record Row(int number, String line, String direction, Integer[] minutes, String[] platforms,
               int delaySeconds, Integer cancelledHour) {}

    /** One run of a row, starting at the given hour. */
    record Run(Row row, LocalDateTime hour) {
        String trip() { return String.valueOf(row.number * 100 + hour.getHour()); }
        boolean cancelled() { return row.cancelledHour != null && row.cancelledHour == hour.getHour(); }
        LocalDateTime scheduled(int stop) {
            return row.minutes[stop] == null ? null : hour.plusMinutes(row.minutes[stop]);
        }
        LocalDateTime computed(int stop) { return scheduled(stop).plusSeconds(row.delaySeconds); }
        /** When the trip leaves its first stop and reaches its last. */
        LocalDateTime first() { return times().min(Comparator.naturalOrder()).get(); }
        LocalDateTime last() { return times().max(Comparator.naturalOrder()).get(); }
        Stream<LocalDateTime> times() { return Stream.of(0, 1).filter(s -> row.minutes[s] != null).map(this::computed); }
    }

    static List<Row> rows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String key = args[1];
        List<String> lines = Files.readAllLines(Path.of(args.length > 2 ? args[2] : "stubs/timetable.csv"));
        for (String l : lines.stream().filter(l -> !l.startsWith("#")).skip(1).collect(Collectors.toList())) {
            String[] f = l.split(",", -1);
            rows.add(new Row(rows.size() + 1, f[0], f[1], new Integer[]{num(f[2]), num(f[4])},
                    new String[]{f[3], f[5]}, num(f[6]), num(f[7])));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/OpenDataAPI/api/V1/", ex -> answer(ex, key));
        server.start();
        System.out.println("GO API stand-in on http://127.0.0.1:" + port + "/OpenDataAPI/api/V1");
    }

    static Integer num(String s) { return s.isBlank() ? null : Integer.valueOf(s.trim()); }

    static void answer(HttpExchange ex, String key) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String given = query != null && query.startsWith("key=")
                ? URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8) : "";
        LocalDateTime now = LocalDateTime.now();
        String body;
        if (!given.equals(key)) {
            body = "{" + metadata(now, "401", "Unauthorized: the key is not valid") + "}";
        } else if (path.endsWith("/ServiceataGlance/Trains/All")) {
            body = "{" + metadata(now, "200", "OK") + ",\"Trips\":{\"Trip\":[" + runs(now).stream()
                    .filter(r -> !r.cancelled() && !r.first().isAfter(now) && r.last().isAfter(now))
                    .map(r -> "{\"LineCode\":" + q(r.row.line) + ",\"TripNumber\":" + q(r.trip())
                            + ",\"DelaySeconds\":" + r.row.delaySeconds + "}")
                    .collect(Collectors.joining(",")) + "]}}";
        } else if (path.matches(".*/Stop/NextService/(ML|UN)")) {
            int stop = path.endsWith("ML") ? 0 : 1;
            body = "{" + metadata(now, "200", "OK") + ",\"NextService\":{\"Lines\":[" + runs(now).stream()
                    .filter(r -> r.scheduled(stop) != null && r.computed(stop).isAfter(now))
                    .sorted(Comparator.comparing((Run r) -> r.computed(stop)))
                    .limit(20)
                    .map(r -> departure(r, stop, now))
                    .collect(Collectors.joining(",")) + "]}}";
        } else {
            body = "{" + metadata(now, "204", "No Content") + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Every run starting from three hours ago to a day ahead. */
    static List<Run> runs(LocalDateTime now) {
        List<Run> out = new ArrayList<>();
        LocalDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
        for (int h = -3; h <= 24; h++) {
            for (Row row : rows) out.add(new Run(row, hour.plusHours(h)));
        }
        return out;
    }

    static String departure(Run r, int stop, LocalDateTime now) {
        String platform = r.row.platforms[stop].isBlank() ? "-" : r.row.platforms[stop];
        // The actual platform is posted twenty minutes before departure.
        boolean posted = !r.cancelled() && r.computed(stop).isBefore(now.plusMinutes(20));
        return "{\"LineCode\":" + q(r.row.line) + ",\"DirectionName\":" + q(r.row.direction)
                + ",\"ScheduledDepartureTime\":" + q(TIME.format(r.scheduled(stop)))
                + ",\"ComputedDepartureTime\":" + q(TIME.format(r.computed(stop)))
                + ",\"DepartureStatus\":" + q(r.cancelled() ? "Cancelled" : "")
                + ",\"ScheduledPlatform\":" + q(platform)
                + ",\"ActualPlatform\":" + q(posted ? platform : "")
                + ",\"TripNumber\":" + q(r.trip()) + "}";
    }

    static String metadata(LocalDateTime now, String code, String message) {
        return "\"Metadata\":{\"TimeStamp\":" + q(TIME.format(now)) + ",\"ErrorCode\":" + q(code)
                + ",\"ErrorMessage\":" + q(message) + "}";
    }

    static String q(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
