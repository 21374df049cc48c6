package com.velrero.ecardflow.views;

/**
 * This interface define the methods available to ReceivedCards
 *
 */
public interface IReceivedCardsView extends IPageView{

}
