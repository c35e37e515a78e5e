/*
 * Stand-in for the online services the app calls and cannot reach: the search API (v2) and reverse
 * geocoding, answered from the places of the data file places.json.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Places {
    private static final Pattern SEARCH = Pattern.compile("/search/2/(search|geocode|poiSearch)/(.*)\\.json");
    private static final Pattern REVERSE = Pattern.compile("/search/2/reverseGeocode/([^/]*)\\.json");
    private static final double REVERSE_GEOCODE_RADIUS = 50_000;
    private static Place[] sPlaces;

    /** One entry of places.json: a POI when it has a category, else a point address. */
    static class Place {
        String name;
        String phone;
        String category;
        String street;
        String number;
        String postcode;
        String district;
        String city;
        String country;
        String countryIso3;
        double lat;
        double lon;

        boolean isPoi() {
            return category != null;
        }

        String categoryName() {
            return category.toLowerCase(Locale.ROOT).replace('_', ' ');
        }

        String text() {
            return String.join(" ", Arrays.asList(name, street, number, postcode, district, city, country,
                    countryIso3, category, isPoi() ? categoryName() : null)).toLowerCase(Locale.ROOT);
        }
    }

    private Places() {
    }

    static synchronized Place[] all() throws IOException {
        if (sPlaces == null) {
            try (Reader in = Files.newBufferedReader(Paths.get(StandInServer.DIR + "places.json"), StandardCharsets.UTF_8)) {
                sPlaces = new Gson().fromJson(in, Place[].class);
            }
        }
        return sPlaces;
    }

    static JsonObject answer(String path, Map<String, String> params) {
        Matcher reverse = REVERSE.matcher(path);
        if (reverse.matches()) {
            return reverseGeocode(StandInServer.latLon(StandInServer.decode(reverse.group(1))));
        }
        Matcher search = SEARCH.matcher(path);
        if (!search.matches()) {
            throw new IllegalArgumentException("Unknown search request: " + path);
        }
        return search(search.group(1), StandInServer.decode(search.group(2)), params);
    }

    private static JsonObject search(String kind, String query, Map<String, String> params) {
        if (query.trim().isEmpty()) {
            throw new IllegalArgumentException("The query is empty");
        }
        String[] words = query.trim().toLowerCase(Locale.ROOT).split("[\\s,]+");
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        if (limit < 1 || limit > 100) {
            throw new IllegalArgumentException("limit must lie between 1 and 100");
        }
        double[] here = params.containsKey("lat") || params.containsKey("lon")
                ? StandInServer.latLon(params.get("lat") + "," + params.get("lon")) : null;
        List<JsonObject> results = new ArrayList<>();
        for (Place place : sPlaces) {
            boolean wanted = kind.equals("search") || kind.equals("poiSearch") == place.isPoi();
            double score = wanted ? score(place, words) : 0;
            if (score > 0) {
                JsonObject result = result(place, score);
                if (here != null) {
                    result.addProperty("dist", StandInServer.distance(here[0], here[1], place.lat, place.lon));
                }
                results.add(result);
            }
        }
        results.sort(here != null
                ? Comparator.comparingDouble(result -> result.get("dist").getAsDouble())
                : Comparator.comparingDouble(result -> -result.get("score").getAsDouble()));
        JsonArray shown = new JsonArray();
        results.stream().limit(limit).forEach(shown::add);
        JsonObject summary = new JsonObject();
        summary.addProperty("query", query);
        summary.addProperty("queryType", "NON_NEAR");
        summary.addProperty("numResults", shown.size());
        summary.addProperty("totalResults", results.size());
        summary.addProperty("fuzzyLevel", 1);
        JsonObject reply = new JsonObject();
        reply.add("summary", summary);
        reply.add("results", shown);
        return reply;
    }

    /** 0 unless every word appears in the place; a word in the name counts most, one in the street next. */
    private static double score(Place place, String[] words) {
        String text = place.text();
        double score = 0;
        for (String word : words) {
            if (!text.contains(word)) {
                return 0;
            }
            score += contains(place.name, word) ? 3 : contains(place.street, word) ? 2 : 1;
        }
        return score;
    }

    private static boolean contains(String field, String word) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(word);
    }

    private static JsonObject result(Place place, double score) {
        JsonObject result = new JsonObject();
        result.addProperty("type", place.isPoi() ? "POI" : "Point Address");
        result.addProperty("score", score);
        if (place.isPoi()) {
            JsonObject name = new JsonObject();
            name.addProperty("name", place.categoryName());
            JsonObject classification = new JsonObject();
            classification.addProperty("code", place.category);
            classification.add("names", array(name));
            JsonObject poi = new JsonObject();
            poi.addProperty("name", place.name);
            poi.addProperty("phone", place.phone);
            poi.add("classifications", array(classification));
            result.add("poi", poi);
        }
        result.add("address", address(place));
        JsonObject position = new JsonObject();
        position.addProperty("lat", place.lat);
        position.addProperty("lon", place.lon);
        result.add("position", position);
        return result;
    }

    private static JsonArray array(JsonObject element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static JsonObject address(Place place) {
        JsonObject address = new JsonObject();
        address.addProperty("streetNumber", place.number);
        address.addProperty("streetName", place.street);
        address.addProperty("municipalitySubdivision", place.district);
        address.addProperty("municipality", place.city);
        address.addProperty("postalCode", place.postcode);
        address.addProperty("countryCode", place.country);
        address.addProperty("countryCodeISO3", place.countryIso3);
        address.addProperty("freeformAddress", "GB".equals(place.country)
                ? place.number + " " + place.street + ", " + place.city + " " + place.postcode
                : place.street + " " + place.number + ", " + place.postcode + " " + place.city);
        return address;
    }

    /** The nearest place within 50 km, or none. */
    private static JsonObject reverseGeocode(double[] point) {
        Place nearest = null;
        double nearestDistance = REVERSE_GEOCODE_RADIUS;
        for (Place place : sPlaces) {
            double distance = StandInServer.distance(point[0], point[1], place.lat, place.lon);
            if (distance <= nearestDistance) {
                nearest = place;
                nearestDistance = distance;
            }
        }
        JsonArray addresses = new JsonArray();
        if (nearest != null) {
            JsonObject found = new JsonObject();
            found.add("address", address(nearest));
            found.addProperty("position", nearest.lat + "," + nearest.lon);
            addresses.add(found);
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("numResults", addresses.size());
        JsonObject reply = new JsonObject();
        reply.add("summary", summary);
        reply.add("addresses", addresses);
        return reply;
    }
}
