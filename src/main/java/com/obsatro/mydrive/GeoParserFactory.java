package com.obsatro.mydrive;

/**
 * Makes the parser for a URI of one of GeoParser.SUPPORTED_SCHEMAS.
 */
public final class GeoParserFactory {
    private GeoParserFactory() {
    }

    public static GeoParser create(String decodedUri) {
        return new GeoParser(decodedUri);
    }
}
