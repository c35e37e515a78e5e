/*
 * Supplies the about screen's title and its three tutorial pages to BaseTutorialActivity.
 */
package com.obsatro.mydrive.gui.activities;

import android.os.Bundle;

import com.obsatro.mydrive.R;

public class AboutGoActivity extends BaseTutorialActivity
{

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTitleStringResourceId()
    {
        return R.string.tt_mobile_title_about_tutorial;
    }

    @Override
    protected TutorialPage[] getTutorialPages()
    {
        // The pages appear in this swipe order. The second uses the scaled-image layout, and the
        // third reuses the step-4 connect image.
        return new TutorialPage[]{
                new TutorialPage(R.layout.tutorial_fragment, R.drawable.ic_marketing_newgo,
                        R.string.tt_mobile_button_about_pg1_title,
                        R.string.tt_mobile_button_about_pg1_body),
                new TutorialPage(R.layout.tutorial_fragment_scaled_image,
                        R.drawable.nav4_go50_04c_xsmall,
                        R.string.tt_mobile_button_about_pg2_title,
                        R.string.tt_mobile_button_about_pg2_body),
                new TutorialPage(R.layout.tutorial_fragment,
                        R.drawable.how_to_connect_step4,
                        R.string.tt_mobile_button_about_pg13_title,
                        R.string.tt_mobile_button_about_pg13_body)
        };
    }
}
