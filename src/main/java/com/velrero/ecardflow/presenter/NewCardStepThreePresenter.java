/*
 * Asks its INewCardStepThreePageView to build the next step's page and tells the view to move to
 * it only when a page is returned. A null page leaves the user on step three.
 */
package com.velrero.ecardflow.presenter;

import com.velrero.ecardflow.views.INewCardStepThreePageView;
import com.velrero.ecardflow.views.IPageView;

public class NewCardStepThreePresenter {

    private INewCardStepThreePageView newCardStepThreePageView;

    public NewCardStepThreePresenter(INewCardStepThreePageView newCardStepThreePageView) {
        this.newCardStepThreePageView = newCardStepThreePageView;
    }

    public void onContinue() {
        IPageView nextStepView = this.newCardStepThreePageView.createNextStep();

        if (nextStepView !=null) {
            this.newCardStepThreePageView.moveToNextStep(nextStepView);
        }
    }
}
