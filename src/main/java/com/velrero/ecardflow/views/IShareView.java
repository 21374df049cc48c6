package com.velrero.ecardflow.views;

/**
 * This interface define the methods available to IShareView
 *
 */
public interface IShareView extends IPageView{

}
