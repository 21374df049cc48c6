package com.velrero.ecardflow.views;

/**
 * This interface define the methods available to MyCoupons
 *
 */
public interface IMyCouponsView extends IPageView {

}
