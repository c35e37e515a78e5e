package com.obsatro.mydrive.trafficviewer.map.balloon;

import android.support.annotation.StringRes;

import com.obsatro.mydrive.trafficviewer.R;

/**
 * What a marker's balloon offers for its place, with the button's text. MAIN actions are the
 * balloon's buttons, EXTRA ones the list below them.
 */
public enum BalloonAction {
    SHARE_DESTINATION(R.string.tt_mobile_balloon_share),
    PLAN_ROUTE(R.string.tt_mobile_balloon_plan_route),
    SEND_TO_DEVICE(R.string.tt_mobile_balloon_send_to_car),
    SET_AS_ROUTE_START(R.string.tt_mobile_balloon_route_start),
    CLEAR_LKCP(R.string.tt_mobile_balloon_clear_car_position),
    PLAN_PEDESTRIAN(R.string.tt_mobile_balloon_walk_here),
    CLEAR_DESTINATION(R.string.tt_mobile_balloon_clear_destination),
    UPDATE_ADDRESS(R.string.tt_mobile_balloon_update_address),
    SET_HOME(R.string.tt_mobile_balloon_set_home),
    SET_WORK(R.string.tt_mobile_balloon_set_work),
    ADD_FAVORITE(R.string.tt_mobile_balloon_add_favorite),
    REMOVE_FAVORITE(R.string.tt_mobile_balloon_remove_favorite);

    public enum ActionType {
        MAIN, EXTRA
    }

    public final @StringRes int labelId;

    BalloonAction(@StringRes int labelId) {
        this.labelId = labelId;
    }
}
