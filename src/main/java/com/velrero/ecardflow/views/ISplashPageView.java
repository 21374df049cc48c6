package com.velrero.ecardflow.views;

/**
 * This interface define the methods available to SplashPageView
 * 
 */
public interface ISplashPageView extends IPageView {

}
