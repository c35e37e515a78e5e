package com.obsatro.mydrive.ttcloud.navkitworker.model.routing;

import com.obsatro.lbs.sdk.util.Coordinates;

import java.util.ArrayList;
import java.util.List;

/**
 * The online routing service's reply, as Gson reads it from the service's JSON: the routes
 * calculated, of which the first is the route shown. Its path runs through its legs' points.
 */
public class CalculateRouteResponse {
    private List<Route> routes;

    public int getLengthInMeters() {
        return route().summary.lengthInMeters;
    }

    public int getTravelTimeInSeconds() {
        return route().summary.travelTimeInSeconds;
    }

    /** The time of departure, ISO 8601. */
    public String getDepartureTime() {
        return route().summary.departureTime;
    }

    /** The time of arrival, ISO 8601. */
    public String getArrivalTime() {
        return route().summary.arrivalTime;
    }

    public Coordinates getBeginningOfPath() {
        return route().legs.get(0).points.get(0).toCoordinates();
    }

    public Coordinates getEndOfPath() {
        List<Leg> legs = route().legs;
        List<Point> points = legs.get(legs.size() - 1).points;
        return points.get(points.size() - 1).toCoordinates();
    }

    /** The points of the path, from its beginning to its end. */
    public List<Coordinates> getPath() {
        List<Coordinates> path = new ArrayList<>();
        for (Leg leg : route().legs) {
            for (Point point : leg.points) {
                path.add(point.toCoordinates());
            }
        }
        return path;
    }

    /** The south-west and north-east corners of the smallest box holding the whole path. */
    public Coordinates[] calculateBoundingBox() {
        double south = 90;
        double west = 180;
        double north = -90;
        double east = -180;
        for (Coordinates point : getPath()) {
            south = Math.min(south, point.getLat());
            west = Math.min(west, point.getLon());
            north = Math.max(north, point.getLat());
            east = Math.max(east, point.getLon());
        }
        return new Coordinates[] {new Coordinates(south, west), new Coordinates(north, east)};
    }

    private Route route() {
        return routes.get(0);
    }

    private static class Route {
        private Summary summary;
        private List<Leg> legs;
    }

    private static class Summary {
        private int lengthInMeters;
        private int travelTimeInSeconds;
        private String departureTime;
        private String arrivalTime;
    }

    private static class Leg {
        private List<Point> points;
    }

    private static class Point {
        private double latitude;
        private double longitude;

        Coordinates toCoordinates() {
            return new Coordinates(latitude, longitude);
        }
    }
}
