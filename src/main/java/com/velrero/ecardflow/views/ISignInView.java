/*
 * Sign-up view contract: callers read the entered name, email, both passwords and the policy
 * choice, then call a notify method for each failed check, or notifyOnSuccess with a user string.
 */
package com.velrero.ecardflow.views;

import android.content.Context;

/**
 * This interface define the methods available to SignInView
 *
 */
public interface ISignInView {

    String getName();

    String getEmail();

    String getPassword();

    String getPasswordConfirmation();

    /**
     * Returns a Boolean object, so the value can be null as well as true or false.
     */
    Boolean policeAccepted();
    
    void notifyOnPasswordConfirmValidation();
    
    void notifyOnEmailValidation();
    
    void notifyOnPasswordValidation();
    
    void notifyOnNameValidation();
    
    void notifyOnPoliceValidation();
    
    void notifyOnFailure();
    
    void notifyOnSuccess(String user);
    
    Context getContext();
}
