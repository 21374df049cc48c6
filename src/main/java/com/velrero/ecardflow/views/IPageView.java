package com.velrero.ecardflow.views;

/**
 * This interface define the core methods available to all pages
 * 
 */
public interface IPageView {

	/**
	 * Get the page name as a token to identify
	 * @return
	 */
	String getPageName();
}
