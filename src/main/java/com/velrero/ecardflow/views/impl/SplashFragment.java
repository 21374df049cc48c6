/*
 * Splash page that inflates the splash layout, hides the action bar's custom view once started,
 * and answers back presses with true.
 */
package com.velrero.ecardflow.views.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrero.ecardflow.R;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IMainView;
import com.velrero.ecardflow.views.ISplashPageView;

public class SplashFragment extends AbstractPage implements ISplashPageView, IMainView {


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
    	super.onCreateView(inflater, container, savedInstanceState);		       			
        return inflater.inflate(R.layout.v2_splash, container, false);
    }

    @Override
	public void onStart() {
    	super.onStart();	    	
    	// Turns off the custom action-bar view; nothing in this class turns it back on.
    	this.getActivity().getActionBar().setDisplayShowCustomEnabled(false);
        
	}
    
    /**
     * Returns true whatever state the page is in.
     */
    public boolean onBackPressed() {
		return true;
	}
	
		
	@Override
	public String getPageName() {
		return SplashFragment.class.getName();
	}
	
}
