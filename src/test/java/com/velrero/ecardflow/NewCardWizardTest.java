/*
 * Walks the new-card wizard end to end: step one's checks on name and e-mail, a step-two gallery
 * pick and crop answered by the test, step three's template carousel and the step-four save. It
 * then reads the saved row and the drawn PNG from the app's files. Two more tests cover a carousel
 * holding a single template and the finished-card page shown again after activity recreation. The
 * user and activity come from the inherited signUp and start helpers.
 */
package com.velrero.ecardflow;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.velrero.ecardflow.cloud.Schema;
import com.velrero.ecardflow.dto.Template;
import com.velrero.ecardflow.system.TemplateCache;
import com.velrero.ecardflow.views.impl.FirstTimeFragment;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.NewCardAvailableFragment;
import com.velrero.ecardflow.views.impl.NewCardStepFourFragment;
import com.velrero.ecardflow.views.impl.NewCardStepOneFragment;
import com.velrero.ecardflow.views.impl.NewCardStepThreeFragment;
import com.velrero.ecardflow.views.impl.NewCardStepTwoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static com.velrero.ecardflow.HomeScreens.inner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewCardWizardTest extends CardsTestCase {

    @Test
    public void aNewCardIsBuiltInFourStepsSavedAndDrawnWithItsTemplate() throws Exception {
        ParseUser user = signUp("Ana Wizard");
        ECardFlow activity = start(HomeFragment.class);
        Host.waitFor(() -> inner(activity) instanceof FirstTimeFragment);
        tap(activity, R.id.create_new_card);
        Host.waitFor(() -> inner(activity) instanceof NewCardStepOneFragment);

        // Step 1: the name, then the e-mail, are checked before the card is built.
        type(activity, R.id.create_new_card_email, "ana@example.com");
        tap(activity, R.id.create_new_card_next);
        // With only an e-mail typed, the name check fails first.
        Host.waitFor(() -> "Debes ingresar un nombre".equals(ShadowToast.getTextOfLatestToast()));
        type(activity, R.id.create_new_card_name, "Ana Wizard");
        // ana@example, with no domain suffix, is refused, and the wizard stays on step one.
        type(activity, R.id.create_new_card_email, "ana@example");
        tap(activity, R.id.create_new_card_next);
        Host.waitFor(() -> "Debes ingresar un e-mail válido".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(inner(activity) instanceof NewCardStepOneFragment);
        type(activity, R.id.create_new_card_email, "ana@example.com");
        type(activity, R.id.create_new_card_phone, "+34 600 000 000");
        tap(activity, R.id.create_new_card_next);
        Host.waitFor(() -> inner(activity) instanceof NewCardStepTwoFragment);

        // Step 2: the host answers the gallery with an image file and the crop with PNG bytes.
        ShadowActivity host = shadowOf(activity);
        byte[] picture = Cards.png(Color.RED, 64, 64);
        tap(activity, R.id.person_image);
        Intent gallery = host.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery answer carries a file Uri of a temporary PNG, after which the app starts a
        // crop.
        host.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(picture))));
        Intent crop = host.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop answers with PNG bytes under the data extra, the same bytes later expected in
        // the row's picture blob.
        host.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        ImageView person = inner(activity).getView().findViewById(R.id.person_image);
        // The cropped picture is already shown on step two.
        assertTrue(person.getDrawable() instanceof BitmapDrawable);
        tap(activity, R.id.create_new_card_next);
        Host.waitFor(() -> inner(activity) instanceof NewCardStepThreeFragment);

        // Step 3: the carousel goes through the three downloaded templates; Blue is picked.
        TextView template = inner(activity).getView().findViewById(R.id.card_template_name);
        // The carousel opens on Gray.
        assertEquals("Gray", template.getText().toString());
        // Lets the carousel's delayed setup run before the arrows are used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(activity, R.id.button_move_to_right);
        Host.waitFor(() -> "Blue".contentEquals(template.getText()));
        tap(activity, R.id.button_move_to_right);
        Host.waitFor(() -> "Green".contentEquals(template.getText()));
        tap(activity, R.id.button_move_to_left);
        // Right twice and then left once ends on Blue.
        Host.waitFor(() -> "Blue".contentEquals(template.getText()));
        tap(activity, R.id.create_new_card_next);
        Host.waitFor(() -> inner(activity) instanceof NewCardStepFourFragment);

        // Step 4: the card is saved, drawn and shown.
        tap(activity, R.id.create_new_card_next);
        Host.waitFor(() -> inner(activity) instanceof NewCardAvailableFragment);
        TextView name = inner(activity).getView().findViewById(R.id.person_name);
        assertEquals("Ana Wizard", name.getText().toString());
        // The new-card page draws the card's background.
        assertNotNull(((ImageView) inner(activity).getView().findViewById(R.id.card_background)).getDrawable());

        int id;
        try (Cursor row = activity.getContentResolver().query(Schema.Card.CONTENT_URI, null,
                "phoneOwner=?", new String[]{user.getObjectId()}, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            id = row.getInt(row.getColumnIndex("_id"));
            assertEquals("blue_template_01.svg", row.getString(row.getColumnIndex("template")));
            assertEquals("ana@example.com", row.getString(row.getColumnIndex("email")));
            assertEquals(user.getObjectId(), row.getString(row.getColumnIndex("cardOwner")));
            // A card not yet uploaded keeps NOT_SYNC as its objectId.
            assertEquals("NOT_SYNC", row.getString(row.getColumnIndex("objectId")));
            assertTrue(Arrays.equals(picture, row.getBlob(row.getColumnIndex("picture"))));
        }
        // The file name joins the row id and the name with spaces turned into underscores: id 1
        // and Ana Wizard give ecardflow_1_Ana_Wizard.png.
        File image = new File(activity.getFilesDir(), "ecardflow_" + id + "_Ana_Wizard.png");
        // A non-empty small_ copy is taken as the sign that drawing is finished, so the full image
        // is decoded only after it appears.
        Host.waitFor(() -> new File(activity.getFilesDir(), "small_" + image.getName()).length() > 0);
        Bitmap card = BitmapFactory.decodeFile(image.getPath());
        // The card is drawn at 350 by 200 pixels.
        assertEquals(350, card.getWidth());
        assertEquals(200, card.getHeight());
        // The whole template is scaled onto the card: its background and its top-right circle.
        assertEquals(Color.parseColor("#1546A0"), card.getPixel(2, 2));
        assertEquals(Color.parseColor("#0B2A66"), card.getPixel(340, 10));
    }

    @Test
    public void withASingleTemplateDownloadedStepThreeShowsIt() throws Exception {
        signUp("Uno Solo");
        ECardFlow activity = start(HomeFragment.class);
        TemplateCache cache = TemplateCache.getInstance(activity);
        // Takes the first template before the cache is emptied, so it can be put back.
        Template only = cache.getTemplate(0);
        cache.clear();
        // Leaves exactly one template for step three to show.
        cache.add(only);
        HomeScreens.tap(HomeScreens.toStepTwo(activity, "Uno Solo").getView().findViewById(R.id.create_new_card_next));
        TextView template = HomeScreens.waitForInner(activity, NewCardStepThreeFragment.class).getView().findViewById(R.id.card_template_name);
        assertEquals(only.getName(), template.getText().toString());
    }

    @Test
    public void theNewCardPageShowsItsCardAgainInARecreatedActivity() throws Exception {
        signUp("Rita Rota");
        ActivityController<ECardFlow> controller = Robolectric.buildActivity(ECardFlow.class).setup();
        HomeScreens.tap(HomeScreens.toStepFour(controller.get(), "Rita Rota").getView().findViewById(R.id.create_new_card_next));
        HomeScreens.waitForInner(controller.get(), NewCardAvailableFragment.class);
        // recreate destroys and rebuilds the activity, so the page and its view are found again on
        // the new activity.
        controller.recreate();
        TextView name = HomeScreens.waitForInner(controller.get(), NewCardAvailableFragment.class).getView().findViewById(R.id.person_name);
        // The rebuilt page still names the card made before recreation.
        assertEquals("Rita Rota", name.getText().toString());
    }

    private static File file(byte[] content) throws Exception {
        // Writes the bytes to a new temporary .png file that the gallery answer points to.
        File file = File.createTempFile("gallery", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }
}
