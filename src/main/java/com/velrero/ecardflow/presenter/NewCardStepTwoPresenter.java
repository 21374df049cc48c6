/*
 * Decides where the second new-card step leads. A card that has an id other than -1, and whose
 * template the TemplateCache does not index, is saved directly as a corporate card. Any other card
 * moves on to the next step page, if the view builds one.
 */
package com.velrero.ecardflow.presenter;

import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.system.TemplateCache;
import com.velrero.ecardflow.views.INewCardStepTwoPageView;
import com.velrero.ecardflow.views.IPageView;

public class NewCardStepTwoPresenter {
    private INewCardStepTwoPageView newCardStepTwoPageView;
    private TemplateCache templateCache = null;

    public NewCardStepTwoPresenter(INewCardStepTwoPageView newCardStepTwoPageView) {
        this.newCardStepTwoPageView = newCardStepTwoPageView;
        templateCache = TemplateCache.getInstance(Application.getInstance());
    }

    public void onContinue() {

        if (isCorporationCard()) {
            newCardStepTwoPageView.saveCorporateCard();
        } else {
            IPageView nextStepView = this.newCardStepTwoPageView.createNextStepPage();

            if (nextStepView != null) {
                this.newCardStepTwoPageView.moveToNextStep(nextStepView);
            }
        }
    }

    private boolean isCorporationCard() {
        boolean result;

        Card card = newCardStepTwoPageView.getCard();

        // For example, a card with id 5 and a template the cache indexes as -1 is corporate. A
        // card whose id is -1 is never corporate, whatever its template. The view's card must be
        // non-null here.
        if ((card.getId() != -1) && (templateCache.getTemplateIndex(card.getTemplate()) == -1))
            result = true;
        else
            result = false;

        return result;
    }

}
