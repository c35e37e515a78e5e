/*
 * Converts a parsed V2 search payload, a summary plus a list of typed results, into the older
 * SearchResponse model. toSearchResponse picks the output class from the searchType field, which
 * the two nested subclasses set in their constructors. It then fills the Matches through createPoi
 * and createAddress, which copy position, score, distance and address fields from each result. POI
 * results go through FixForL2.shouldBeFiltered and a size cap from SearchNavKitWorkerHelper before
 * they are kept.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import android.support.annotation.NonNull;

import com.obsatro.mydrive.ttcloud.navkitworker.FixForL2;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchNavKitWorkerHelper;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResponseV2 extends SearchResponse {

    private SummarySearchV2 summary;

    private List<ResultSearchV2> results;

    private static final String ADDR_JSON_NAME = "Address Range";
    private static final String PAD_JSON_NAME = "Point Address";
    private static final String STR_JSON_NAME = "Street";
    private static final String XSTR_JSON_NAME = "Cross Street";
    private static final String POI_JSON_NAME  = "POI";
    private static final String GEO_JSON_NAME  = "Geography";


    /**
     * Uses the separate-list conversion, in which POIs and addresses go to different lists of
     * Matches.
     */
    public SearchResponse toSearchResponse() {
        return toSeparateSearchResponse();
    }

    /**
     * Builds one list in result order in which a POI counts as an Address. The cap is checked
     * before each result, so with a limit of 10 the loop breaks at the first result met once 10
     * items are held. A filtered POI takes no slot.
     */
    private SearchResponse toUnifiedSearchResponse() {
        SearchResponse outSearchResponse = new SearchResponse();
        Matches matches = outSearchResponse.getMatches();
        if (summary.numResults != 0 && !results.isEmpty()) {
            matches.setTotalMatches(summary.numResults);
            List<Address> items = new ArrayList<>();
            for (ResultSearchV2 result : results) {
                if (items.size() < SearchNavKitWorkerHelper.getMaxSearchResults()) {
                    if (result.type.equals(POI_JSON_NAME)) {
                        Poi poi = createPoi(result);
                        if (!FixForL2.shouldBeFiltered(summary, poi)) {
                            items.add(poi);
                        }
                    } else {
                        items.add(createAddress(result));
                    }
                    // The same list object is set on every pass. If the loop runs and every POI is
                    // filtered, an empty list is still set.
                    matches.setAddresses(items);
                } else {
                    break;
                }
            }
        }
        return outSearchResponse;
    }

    private SearchResponse toSeparateSearchResponse() {
        SearchResponse outSearchResponse;

        // Any other searchType, a null one included, gives a plain SearchResponse.
        if (searchType == SearchQueryBuilder.SearchType.Address) {
            outSearchResponse = new AddressSearchResponse();
        } else if (searchType == SearchQueryBuilder.SearchType.Poi) {
            outSearchResponse = new POISearchResponse();
        } else {
            outSearchResponse = new SearchResponse();
        }

        Matches matches = outSearchResponse.getMatches();
        // With a zero count or an empty list the Matches keep their defaults and no total is set.
        if (summary.numResults != 0 && !results.isEmpty()) {
            matches.setTotalMatches(summary.numResults);

            // Only the first result's type picks the list. A POI list skips the results that are
            // no POI; an address list converts every result the same way. If that type is none of
            // the known names, the total is set but no list is.
            if (results.get(0).type.equals(POI_JSON_NAME)) {
                List<Poi> pois = new ArrayList<>();
                for (ResultSearchV2 result : results) {
                    if (!result.type.equals(POI_JSON_NAME)) {
                        continue;
                    }
                    Poi poi = createPoi(result);
                    // Unlike the unified form, the loop visits every result. With a limit of 10,
                    // the eleventh and later kept POIs are dropped, and a filtered POI does not
                    // count.
                    if (!FixForL2.shouldBeFiltered(summary, poi)
                        && pois.size() < SearchNavKitWorkerHelper.getMaxSearchResults()) {
                        pois.add(poi);
                    }
                }
                matches.setPois(pois);
            } else if (results.get(0).type.equals(PAD_JSON_NAME)
                    || results.get(0).type.equals(ADDR_JSON_NAME)
                    || results.get(0).type.equals(STR_JSON_NAME)
                    || results.get(0).type.equals(XSTR_JSON_NAME)
                    || results.get(0).type.equals(GEO_JSON_NAME)) {
                List<Address> addresses = new ArrayList<>();
                // Every result is converted here with no count limit, POI ones included, which
                // then lose their name, phone and category.
                for (ResultSearchV2 result : results) {
                        addresses.add(createAddress(result));
                }
                matches.setAddresses(addresses);
            }
        }
        return outSearchResponse;
    }

    @NonNull
    private static Poi createPoi(ResultSearchV2 result) {
        Poi poi = new Poi();
        poi.setName(result.poi.name);
        poi.setTelephone(result.poi.phone);
        PoiCategory poiCategory = new PoiCategory();
        // The first classification's first name becomes the category name and its code the type
        // id.
        poiCategory.setName(result.poi.classifications.get(0).names.get(0).name);
        poiCategory.setTypeID(result.poi.classifications.get(0).code);
        poi.setCategory(poiCategory);
        MatchQuality matchQuality = new MatchQuality();
        // The int cast truncates toward zero, e.g. a fractional distance of 152.9 becomes 152 and
        // a score of 7.6 becomes 7.
        matchQuality.setDistanceInMeters((int) result.dist);
        matchQuality.setScore((int) result.score);
        poi.setMatchQuality(matchQuality);
        Geometry geometry = new Geometry();
        Center center = new Center();
        center.setLatitude(result.position.lat);
        center.setLongitude(result.position.lon);
        geometry.setCenter(center);
        poi.setGeometry(geometry);
        poi.setStreet(result.address.streetName);
        // Places gets only the municipality subdivision and postcodes only one postal code, each
        // as an immutable one-element list.
        poi.setPlaces(Collections.singletonList(result.address.municipalitySubdivision));
        poi.setPostcodes(Collections.singletonList(result.address.postalCode));
        poi.setCountryCode(result.address.countryCodeISO3);
        poi.setHouseNumber(result.address.streetNumber);
        poi.setFormattedAddress(result.address.freeformAddress);
        return poi;
    }

    /**
     * Copies the same fields as createPoi minus name, phone and category.
     */
    @NonNull
    private static Address createAddress(ResultSearchV2 result) {
        Address address = new Address();
        MatchQuality matchQuality = new MatchQuality();
        matchQuality.setDistanceInMeters((int) result.dist);
        matchQuality.setScore((int) result.score);
        address.setMatchQuality(matchQuality);
        Geometry geometry = new Geometry();
        Center center = new Center();
        center.setLatitude(result.position.lat);
        center.setLongitude(result.position.lon);
        geometry.setCenter(center);
        address.setGeometry(geometry);
        address.setStreet(result.address.streetName);
        address.setPlaces(Collections.singletonList(result.address.municipalitySubdivision));
        address.setPostcodes(Collections.singletonList(result.address.postalCode));
        address.setCountryCode(result.address.countryCodeISO3);
        address.setHouseNumber(result.address.streetNumber);
        address.setFormattedAddress(result.address.freeformAddress);
        return address;
    }

    @Override
    public String toString() {
        return "SearchResponseV2{" +
                "summary=" + summary +
                ", results=" + results +
                '}';
    }

    //----------------------------------------------------------------------------------

    public static class AddressSearchResponseV2 extends SearchResponseV2 {

        /**
         * Fixes searchType to Address so that toSearchResponse builds an AddressSearchResponse.
         */
        public AddressSearchResponseV2() {
            this.searchType = SearchQueryBuilder.SearchType.Address;
         }
    }

    //----------------------------------------------------------------------------------

    public static class POISearchResponseV2 extends SearchResponseV2 {

        /**
         * Fixes searchType to Poi so that toSearchResponse builds a POISearchResponse.
         */
        public POISearchResponseV2() {
            this.searchType = SearchQueryBuilder.SearchType.Poi;
        }
    }

}
