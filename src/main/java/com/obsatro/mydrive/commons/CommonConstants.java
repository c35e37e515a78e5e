/*
 * Holds string constants shared across modules: names of preference files, keys for values stored
 * in them, and keys for an initial centre location with its address and label.
 */
package com.obsatro.mydrive.commons;

/**
 * As an interface, every field here is implicitly public, static and final.
 */
public interface CommonConstants {

    String USER_SHARED_PREFS_NAME = "UserPreferences";
    String MUID_KEY = "muid";
    String USERSTATE_KEY = "userstate";
    String PRIVACY_AGREEMENT_KEY = "privacyAgreement";
    String IAP_SHARED_PREFS_NAME = "InAppPurchasePersistantData";
    String SEARCH_BAR_PHRASE = "search_bar_phrase";
    String WELCOME_SCREEN = "WelcomeScreenDone";
    String GEO_INTENT_CONSUMED_KEY = "geo_intent_consumed";

    String CLICK_ON_CREATE_ACCOUNT_BUTTON = "CreateAccountButton";
    String CLICK_ON_LOGIN_BUTTON = "LoginButton";

    String INITIAL_CENTER_LOCATION = "initial.center.location";
    String INITIAL_CENTER_LOCATION_ADDRESS = "initial.center.location.address";
    String INITIAL_CENTER_LOCATION_LABEL = "initial.center.location.label";
}
