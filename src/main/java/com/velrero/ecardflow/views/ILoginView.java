package com.velrero.ecardflow.views;

import android.content.Context;

/**
 * This interface define the methods available to LoginView
 *
 */
public interface ILoginView {

    /**
     * Raw input fields; the notify methods report the login result to the view.
     */
    String getUsername();

    String getPassword();
    
    void notifyBadCredentials();
    
    void notifyGoodCredentials();
    
    void notifyNewUser();
    
    public Context getContext();
}
