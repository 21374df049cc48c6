package com.velrero.ecardflow.views;

/**
 * Represent the main view of the application
 *
 */
public interface IMainView {

	/**
	 * Unlike Activity.onBackPressed, this returns a boolean to its caller.
	 */
	boolean onBackPressed();
}
