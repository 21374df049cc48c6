package com.velrero.ecardflow.views;

//FIXME review arch
public interface ISocialNetworkShare extends IPageView {

	/**
	 * Do the request authorization
	 */
	void authorize();
	
	/**
	 * Finish the progress
	 */
	void finish();

	/**
	 * Start loading
	 */
	void loading();
}
