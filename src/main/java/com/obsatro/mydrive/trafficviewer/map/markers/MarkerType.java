/*
 * Describes each kind of map point marker as a drawable resource id, a priority and an anchor
 * offset, and fills a GenericPointMarker's balloon with the actions that kind offers. The
 * constructor resolves the offset from MarkerOffset once, so the getters only return stored
 * values. setupBalloonActions switches on the constant and calls one private static helper, which
 * makes a fixed series of add calls on the marker, some of them guarded by the marker's
 * isDestinationMarker or isNavCloudDestination state. SEARCH_RESULT, SELECTED and IMPORTED share
 * one helper, and HOME and WORK reuse the favorite helper.
 */
package com.obsatro.mydrive.trafficviewer.map.markers;

import com.obsatro.lbs.sdk.util.SDKUtils;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction;

public enum MarkerType {

    SEARCH_RESULT(R.drawable.ic_map_marker_poi, 3, MarkerOffset.MARKER_OFFSET_CENTER_BOTTOM),
    NAV_CLOUD_DESTINATION(R.drawable.ic_active_destination, 2, MarkerOffset.MARKER_OFFSET_CENTER_BOTTOM),
    ROUTE_END(R.drawable.ic_map_route_destination, 1, MarkerOffset.MARKER_OFFSET_CENTER),
    FAVORITE(R.drawable.ic_map_fav_default, 4, MarkerOffset.MARKER_OFFSET_CENTER_BOTTOM),
    WORK(R.drawable.ic_map_work_default, 4, MarkerOffset.MARKER_OFFSET_CENTER_BOTTOM),
    HOME(R.drawable.ic_map_home_default, 4, MarkerOffset.MARKER_OFFSET_CENTER_BOTTOM),
    LKCP(R.drawable.ic_map_car_default, 4, MarkerOffset.MARKER_OFFSET_CENTER_BOTTOM),
    SELECTED(R.drawable.graphic_map_selected_point, 10, MarkerOffset.MARKER_OFFSET_CENTER_BOTTOM),
    ROUTE_START(R.drawable.ic_map_route_start, 2, MarkerOffset.MARKER_OFFSET_CENTER),
    CHEVRON(R.drawable.ic_chevron, 0, MarkerOffset.MARKER_OFFSET_CENTER),
    CONTACT(R.drawable.graphic_map_selected_point, 3, MarkerOffset.MARKER_OFFSET_CENTER_BOTTOM),
    CONTACT_EDITABLE(R.drawable.graphic_map_selected_point, 3, MarkerOffset.MARKER_OFFSET_CENTER_BOTTOM),
    IMPORTED(R.drawable.ic_search_mapflag_default, 10, MarkerOffset.MARKER_OFFSET_CENTER_BOTTOM);

    /**
     * The constants use values from 0 (CHEVRON) to 10 (SELECTED, IMPORTED), and several kinds
     * share a value: FAVORITE, WORK, HOME and LKCP all use 4.
     */
    private final int mPriority;
    private final int mResourceId;
    /**
     * Resolved from the MarkerOffset argument when the constant is created. ROUTE_START, ROUTE_END
     * and CHEVRON use MARKER_OFFSET_CENTER, and every other constant uses
     * MARKER_OFFSET_CENTER_BOTTOM.
     */
    private final SDKUtils.PointDouble offset;

    MarkerType(int resourceId, int priority, MarkerOffset markerOffset) {
        mPriority = priority;
        mResourceId = resourceId;
        offset = markerOffset.getValue();
    }

    public int getResourceId() {
        return mResourceId;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * Returns the same PointDouble object, the one stored at construction, on every call.
     */
    public SDKUtils.PointDouble getOffset() {
        return offset;
    }

    /**
     * The switch has a case for every constant and no default, so a constant added later without
     * its own case leaves the marker's actions unchanged.
     */
    public void setupBalloonActions(GenericPointMarker pointMarker) {

        switch (this) {
            case SEARCH_RESULT:
                setupSelectedPointBalloonActions(pointMarker);
                break;
            case NAV_CLOUD_DESTINATION:
                setupNavCloudDestinationBalloonActions(pointMarker);
                break;
            case ROUTE_END:
                setupRouteEndBalloonActions(pointMarker);
                break;
            case ROUTE_START:
                setupRouteBeginBalloonActions(pointMarker);
                break;
            case FAVORITE:
                setupFavoriteBalloonActions(pointMarker);
                break;
            case WORK:
                setupWorkBalloonActions(pointMarker);
                break;
            case HOME:
                setupHomeBalloonActions(pointMarker);
                break;
            case LKCP:
                setupLKCPBalloonActions(pointMarker);
                break;
            case SELECTED:
                setupSelectedPointBalloonActions(pointMarker);
                break;
            case CHEVRON:
                setupChevronBalloonActions(pointMarker);
                break;
            case CONTACT:
                setupContactBalloonActions(pointMarker);
                break;
            case CONTACT_EDITABLE:
                setupContactEditableBalloonActions(pointMarker);
                break;
            case IMPORTED:
                setupSelectedPointBalloonActions(pointMarker);
                break;
        }

    }

    /**
     * Used by SEARCH_RESULT, SELECTED and IMPORTED, and the widest set. SHARE_DESTINATION and
     * SET_AS_ROUTE_START are EXTRA, PLAN_ROUTE and SEND_TO_DEVICE are MAIN, and the home, work,
     * add-favorite and remove-favorite actions are added too. SET_AS_ROUTE_START is added only
     * when isDestinationMarker() is false.
     */
    private static void setupSelectedPointBalloonActions(GenericPointMarker pointMarker) {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, BalloonAction.ActionType.EXTRA);
        pointMarker.addAction(BalloonAction.PLAN_ROUTE, BalloonAction.ActionType.MAIN);
        pointMarker.addHomeAction();
        pointMarker.addWorkAction();
        pointMarker.addAction(BalloonAction.SEND_TO_DEVICE, BalloonAction.ActionType.MAIN);
        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();

        if (!pointMarker.isDestinationMarker()) {
            pointMarker.addAction(BalloonAction.SET_AS_ROUTE_START, BalloonAction.ActionType.EXTRA);
        }
    }

    private static void setupHomeBalloonActions(GenericPointMarker pointMarker) {
        setupFavoriteBalloonActions(pointMarker);
    }

    private static void setupWorkBalloonActions(GenericPointMarker pointMarker) {
        setupFavoriteBalloonActions(pointMarker);
    }

    /**
     * Makes the same calls as the selected-point helper except addFavoriteAction, so FAVORITE,
     * HOME and WORK markers get the remove-favorite action but not the add one.
     */
    private static void setupFavoriteBalloonActions(GenericPointMarker pointMarker) {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, BalloonAction.ActionType.EXTRA);
        pointMarker.addAction(BalloonAction.PLAN_ROUTE, BalloonAction.ActionType.MAIN);
        pointMarker.addHomeAction();
        pointMarker.addWorkAction();
        pointMarker.addAction(BalloonAction.SEND_TO_DEVICE, BalloonAction.ActionType.MAIN);
        pointMarker.addRemoveFavoriteAction();

        if (!pointMarker.isDestinationMarker()) {
            pointMarker.addAction(BalloonAction.SET_AS_ROUTE_START, BalloonAction.ActionType.EXTRA);
        }
    }

    /**
     * LKCP markers get no plan-route, home, work or favorite actions. CLEAR_LKCP is EXTRA, and
     * PLAN_PEDESTRIAN is the only MAIN action, added last after the optional route-start entry.
     */
    private static void setupLKCPBalloonActions(GenericPointMarker pointMarker) {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, BalloonAction.ActionType.EXTRA);
        pointMarker.addAction(BalloonAction.CLEAR_LKCP, BalloonAction.ActionType.EXTRA);

        if (!pointMarker.isDestinationMarker()) {
            pointMarker.addAction(BalloonAction.SET_AS_ROUTE_START, BalloonAction.ActionType.EXTRA);
        }

        pointMarker.addAction(BalloonAction.PLAN_PEDESTRIAN, BalloonAction.ActionType.MAIN);
    }

    private static void setupRouteEndBalloonActions(GenericPointMarker pointMarker) {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, BalloonAction.ActionType.EXTRA);
        pointMarker.addHomeAction();
        pointMarker.addWorkAction();

        // A nav cloud destination gets CLEAR_DESTINATION as a MAIN action in place of
        // SEND_TO_DEVICE. removeAction is called first, so the action ends up added with type
        // MAIN. Every other route end gets SEND_TO_DEVICE instead.
        if (pointMarker.isNavCloudDestination()) {
            pointMarker.removeAction(BalloonAction.CLEAR_DESTINATION);
            pointMarker.addAction(BalloonAction.CLEAR_DESTINATION, BalloonAction.ActionType.MAIN);
        } else {
            pointMarker.addAction(BalloonAction.SEND_TO_DEVICE, BalloonAction.ActionType.MAIN);
        }
        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();
    }

    /**
     * Route start balloons carry only the home, work and two favorite actions, with no share,
     * routing or send-to-device entry.
     */
    private static void setupRouteBeginBalloonActions(GenericPointMarker pointMarker) {
        pointMarker.addHomeAction();
        pointMarker.addWorkAction();
        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();
    }

    /**
     * The only helper that adds CLEAR_DESTINATION as EXTRA. It never adds SET_AS_ROUTE_START and
     * makes no isDestinationMarker check.
     */
    private static void setupNavCloudDestinationBalloonActions(GenericPointMarker pointMarker) {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, BalloonAction.ActionType.EXTRA);
        pointMarker.addAction(BalloonAction.PLAN_ROUTE, BalloonAction.ActionType.MAIN);
        pointMarker.addAction(BalloonAction.CLEAR_DESTINATION, BalloonAction.ActionType.EXTRA);
        pointMarker.addHomeAction();
        pointMarker.addWorkAction();
        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();
    }

    /**
     * Offers sharing, home, work, both favorite actions and the optional route start, but no
     * PLAN_ROUTE or SEND_TO_DEVICE.
     */
    private static void setupChevronBalloonActions(GenericPointMarker pointMarker) {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, BalloonAction.ActionType.EXTRA);
        pointMarker.addHomeAction();
        pointMarker.addWorkAction();
        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();
        if (!pointMarker.isDestinationMarker()) {
            pointMarker.addAction(BalloonAction.SET_AS_ROUTE_START, BalloonAction.ActionType.EXTRA);
        }
    }

    /**
     * The selected-point set without the home and work actions.
     */
    private static void setupContactBalloonActions(GenericPointMarker pointMarker) {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, BalloonAction.ActionType.EXTRA);
        pointMarker.addAction(BalloonAction.PLAN_ROUTE, BalloonAction.ActionType.MAIN);
        pointMarker.addAction(BalloonAction.SEND_TO_DEVICE, BalloonAction.ActionType.MAIN);
        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();

        if (!pointMarker.isDestinationMarker()) {
            pointMarker.addAction(BalloonAction.SET_AS_ROUTE_START, BalloonAction.ActionType.EXTRA);
        }
    }

    /**
     * Makes UPDATE_ADDRESS a MAIN action and adds PLAN_ROUTE as EXTRA, where the plain contact
     * helper adds PLAN_ROUTE as MAIN.
     */
    private static void setupContactEditableBalloonActions(GenericPointMarker pointMarker) {
        pointMarker.addAction(BalloonAction.SHARE_DESTINATION, BalloonAction.ActionType.EXTRA);
        pointMarker.addAction(BalloonAction.UPDATE_ADDRESS, BalloonAction.ActionType.MAIN);
        pointMarker.addAction(BalloonAction.PLAN_ROUTE, BalloonAction.ActionType.EXTRA);
        pointMarker.addAction(BalloonAction.SEND_TO_DEVICE, BalloonAction.ActionType.MAIN);
        pointMarker.addFavoriteAction();
        pointMarker.addRemoveFavoriteAction();

        if (!pointMarker.isDestinationMarker()) {
            pointMarker.addAction(BalloonAction.SET_AS_ROUTE_START, BalloonAction.ActionType.EXTRA);
        }
    }
}
