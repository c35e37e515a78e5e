/*
 * Stand-in for the online services the app calls and cannot reach: the routing API. A route is the
 * straight line between its two ends, 1.2 times as long as the great circle, driven at 50 km/h or
 * walked at 5 km/h.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds one single-leg route between two lat,lon ends, its points spaced along the straight line
 * between them. Unlike a real routing service, it follows no roads and treats every travel mode
 * except pedestrian as a car.
 */
final class Routing {
    private static final Pattern ROUTE = Pattern.compile("/routing/1/calculateRoute/([^/]*)/json");
    private static final double DETOUR = 1.2;
    private static final double MAX_DISTANCE = 1_000_000;
    private static final double POINT_SPACING = 500;
    private static final int MAX_STEPS = 100;

    private Routing() {
    }

    static JsonObject route(String path, String travelMode) {
        Matcher matcher = ROUTE.matcher(path);
        String[] ends = matcher.matches() ? StandInServer.decode(matcher.group(1)).split(":") : new String[0];
        if (ends.length != 2) {
            throw new IllegalArgumentException("Expected /routing/1/calculateRoute/lat,lon:lat,lon/json");
        }
        double[] from = StandInServer.latLon(ends[0]);
        double[] to = StandInServer.latLon(ends[1]);
        double distance = StandInServer.distance(from[0], from[1], to[0], to[1]);
        if (distance > MAX_DISTANCE) {
            throw new IllegalArgumentException("No route found");
        }
        int length = (int) Math.round(distance * DETOUR);
        double metresPerSecond = ("pedestrian".equals(travelMode) ? 5 : 50) / 3.6;
        int seconds = (int) Math.round(length / metresPerSecond);
        OffsetDateTime departure = OffsetDateTime.now().withNano(0);

        JsonObject summary = new JsonObject();
        summary.addProperty("lengthInMeters", length);
        summary.addProperty("travelTimeInSeconds", seconds);
        // Always zero here, so the summary reports no traffic whatever the hour.
        summary.addProperty("trafficDelayInSeconds", 0);
        summary.addProperty("departureTime", departure.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        summary.addProperty("arrivalTime", departure.plusSeconds(seconds).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        JsonArray points = new JsonArray();
        int steps = Math.min(MAX_STEPS, 1 + (int) (distance / POINT_SPACING));
        for (int i = 0; i <= steps; i++) {
            JsonObject point = new JsonObject();
            point.addProperty("latitude", Math.round((from[0] + (to[0] - from[0]) * i / steps) * 1e5) / 1e5);
            point.addProperty("longitude", Math.round((from[1] + (to[1] - from[1]) * i / steps) * 1e5) / 1e5);
            points.add(point);
        }
        JsonObject leg = new JsonObject();
        leg.add("summary", summary);
        leg.add("points", points);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("summary", summary);
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject reply = new JsonObject();
        reply.addProperty("formatVersion", "0.0.12");
        reply.add("routes", routes);
        return reply;
    }
}
