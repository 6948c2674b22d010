/*
 * Stand-in for the transit agency's feed server, which can't be had here. It serves a small
 * invented network on this machine, and works out every answer from that network when asked:
 *   /gtfs.zip                the GTFS files (agency, calendar, routes, shapes, stops, trips, stop_times)
 *   /platform_groups.xml     the stop groups and their platforms (stop codes)
 *   /route_patterns.xml      each shape's perceived direction
 *   /trip_updates            GTFS-realtime trip updates, one entity per trip that runs today
 *   /arrivals?stop=CODE      the trips due at that stop in the next 30 minutes, with ETA and progress
 * Settings (system properties): feed.port (8642, as the app's feed strings say), feed.clock (a
 * local date and time such as 2026-12-17T08:05 that fixes the clock) and feed.fail (paths,
 * comma-separated, that answer 500).
 */
package us.evtalix.metro.stubs;

import com.google.transit.realtime.GtfsRealtime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FeedServer {
    public static final int PORT = 8642;

    /** id, code, name, latitude, longitude, stop group or null */
    static final Object[][] STOPS = {
            {1, "10001", "Central Station", 45.0000, 10.0000, "City Centre"},
            {2, "10002", "Market Street", 45.0040, 10.0005, "City Centre"},
            {3, "10003", "Hill Road", 45.0085, 10.0010, null},
            {4, "10004", "North Terminus", 45.0130, 10.0020, "North Interchange"},
            {5, "10005", "West Park", 44.9995, 9.9880, null},
            {6, "10006", "Library Lane", 45.0000, 9.9940, "City Centre"},
            {7, "10007", "East Gate", 45.0005, 10.0065, null},
            {8, "10008", "Harbour", 45.0010, 10.0130, null},
            {9, "10009", "South Mall", 44.9900, 9.9990, null},
            {10, "10010", "Riverside", 44.9950, 9.9995, null},
            {11, "10011", "Park Road", 45.0060, 10.0070, null},
            {12, "10012", "Airport Road", 45.0110, 10.0120, "North Interchange"},
    };

    /**
     * id, short name, long name, stops in direction 0 (direction 1 runs them backwards), perceived
     * directions 0 and 1, and a stop that every other weekday trip skips (0 for none).
     */
    static final Object[][] ROUTES = {
            {"R1", "1", "Northern", new int[]{1, 2, 3, 4}, "Northbound", "Southbound", 0},
            {"R2", "2", "Crosstown", new int[]{5, 6, 1, 7, 8}, "Eastbound", "Westbound", 0},
            {"R3", "3", "Airport", new int[]{9, 10, 1, 7, 11, 12}, "Northbound", "Southbound", 10},
    };

    /** service id, Monday to Sunday, first departure and last departure (minutes), headway */
    static final int[][] SERVICES = {
            {1, 1, 1, 1, 1, 1, 0, 0, 6 * 60, 21 * 60 + 30, 30},
            {2, 0, 0, 0, 0, 0, 1, 1, 7 * 60, 21 * 60, 60},
    };
    static final String START_DATE = "20250101";
    static final String END_DATE = "20301231";
    static final int MINUTES_BETWEEN_STOPS = 3;

    /** One trip of the timetable: its stops and their arrival times in minutes after midnight. */
    static class Trip {
        int id, service, direction, shape;
        Object[] route;
        List<Integer> stops = new ArrayList<>();
        List<Integer> times = new ArrayList<>();

        String headsign() {
            return (String) stop(stops.get(stops.size() - 1))[2];
        }
    }

    static Object[] stop(int id) {
        return STOPS[id - 1];
    }

    static List<Trip> trips() {
        List<Trip> trips = new ArrayList<>();
        for (int r = 0; r < ROUTES.length; r++) {
            int[] line = (int[]) ROUTES[r][3];
            for (int[] service : SERVICES) {
                for (int direction = 0; direction < 2; direction++) {
                    int n = 0;
                    for (int start = service[8] + 5 * r; start <= service[9] + 5 * r; start += service[10], n++) {
                        Trip trip = new Trip();
                        trip.id = (r + 1) * 10000 + service[0] * 1000 + direction * 100 + n;
                        trip.route = ROUTES[r];
                        trip.service = service[0];
                        trip.direction = direction;
                        boolean skips = service[0] == 1 && n % 2 == 1 && (int) ROUTES[r][6] != 0;
                        trip.shape = (r + 1) * 10 + direction + (skips ? 5 : 0);
                        int time = start;
                        for (int i = 0; i < line.length; i++) {
                            int stopId = line[direction == 0 ? i : line.length - 1 - i];
                            if (skips && stopId == (int) ROUTES[r][6]) {
                                continue;
                            }
                            trip.stops.add(stopId);
                            trip.times.add(time);
                            time += MINUTES_BETWEEN_STOPS;
                        }
                        trips.add(trip);
                    }
                }
            }
        }
        return trips;
    }

    static LocalDateTime now() {
        String clock = System.getProperty("feed.clock");
        return clock == null || clock.isEmpty() ? LocalDateTime.now() : LocalDateTime.parse(clock);
    }

    static boolean runsOn(int serviceId, LocalDateTime when) {
        String date = when.format(DateTimeFormatter.BASIC_ISO_DATE);
        int[] service = SERVICES[serviceId - 1];
        return service[when.getDayOfWeek().getValue()] == 1 && date.compareTo(START_DATE) >= 0 && date.compareTo(END_DATE) <= 0;
    }

    static String time(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d:00", minutes / 60, minutes % 60);
    }

    static byte[] gtfs() throws IOException {
        StringBuilder agency = new StringBuilder("agency_id,agency_name,agency_url,agency_timezone\n1,Metro,http://localhost,UTC\n");
        StringBuilder calendar = new StringBuilder("service_id,monday,tuesday,wednesday,thursday,friday,saturday,sunday,start_date,end_date\n");
        for (int[] service : SERVICES) {
            for (int i = 0; i < 8; i++) {
                calendar.append(service[i]).append(',');
            }
            calendar.append(START_DATE).append(',').append(END_DATE).append('\n');
        }
        StringBuilder routes = new StringBuilder("route_id,agency_id,route_short_name,route_long_name,route_url,route_type\n");
        for (Object[] route : ROUTES) {
            routes.append(route[0]).append(",1,").append(route[1]).append(',').append(route[2]).append(",,3\n");
        }
        StringBuilder stops = new StringBuilder("stop_id,stop_code,stop_name,stop_url,stop_lat,stop_lon\n");
        for (Object[] stop : STOPS) {
            stops.append(stop[0]).append(',').append(stop[1]).append(',').append(stop[2]).append(",,").append(stop[3]).append(',').append(stop[4]).append('\n');
        }
        StringBuilder trips = new StringBuilder("route_id,service_id,trip_id,trip_headsign,block_id,direction_id,shape_id\n");
        StringBuilder stopTimes = new StringBuilder("trip_id,arrival_time,departure_time,stop_id,stop_headsign,stop_sequence\n");
        StringBuilder shapes = new StringBuilder("shape_id,shape_pt_lat,shape_pt_lon,shape_pt_sequence\n");
        List<Integer> shapesDone = new ArrayList<>();
        for (Trip trip : trips()) {
            trips.append(trip.route[0]).append(',').append(trip.service).append(',').append(trip.id).append(',')
                    .append(trip.headsign()).append(",,").append(trip.direction).append(',').append(trip.shape).append('\n');
            for (int i = 0; i < trip.stops.size(); i++) {
                stopTimes.append(trip.id).append(',').append(time(trip.times.get(i))).append(',').append(time(trip.times.get(i)))
                        .append(',').append(trip.stops.get(i)).append(",,").append(i + 1).append('\n');
            }
            if (!shapesDone.contains(trip.shape)) {
                shapesDone.add(trip.shape);
                // The road runs through every stop of the route, whether or not the trip calls there.
                int[] line = (int[]) trip.route[3];
                for (int i = 0; i < line.length; i++) {
                    Object[] stop = stop(line[trip.direction == 0 ? i : line.length - 1 - i]);
                    shapes.append(trip.shape).append(',').append(stop[3]).append(',').append(stop[4]).append(',').append(i + 1).append('\n');
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String[] names = {"agency.txt", "calendar.txt", "routes.txt", "shapes.txt", "stops.txt", "trips.txt", "stop_times.txt"};
            StringBuilder[] files = {agency, calendar, routes, shapes, stops, trips, stopTimes};
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(files[i].toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String platformGroups() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlatformGroups>\n");
        List<String> groups = new ArrayList<>();
        for (Object[] stop : STOPS) {
            if (stop[5] != null && !groups.contains(stop[5])) {
                groups.add((String) stop[5]);
            }
        }
        for (String group : groups) {
            xml.append("  <PlatformGroup Name=\"").append(group).append("\">\n");
            for (Object[] stop : STOPS) {
                if (group.equals(stop[5])) {
                    xml.append("    <Platform PlatformNo=\"").append(stop[1]).append("\" Name=\"").append(stop[2]).append("\"/>\n");
                }
            }
            xml.append("  </PlatformGroup>\n");
        }
        return xml.append("</PlatformGroups>\n").toString();
    }

    static String routePatterns() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RoutePatterns>\n");
        List<Integer> shapes = new ArrayList<>();
        for (Trip trip : trips()) {
            if (!shapes.contains(trip.shape)) {
                shapes.add(trip.shape);
                xml.append("  <Pattern RouteNo=\"").append(trip.route[1]).append("\" RouteTag=\"").append(trip.shape)
                        .append("\" Direction=\"").append(trip.route[4 + trip.direction]).append("\"/>\n");
            }
        }
        return xml.append("</RoutePatterns>\n").toString();
    }

    static byte[] tripUpdates() {
        LocalDateTime now = now();
        // The header timestamp reads the local clock time as if it were UTC, whereas GTFS-realtime
        // defines it as seconds since the epoch in UTC, so the two agree only when the clock is
        // already in UTC.
        GtfsRealtime.FeedMessage.Builder feed = GtfsRealtime.FeedMessage.newBuilder().setHeader(
                GtfsRealtime.FeedHeader.newBuilder().setGtfsRealtimeVersion("1.0").setTimestamp(now.toEpochSecond(java.time.ZoneOffset.UTC)));
        for (Trip trip : trips()) {
            if (runsOn(trip.service, now)) {
                feed.addEntity(GtfsRealtime.FeedEntity.newBuilder().setId(Integer.toString(trip.id)).setTripUpdate(
                        GtfsRealtime.TripUpdate.newBuilder().setTrip(GtfsRealtime.TripDescriptor.newBuilder().setTripId(Integer.toString(trip.id)))));
            }
        }
        return feed.build().toByteArray();
    }

    /** The trips of today due at the stop within 30 minutes; RP is the share of its run the trip has done. */
    static String arrivals(String code) {
        LocalDateTime now = now();
        double minute = now.getHour() * 60 + now.getMinute() + now.getSecond() / 60.0;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Arrivals StopCode=\"").append(code).append("\">\n");
        for (Trip trip : trips()) {
            if (!runsOn(trip.service, now)) {
                continue;
            }
            for (int i = 0; i < trip.stops.size(); i++) {
                double eta = trip.times.get(i) - minute;
                if (stop(trip.stops.get(i))[1].equals(code) && eta >= 0 && eta <= 30) {
                    int first = trip.times.get(0);
                    int last = trip.times.get(trip.times.size() - 1);
                    double progress = Math.max(0, Math.min(1, (minute - first) / (last - first)));
                    xml.append(String.format(Locale.ROOT, "  <Trip TripID=\"%d\" ETA=\"%d\" RP=\"%.3f\"/>\n", trip.id, (int) Math.round(eta), progress));
                }
            }
        }
        return xml.append("</Arrivals>\n").toString();
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            List<String> failing = Arrays.asList(System.getProperty("feed.fail", "").split(","));
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            byte[] body = null;
            if (!failing.contains(path)) {
                switch (path) {
                    case "/gtfs.zip": body = gtfs(); break;
                    case "/platform_groups.xml": body = platformGroups().getBytes(StandardCharsets.UTF_8); break;
                    case "/route_patterns.xml": body = routePatterns().getBytes(StandardCharsets.UTF_8); break;
                    case "/trip_updates": body = tripUpdates(); break;
                    case "/arrivals":
                        if (query != null && query.startsWith("stop=")) {
                            body = arrivals(query.substring(5)).getBytes(StandardCharsets.UTF_8);
                        }
                        break;
                    default: break;
                }
            }
            int status = body != null ? 200 : failing.contains(path) ? 500 : 404;
            exchange.sendResponseHeaders(status, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("feed.port", PORT);
        start(port);
        System.out.println("Feed stand-in on http://localhost:" + port + "/ (clock " + now() + ")");
    }
}
