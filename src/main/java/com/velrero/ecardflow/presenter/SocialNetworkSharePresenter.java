/*
 * Holds the ISocialNetworkShare view given to it; its two publish methods take a message and an
 * image path and have empty bodies.
 */
package com.velrero.ecardflow.presenter;

import com.velrero.ecardflow.views.ISocialNetworkShare;

public class SocialNetworkSharePresenter {

    private ISocialNetworkShare view;

    public SocialNetworkSharePresenter(ISocialNetworkShare view) {
        this.view = view;
    }

    public void publishTwitt(String message, String imagePath) {

    }

    public void publishTimeLine(String message, String imagePath) {

    }
}
