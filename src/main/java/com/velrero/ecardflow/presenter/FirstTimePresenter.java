/*
 * Forwards the new-card action to its IFirstTimePageView and returns whatever page the view's
 * createNewCard builds.
 */
package com.velrero.ecardflow.presenter;

import com.velrero.ecardflow.views.IFirstTimePageView;
import com.velrero.ecardflow.views.IPageView;

public class FirstTimePresenter {

    private IFirstTimePageView firstTimePageView;

    public FirstTimePresenter(IFirstTimePageView firstTimePageView) {
        this.firstTimePageView = firstTimePageView;
    }

    public IPageView onNewCard() {
        return this.firstTimePageView.createNewCard();
    }
}
