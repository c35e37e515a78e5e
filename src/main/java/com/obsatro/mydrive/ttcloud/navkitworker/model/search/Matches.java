/*
 * Serializable holder of one search's addresses and points of interest, plus the total the service
 * counted. Both lists start empty. The setters store the caller's list itself, so later changes to
 * that list show here too.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The addresses and points of interest a search found, and how many the service counted in all.
 */
public class Matches implements Serializable {
    private int totalMatches;
    private List<Address> addresses = new ArrayList<>();
    private List<Poi> pois = new ArrayList<>();

    public int getTotalMatches() {
        return totalMatches;
    }

    public void setTotalMatches(int totalMatches) {
        this.totalMatches = totalMatches;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public List<Poi> getPois() {
        return pois;
    }

    public void setPois(List<Poi> pois) {
        this.pois = pois;
    }

    /**
     * Returns to the state of a new instance. Fresh lists are created rather than the old ones
     * cleared, so lists handed out earlier keep their contents.
     */
    void clear() {
        totalMatches = 0;
        addresses = new ArrayList<>();
        pois = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "Matches{totalMatches=" + totalMatches + ", addresses=" + addresses + ", pois=" + pois + '}';
    }
}
