/*
 * Supplies the four-page connection tutorial, with its title, to the Bluetooth-aware tutorial
 * base.
 */
package com.obsatro.mydrive.gui.activities;

import android.os.Bundle;

import com.obsatro.aivi.idxproxy.R;

public class HowToConnectActivity extends BaseTutorialActivityWithBluetooth {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTitleStringResourceId() {
        return R.string.tt_mobile_title_howto_connect;
    }

    @Override
    protected TutorialPage[] getTutorialPages() {
        // Every page uses the plain layout with step images 1 to 4 in order. Only the first page
        // uses the Android-specific title and body strings.
        return new TutorialPage[]{
            new TutorialPage(R.layout.tutorial_fragment, R.drawable.how_to_connect_step1, R.string.tt_mobile_button_howto_pg1_title_android, R.string.tt_mobile_button_howto_pg1_body_android),
            new TutorialPage(R.layout.tutorial_fragment, R.drawable.how_to_connect_step2, R.string.tt_mobile_button_howto_pg2_title, R.string.tt_mobile_button_howto_pg2_body),
            new TutorialPage(R.layout.tutorial_fragment, R.drawable.how_to_connect_step3, R.string.tt_mobile_button_howto_pg3_title, R.string.tt_mobile_button_howto_pg3_body),
            new TutorialPage(R.layout.tutorial_fragment, R.drawable.how_to_connect_step4, R.string.tt_mobile_button_howto_pg4_title, R.string.tt_mobile_button_howto_pg4_body)
        };
    }

}
