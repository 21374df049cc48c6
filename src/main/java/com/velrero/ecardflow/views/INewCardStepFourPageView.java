package com.velrero.ecardflow.views;

/**
 * This interface define the methods available to NewCardStepFourView
 *
 */
public interface INewCardStepFourPageView extends IPageView{

    /**
     * Values entered on this step; createNextStep builds the page given to moveToNextStep.
     */
    String getFacebook();

    String getTwitter();

    IPageView createNextStep();

    /**
     * Move to the next step
     * @param newCard the page of the next step
     */
    void moveToNextStep(IPageView newCard);
}
