package com.velrero.ecardflow.views;

import android.content.Context;

/**
 * This interface define the methods available to ChangePasswordView
 *
 */
public interface IChangePasswordView {

    /**
     * Email typed by the user; the notify methods report the outcome to the view.
     */
    String getEmail();
    
    void notifyOnEmailValidation();
    
    void notifyOnSuccess();
    
    void notifyOnFailure();
    
    Context getContext();
}
