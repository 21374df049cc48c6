/*
 * Maps each home-screen action to a factory method on the IHomeView given at construction and
 * returns the page that method builds. The view decides what each page is, and the presenter keeps
 * no state beyond that view reference.
 */
package com.velrero.ecardflow.presenter;

import com.velrero.ecardflow.views.IHomeView;
import com.velrero.ecardflow.views.IPageView;

public class HomePresenter {

    private IHomeView homeView;

    public HomePresenter(IHomeView homeView) {
        this.homeView = homeView;
    }

    public IPageView getFirstPage() {
        return this.homeView.createInitPage();
    }

    public IPageView onCreateNewCard() {
        return this.homeView.createNewCardPage();
    }

    public IPageView onMyCard() {
        return this.homeView.createMyCardPage();
    }

    public IPageView onReceivedCard() {
        return this.homeView.createReceivedCardPage();
    }

    public IPageView onDiscount() {
        return this.homeView.createDiscountPage();
    }

    public IPageView onConfiguration() {
        return this.homeView.createConfigPage();
    }

    public IPageView onLogOut() {
        return this.homeView.createNewCardPage();
    }
}
