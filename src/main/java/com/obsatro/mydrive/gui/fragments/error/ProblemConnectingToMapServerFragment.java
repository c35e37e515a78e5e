/*
 * Shows the error screen for a failed map server connection, with an action button and a cancel
 * button that both end by calling the base class's dismiss listener. The action button first
 * checks whether the device is connected over mobile data. If it is, it shows a data charge
 * warning, and dismissal happens only through the listener handed to that dialog. The cancel
 * button dismisses straight away, with no connectivity check.
 */
package com.obsatro.mydrive.gui.fragments.error;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.mydrive.gui.helpers.DialogHelper;

public class ProblemConnectingToMapServerFragment extends ErrorBaseFragment
{
    @Override
    @Nullable
    public View onCreateView( final LayoutInflater inflater, @Nullable final ViewGroup container,
                              @Nullable final Bundle savedInstanceState )
    {
        // The layout is inflated with attachToRoot false, so the fragment's container, not this
        // method, adds the view to the hierarchy.
        final View rootView = inflater.inflate( R.layout.error_problem_connecting_to_map_server_layout, container, false );

        final Button buttonAction = (Button) rootView.findViewById( R.id.error_btn_action );
        setActionButtonListener( buttonAction );

        final Button buttonActionCancel = (Button) rootView.findViewById( R.id.error_btn_action_cancel );
        setCancelButtonListener( buttonActionCancel );

        return rootView;
    }

    @Override
    protected void setActionButtonListener( final Button button )
    {
        button.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View v )
            {
                // Only ConnectivityManager.TYPE_MOBILE is tested, so Wi-Fi or any other connection
                // type falls through to the direct dismissal below.
                final boolean isConnectedByType =
                        DialogHelper.isConnectedByType( getActivity().getApplicationContext(), ConnectivityManager.TYPE_MOBILE );

                if( isConnectedByType )
                {
                    // The dismiss call is deferred to the dialog's click listener, so dismissal
                    // waits for the user to respond to the warning. Which of the dialog's buttons
                    // triggers it is decided inside DialogHelper.
                    DialogHelper.createDataChargeWarningDialog( getActivity(), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( final DialogInterface dialog, final int which )
                        {
                            mDismissibleListener.onDismissAction();
                        }
                    } ).show();
                }
                else
                {
                    // Without a mobile connection there is no data cost to warn about, so the
                    // screen is dismissed at once.
                    mDismissibleListener.onDismissAction();
                }
            }
        } );
    }

    /**
     * Set a listener for cancel button
     *
     * @param button Cancel button
     */
    private void setCancelButtonListener( final Button button )
    {
        button.setOnClickListener( new View.OnClickListener()
        {
            @Override public void onClick( final View v )
            {
                // Cancel uses the same dismiss action as the action button, but it skips the data
                // charge warning.
                mDismissibleListener.onDismissAction();
            }
        } );
    }
}
