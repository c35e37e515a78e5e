/*
 * Holds logout behaviour shared by the account fragments: onAttach casts the host to
 * ActionBarController, and the logout listener asks it to request authentication and then sets
 * mWantToKillMyself, which subclasses check in onPause to pop themselves.
 */
package com.obsatro.mydrive.tomtomservices.gui.loginassociation.login;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obsatro.mydrive.commons.ActionBarController;

import nl.nspyre.commons.logging.Logger;

/**
 * Base class for fragments that let the user log out.
 */
public class LogoutFragmentBase extends Fragment {

  protected ActionBarController mActionBarController;
  protected boolean mWantToKillMyself = false;

  protected final View.OnClickListener mOnLogoutClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Logger.d("calling ActionBarController.requestAuthentication()");
      mActionBarController.requestAuthentication();
      mWantToKillMyself = true;
    }
  };

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      mActionBarController = (ActionBarController) context;
    } catch (final ClassCastException e) {
      // Rethrows with a message naming the host, so attaching to the wrong activity fails fast.
      throw new ClassCastException(context + " must implement ActionBarController");
    }
  }

}
