package com.velrero.ecardflow.views;

/**
 * This interface define the methods available to HomeView
 */
public interface IHomeView {

    /**
     * Each method returns the page for one home section as an IPageView.
     */
    IPageView createReceivedCardPage();

    IPageView createNewCardPage();

    IPageView createInitPage();

    IPageView createConfigPage();

    IPageView createMyCardPage();

    IPageView createDiscountPage();

}
