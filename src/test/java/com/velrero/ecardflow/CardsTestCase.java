package com.velrero.ecardflow;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.aldato.widget.Drawer;

import com.parse.ParseUser;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.views.impl.FirstTimeFragment;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.MyCardsFragment;

import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the card screens' tests: pages live in Home's drawer container, and the card images are
 * drawn for real.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CardsTestCase extends AppTestCase {

    /** Runs the main looper, letting its clock go on, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        Host.waitFor(condition);
    }

    /** The page shown in Home's drawer container. */
    protected static Fragment step(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.drawer_container_fragment);
    }

    protected static void tap(Activity activity, int id) {
        step(activity).getView().findViewById(id).performClick();
    }

    protected static void type(Activity activity, int field, String text) {
        ((EditText) step(activity).getView().findViewById(field)).setText(text);
    }

    /** A square image of one colour, as PNG bytes. */
    protected static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Signs up a user, starts the app on Home and saves one card of that user as the wizard's last
     * step does; waits until its image is drawn.
     */
    protected static ECardFlow startWithCard(Card card) throws Exception {
        ParseUser user = signUp(card.getName());
        ECardFlow activity = start(HomeFragment.class);
        await(() -> step(activity) instanceof FirstTimeFragment);
        card.setOwner(user.getObjectId());
        boolean[] drawn = {false};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                drawn[0] = true;
            }
        }, new IntentFilter("EVENT_CARD_IMAGE_UPDATED"));
        ModelHelper.saveNewCard(card, () -> { });
        await(() -> drawn[0]);
        return activity;
    }

    /** Opens My cards from Home's drawer menu. */
    protected static void openMyCards(ECardFlow activity) {
        activity.getActionBar().getCustomView().findViewById(R.id.action_button_content).performClick();
        Drawer drawer = page(activity).getView().findViewById(R.id.main_drawer);
        await(drawer::isDrawerOpened);
        drawer.findViewById(R.id.item_02).performClick();
        await(() -> step(activity) instanceof MyCardsFragment);
    }
}
