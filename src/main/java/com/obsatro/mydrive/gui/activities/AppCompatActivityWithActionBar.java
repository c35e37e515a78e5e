package com.obsatro.mydrive.gui.activities;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obsatro.mydrive.R;

/**
 * Base of the screens with the app's own action bar: the custom action bar layout in the
 * layout's R.id.toolbar, with a title and a back icon.
 */
public abstract class AppCompatActivityWithActionBar extends AppCompatActivity {

    /**
     * Puts the action bar into the toolbar of the layout already set. The back icon is handed to
     * the activity when it is a View.OnClickListener; else it is hidden.
     */
    protected void initActionBar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar_layout, toolbar, false);
        ((TextView) customView.findViewById(R.id.tv_actionbar_title)).setText(title);
        View icon = customView.findViewById(R.id.iv_actionbar_icon);
        if (this instanceof View.OnClickListener) {
            icon.setOnClickListener((View.OnClickListener) this);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
        toolbar.addView(customView);
    }
}
