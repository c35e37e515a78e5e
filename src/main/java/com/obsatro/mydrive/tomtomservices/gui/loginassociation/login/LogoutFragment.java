/*
 * Shows the signed-in account's user name, read from default shared preferences, and wires the
 * inherited logout listener to the logout button. Its second button puts DeleteMyAccountFragment
 * on top of this screen. Once a logout click has set mWantToKillMyself, this fragment's next pause
 * pops it off the back stack.
 */
package com.obsatro.mydrive.tomtomservices.gui.loginassociation.login;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;

/**
 * Shows the account of the logged in user with options to log out or delete the account.
 */
public class LogoutFragment extends LogoutFragmentBase {

  /**
   * Adding the replacement to the back stack lets Back return here; after a logout from that
   * screen, DeleteMyAccountFragment pops twice in its onPause, which removes both it and this
   * fragment.
   */
  private final View.OnClickListener mOnDeleteMyAccountClickListener = view -> {
    final Fragment fragment = new DeleteMyAccountFragment();
    getActivity().getSupportFragmentManager()
        .beginTransaction().replace(R.id.content_frame, fragment, "DeleteMyAccountFragment")
        .addToBackStack(null)
        .commit();
  };

  @Override
  public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable
      Bundle savedInstanceState) {

    View view = layoutInflater
        .inflate(R.layout.fragment_logout, container, false);
    mActionBarController.setTitle(getResources().getString(R.string.tt_my_account));

    final TextView emailAddress = (TextView) view.findViewById(R.id.tv_email_address);
    // Falls back to an empty string when no user name is stored under
    // NavCloudHelper.PREF_NC_USERNAME, so the view shows blank rather than failing.
    emailAddress
        .setText(PreferenceManager.getDefaultSharedPreferences(getActivity())
            .getString(NavCloudHelper.PREF_NC_USERNAME, ""));

    final Button logoutButton = (Button) view.findViewById(R.id.btn_nc_logout);
    logoutButton.setOnClickListener(mOnLogoutClickListener);

    final Button deleteMyAccountButton = (Button) view.findViewById(R.id.btn_delete_account);
    deleteMyAccountButton.setOnClickListener(mOnDeleteMyAccountClickListener);
    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The flag is set only by the logout click, so an ordinary pause such as leaving for the
    // delete screen keeps this fragment on the back stack.
    if (mWantToKillMyself) {
      getActivity().getSupportFragmentManager().popBackStack();
    }
  }
}
