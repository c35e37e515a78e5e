/*
 * Shows one tutorial page whose layout, title, body text and image come from resource ids given to
 * newInstance. The ids travel in the fragment arguments, so a fragment the framework recreates
 * through the no-argument constructor rebuilds the same page.
 */
package com.obsatro.mydrive.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.mydrive.gui.activities.BaseTutorialActivity;

public class TutorialFragment extends Fragment {

    private static final String TITLE_KEY = "title";

    private static final String BODY_KEY = "body";

    private static final String IMAGE_KEY = "img";

    private static final String LAYOUT_KEY = "layout";

    /**
     * Creates a new instance.
     *
     * @param tutorialPage the content for this page
     * @return a TutorialFragment
     */
    public static TutorialFragment newInstance(final BaseTutorialActivity.TutorialPage tutorialPage) {
        // Arguments must be set before onCreateView, which reads all four ids from them.
        final TutorialFragment frag = new TutorialFragment();
        final Bundle args = new Bundle();
        args.putInt(TITLE_KEY, tutorialPage.titleResourceId);
        args.putInt(BODY_KEY, tutorialPage.bodyResourceId);
        args.putInt(IMAGE_KEY, tutorialPage.imageResourceId);
        args.putInt(LAYOUT_KEY, tutorialPage.layoutResourceId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The layout id must name a layout containing the title, body and icon views; each setText
        // gets a string resource id, not text.
        final View result = inflater.inflate(getArguments().getInt(LAYOUT_KEY), container, false);
        final TextView title = (TextView) result.findViewById(R.id.tt_tutorial_page_title);
        title.setText(getArguments().getInt(TITLE_KEY));
        final TextView body = (TextView) result.findViewById(R.id.tt_tutorial_page_body);
        body.setText(getArguments().getInt(BODY_KEY));
        final ImageView icon = (ImageView) result.findViewById(R.id.tt_tutorial_page_icon);
        icon.setImageResource(getArguments().getInt(IMAGE_KEY));
        return result;
    }

}
