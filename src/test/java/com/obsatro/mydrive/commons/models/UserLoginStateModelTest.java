/*
 * Checks that UserLoginStateModel reports the login state once when it is bound and after that
 * only on real changes. UserInfo events are posted on the sticky "ModelEventBus" until the model
 * is unbound.
 */
package com.obsatro.mydrive.commons.models;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.obsatro.mydrive.commons.events.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.nspyre.commons.eventbus.StickyEventBusRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserLoginStateModelTest {
    @Test
    public void reportsTheStateWhenBoundAndEachChange_untilUnbound() {
        List<Boolean> states = new ArrayList<>();
        UserLoginStateModel model = new UserLoginStateModel();
        model.bind(new UserLoginStateModel.Callback() {
            @Override
            public void onUserLoginStateChanged(boolean userLoggedIn) {
                states.add(userLoggedIn);
            }

            @Override
            public void onBound() {
            }
        });
        post(UserInfo.LoggedInState.LOGGED_IN);
        post(UserInfo.LoggedInState.LOGGED_IN);
        post(UserInfo.LoggedInState.LOGGED_OUT);
        model.unbind();
        post(UserInfo.LoggedInState.LOGGED_IN);

        // The false comes from binding before any login; the repeated LOGGED_IN adds nothing, and
        // the post after unbind is not reported.
        assertEquals(Arrays.asList(false, true, false), states);
    }

    private static void post(UserInfo.LoggedInState state) {
        // Posts on the registry bus named "ModelEventBus", the bus the model reacts to in this
        // test.
        StickyEventBusRegistry.get("ModelEventBus").post(new UserInfo(state, Optional.of("ann@example.com")));
    }
}
