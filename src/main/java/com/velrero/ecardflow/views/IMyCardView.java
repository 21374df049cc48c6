package com.velrero.ecardflow.views;

/**
 * This interface define the methods available to MyCardView
 * 
 */
public interface IMyCardView extends IPageView {

}
