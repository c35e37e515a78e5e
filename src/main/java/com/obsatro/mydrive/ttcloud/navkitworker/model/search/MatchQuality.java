package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import java.io.Serializable;

/**
 * How well a result matches: its distance from the search position and the service's score.
 */
public class MatchQuality implements Serializable {
    private int distanceInMeters;
    private int score;

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(int distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
