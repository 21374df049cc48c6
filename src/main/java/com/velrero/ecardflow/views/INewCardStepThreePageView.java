package com.velrero.ecardflow.views;

public interface INewCardStepThreePageView extends IPageView{

	 /**
	  * Builds the next page, which is then passed to moveToNextStep.
	  */
	 IPageView createNextStep();
	    
	 /**
      * Move to the next step
      * @param newCard the page of the next step
      */
    void moveToNextStep(IPageView newCard);
}
