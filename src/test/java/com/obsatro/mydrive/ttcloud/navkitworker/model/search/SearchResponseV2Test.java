/*
 * Parses hand-built JSON replies with Gson into the V2 search classes and checks what
 * toSearchResponse makes of them. Address replies become an AddressSearchResponse, and POI replies
 * a POISearchResponse cut to the helper's maximum. Street rows inside a POI reply are dropped, and
 * an empty reply gives zero matches. poiResult builds one POI row, so names, codes and distances
 * can vary between rows.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchNavKitWorkerHelper;

import org.junit.Test;

public class SearchResponseV2Test {
    /**
     * Every row gets the same phone, address and position. dist is written in Java's double
     * format, so 100 + 0 appears as 100.0.
     */
    private static String poiResult(String name, String code, double dist) {
        return "{\"type\":\"POI\",\"score\":4.5,\"dist\":" + dist + ","
                + "\"poi\":{\"name\":\"" + name + "\",\"phone\":\"+31 20 1234567\","
                + "\"classifications\":[{\"code\":\"" + code + "\",\"names\":[{\"name\":\"petrol station\"}]}]},"
                + "\"address\":{\"streetName\":\"Damrak\",\"streetNumber\":\"1\",\"municipalitySubdivision\":\"Centrum\","
                + "\"postalCode\":\"1012\",\"countryCodeISO3\":\"NLD\",\"freeformAddress\":\"Damrak 1, Amsterdam\"},"
                + "\"position\":{\"lat\":52.37,\"lon\":4.89}}";
    }

    @Test
    public void addressReplyBecomesAddressList() {
        String json = "{\"summary\":{\"query\":\"damrak\",\"numResults\":2,\"fuzzyLevel\":1},\"results\":["
                + "{\"type\":\"Street\",\"score\":3.2,\"dist\":152.8,\"address\":{\"streetName\":\"Damrak\","
                + "\"countryCodeISO3\":\"NLD\",\"freeformAddress\":\"Damrak, Amsterdam\"},\"position\":{\"lat\":52.375,\"lon\":4.895}},"
                + "{\"type\":\"Point Address\",\"score\":3.0,\"dist\":10,\"address\":{\"streetName\":\"Damrak\",\"streetNumber\":\"5\"},"
                + "\"position\":{\"lat\":52.374,\"lon\":4.896}}]}";
        // Parsed as the address subclass, so toSearchResponse yields address matches and no POIs.
        SearchResponse response = new Gson().fromJson(json, SearchResponseV2.AddressSearchResponseV2.class).toSearchResponse();

        assertTrue(response instanceof AddressSearchResponse);
        Matches matches = response.getMatches();
        assertEquals(2, matches.getTotalMatches());
        assertEquals(2, matches.getAddresses().size());
        Address first = matches.getAddresses().get(0);
        // A distance of 152.8 becomes 152 metres, so the fraction is dropped rather than rounded.
        assertEquals(152, first.getMatchQuality().getDistanceInMeters());
        assertEquals(52.375, first.getGeometry().getCenter().getLatitude(), 1e-9);
        assertEquals("NLD", first.getCountryCode());
        assertEquals("Damrak, Amsterdam", first.getFormattedAddress());
        // The second row has no freeform address or country, and only its house number, 5, is
        // checked.
        assertEquals("5", matches.getAddresses().get(1).getHouseNumber());
        assertTrue(matches.getPois().isEmpty());
    }

    @Test
    public void poiReplyIsFilteredAndCapped() {
        // One row at distance 20 followed by 14 rows at 100 to 113, making 15 in all, which
        // matches numResults.
        StringBuilder results = new StringBuilder(poiResult("Garage Noord", "PETROL_STATION", 20));
        for (int i = 0; i < 14; i++) {
            results.append(',').append(poiResult("Shell " + i, "PETROL_STATION", 100 + i));
        }
        String json = "{\"summary\":{\"query\":\"shell\",\"numResults\":15,\"fuzzyLevel\":2},\"results\":[" + results + "]}";
        SearchResponse response = new Gson().fromJson(json, SearchResponseV2.POISearchResponseV2.class).toSearchResponse();

        assertTrue(response instanceof POISearchResponse);
        Matches matches = response.getMatches();
        // The total stays 15 while the list is cut to getMaxSearchResults.
        assertEquals(15, matches.getTotalMatches());
        assertEquals(SearchNavKitWorkerHelper.getMaxSearchResults(), matches.getPois().size());
        Poi first = matches.getPois().get(0);
        // The first POI kept is Shell 0, not the Garage Noord row that came first at distance 20.
        assertEquals("Shell 0", first.getName());
        // The classification code PETROL_STATION becomes PoiCategoryType.PetrolStation.
        assertEquals(PoiCategoryType.PetrolStation, first.getCategory().getType());
        assertEquals("+31 20 1234567", first.getTelephone());
        assertTrue(matches.getAddresses().isEmpty());
    }

    @Test
    public void aStreetAfterAPoiIsLeftOutOfThePoiList() {
        String json = "{\"summary\":{\"query\":\"garage\",\"numResults\":2,\"fuzzyLevel\":1},\"results\":["
                + poiResult("Garage Noord", "PETROL_STATION", 20) + ","
                + "{\"type\":\"Street\",\"score\":3.2,\"dist\":152.8,\"address\":{\"streetName\":\"Garagestraat\"},"
                + "\"position\":{\"lat\":52.375,\"lon\":4.895}}]}";
        // The Street row that follows the POI does not become a POI, so only the garage remains.
        Matches matches = new Gson().fromJson(json, SearchResponseV2.POISearchResponseV2.class).toSearchResponse().getMatches();
        assertEquals(1, matches.getPois().size());
        assertEquals("Garage Noord", matches.getPois().get(0).getName());
    }

    @Test
    public void emptyReplyLeavesMatchesUntouched() {
        // No fuzzyLevel and an empty results array, parsed as the base SearchResponseV2 class.
        String json = "{\"summary\":{\"query\":\"x\",\"numResults\":0},\"results\":[]}";
        SearchResponse response = new Gson().fromJson(json, SearchResponseV2.class).toSearchResponse();
        assertEquals(0, response.getMatches().getTotalMatches());
        // With zero matches, isEmpty reports true.
        assertTrue(response.isEmpty());
    }
}
