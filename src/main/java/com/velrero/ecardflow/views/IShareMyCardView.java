package com.velrero.ecardflow.views;

/**
 * This interface define the methods available to ShareMyCardView
 * 
 */
public interface IShareMyCardView extends IPageView{

}
