/*
 * Base for tests of the card pages, which run inside Home's drawer container with native graphics,
 * so card images really get drawn. tap and type act on views of the page in that container.
 * startWithCard brings a fresh user to Home's first-use page before saving the card, so the card
 * belongs to that signed-in user.
 */
package com.velrero.ecardflow;

import android.app.Activity;
import android.widget.EditText;

import com.parse.ParseUser;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.views.impl.FirstTimeFragment;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.MyCardsFragment;

import org.robolectric.annotation.GraphicsMode;

import static com.velrero.ecardflow.HomeScreens.inner;
import static com.velrero.ecardflow.HomeScreens.openFromDrawer;
import static com.velrero.ecardflow.HomeScreens.waitForInner;

/**
 * Base of the card screens' tests: pages live in Home's drawer container, and the card images are
 * drawn for real.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CardsTestCase extends AppTestCase {

    /**
     * Looks the view up in the current inner page, so the wanted page must already be shown.
     */
    protected static void tap(Activity activity, int id) {
        inner(activity).getView().findViewById(id).performClick();
    }

    protected static void type(Activity activity, int field, String text) {
        ((EditText) inner(activity).getView().findViewById(field)).setText(text);
    }

    /**
     * Signs up a user, starts the app on Home and saves one card of that user as the wizard's last
     * step does; waits until its image is drawn.
     */
    protected static ECardFlow startWithCard(Card card) throws Exception {
        // The user is named after the card, and signing up leaves that user signed in for the app.
        ParseUser user = signUp(card.getName());
        ECardFlow activity = start(HomeFragment.class);
        // A newly signed-up user with no cards gets the first-use page, which shows that Home has
        // settled before the card is saved.
        Host.waitFor(() -> inner(activity) instanceof FirstTimeFragment);
        // Ties the card to the server user's objectId before saving it.
        card.setOwner(user.getObjectId());
        saveAndWaitForImage(card);
        return activity;
    }

    /** Opens My cards from Home's drawer menu. */
    protected static void openMyCards(ECardFlow activity) {
        // The drawer entry item_02 opens My cards.
        openFromDrawer(activity, R.id.item_02);
        waitForInner(activity, MyCardsFragment.class);
    }
}
