package com.velrero.ecardflow.views;

import com.velrero.ecardflow.dto.Card;

/**
 * This interface define the methods available to NewCardStepTwoView
 *         
 */
public interface INewCardStepTwoPageView extends IPageView{

    /**
     * Unlike step one, this takes no card; the card is read through getCard instead.
     */
    IPageView createNextStepPage();
    
    /**
     * Save the Corporate card with all its properties
     */
    void saveCorporateCard();

    /**
     * Move to the next step
     * @param card the page of the next step
     */
    void moveToNextStep(IPageView card);
    
    /**
     * Get the new card configuration
     * @return
     */
    Card getCard();
}
