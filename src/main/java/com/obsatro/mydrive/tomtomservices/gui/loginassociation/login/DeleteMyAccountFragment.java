package com.obsatro.mydrive.tomtomservices.gui.loginassociation.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obsatro.mydrive.tomtomservices.R;

/**
 * Fragment used to log the user out of Nav Cloud as part of deleting the account.
 */
public class DeleteMyAccountFragment extends LogoutFragmentBase {
  @Override
  public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable
      Bundle savedInstanceState) {
    View view = layoutInflater
        .inflate(R.layout.fragment_deletemyaccount, container, false);
    mActionBarController.setTitle(getResources().getString(R.string.tt_mobile_delete_my_account));
    final Button logoutButton = (Button) view.findViewById(R.id.btn_nc_logout);
    logoutButton.setOnClickListener(mOnLogoutClickListener);
    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The flag is only set by the logout click, so pausing for any other reason leaves the back
    // stack alone. After logout, two pops are queued, one for each back stack entry.
    if (mWantToKillMyself) {
      // pop this fragment and the account fragment below it
      getActivity().getSupportFragmentManager().popBackStack();
      getActivity().getSupportFragmentManager().popBackStack();
    }
  }
}
