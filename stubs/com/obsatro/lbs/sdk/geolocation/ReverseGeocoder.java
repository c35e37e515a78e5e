/*
 * Stand-in for the map SDK (outside code that cannot be had): reverse geocoding through the
 * server's endpoint GET {server}/search/2/reverseGeocode/{lat},{lon}.json. The request runs on a
 * thread of its own; the listener hears the addresses found (nearest first), or the error, on the
 * main thread.
 */
package com.obsatro.lbs.sdk.geolocation;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReverseGeocoder {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ReverseGeocoder");
        thread.setDaemon(true);
        return thread;
    });

    private ReverseGeocoder() {
    }

    public static void reverseGeocode(final Coordinates coordinates, final ReverseGeocodeListener listener,
                                      final Object payload) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Vector<ReverseGeocodeData> found;
            try {
                found = request(coordinates);
            } catch (IOException | RuntimeException e) {
                found = null;
            }
            final Vector<ReverseGeocodeData> answer = found;
            mainThread.post(() -> {
                if (answer != null) {
                    listener.handleReverseGeocode(answer, payload);
                } else {
                    listener.handleError(payload);
                }
            });
        });
    }

    private static Vector<ReverseGeocodeData> request(Coordinates coordinates) throws IOException {
        URL url = new URL(SDKContext.getRotatedBaseURL() + "/search/2/reverseGeocode/" + coordinates.getLat() + ","
                + coordinates.getLon() + ".json?key=" + SDKContext.getReverseGeocodingKey());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        Vector<ReverseGeocodeData> found = new Vector<>();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("addresses")) {
                JsonObject address = entry.getAsJsonObject().getAsJsonObject("address");
                ReverseGeocodeData data = new ReverseGeocodeData();
                data.formattedAddress = text(address, "freeformAddress");
                data.street = text(address, "streetName");
                data.houseNumber = text(address, "streetNumber");
                data.countryISO3 = text(address, "countryCodeISO3");
                found.add(data);
            }
        } finally {
            connection.disconnect();
        }
        return found;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
