/*
 * Asks its INewCardStepFourPageView to build the next step's page and tells the view to move to it
 * only when a page is returned. A null page leaves the user on step four.
 */
package com.velrero.ecardflow.presenter;

import com.velrero.ecardflow.views.INewCardStepFourPageView;
import com.velrero.ecardflow.views.IPageView;

public class NewCardStepFourPresenter {

    private INewCardStepFourPageView newCardStepFourPageView;

    public NewCardStepFourPresenter(INewCardStepFourPageView newCardStepFourPageView) {
        this.newCardStepFourPageView = newCardStepFourPageView;
    }

    public void onContinue() {
        IPageView nextStepView = this.newCardStepFourPageView.createNextStep();

        if (nextStepView != null) {
            this.newCardStepFourPageView.moveToNextStep(nextStepView);
        }
    }
}
