/*
 * A page view that can also create the page used for making a new card.
 */
package com.velrero.ecardflow.views;

public interface IFirstTimePageView extends IPageView {
    
    IPageView createNewCard();

}
