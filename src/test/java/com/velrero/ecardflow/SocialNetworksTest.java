package com.velrero.ecardflow;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.parse.ParseUser;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.NewCardAvailableFragment;
import com.velrero.ecardflow.views.impl.SocialNetworkShareFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import static com.velrero.ecardflow.HomeScreens.tap;
import static com.velrero.ecardflow.HomeScreens.toStepFour;
import static com.velrero.ecardflow.HomeScreens.waitForInner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialNetworksTest extends AppTestCase {

    /**
     * Gives each test its own directory for the Facebook photos and captions, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Eight characters of a random UUID, enough to make each text unique.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    @BeforeClass
    public static void startTwitter() throws Exception {
        TwitterStandIn.start();
    }

    @After
    public void forgetFacebookSettings() {
        // Clearing both properties keeps one test's Facebook settings from reaching the next.
        System.clearProperty("facebook.photos.dir");
        System.clearProperty("facebook.user.id");
    }

    /** Signs up, makes a card with the wizard and waits for the new-card page. */
    private static View newCardPage(ECardFlow app, String name) {
        // Tapping next on step four creates the card, which leads to the new-card page.
        tap(toStepFour(app, name).getView().findViewById(R.id.create_new_card_next));
        return waitForInner(app, NewCardAvailableFragment.class).getView();
    }

    /** Opens the share page from the new-card page, types the text and taps share. */
    private static void share(ECardFlow app, View newCard, int network, String text) {
        tap(newCard.findViewById(network));
        // The share page is used only once it is the current page and its view exists; before that
        // findViewById would have nothing to search.
        Host.waitFor(() -> page(app) instanceof SocialNetworkShareFragment && page(app).getView() != null);
        View sheet = page(app).getView();
        ((EditText) sheet.findViewById(R.id.text_to_share)).setText(text);
        tap(sheet.findViewById(R.id.share_button));
    }

    /** Plays the browser of the Twitter sign-in page the app opens, signing in with the screen name. */
    private static void signInOnTwitter(ECardFlow app, String screenName) throws Exception {
        // A one-element array lets the waitFor lambda hand back the intent it polled.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Host.waitFor(() -> (request[0] = shadowOf(app).getNextStartedActivityForResult()) != null);
        // Builds the app's TwitterWebviewActivity from the very intent the app started, as the
        // system would, and sets it up so the web view loads the sign-in page.
        TwitterWebviewActivity page = Robolectric.buildActivity(TwitterWebviewActivity.class, request[0].intent).setup().get();
        WebView browser = page.findViewById(R.id.oauth_webview);
        String callback = TwitterStandIn.signIn(shadowOf(browser).getLastLoadedUrl(), screenName);
        // true means the page's client took the callback address itself, and the page finishing
        // shows it has set its result.
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, callback));
        assertTrue(page.isFinishing());
        // Delivers the page's result code and data to the app, as onActivityResult would arrive
        // after the page closes.
        shadowOf(app).receiveResult(request[0].intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    private static void waitForToast(ECardFlow app, int message) {
        // Compares the text of the most recent toast only, so an older toast with the same message
        // also satisfies the wait.
        Host.waitFor(() -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void twitterSignsInTheFirstTimeAndPostsTheCardImageAndARefusedTweetShowsTheError() throws Exception {
        signUp("Tweeting User");
        ECardFlow app = start(HomeFragment.class);
        View newCard = newCardPage(app, "Tweeting User");

        // A sign-in the user backs out of sends nothing and ends the progress.
        share(app, newCard, R.id.twitter_button, "Cancelled " + tag);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Host.waitFor(() -> (request[0] = shadowOf(app).getNextStartedActivityForResult()) != null);
        // Answers the sign-in request with RESULT_CANCELED and no data, as when the user backs out
        // of the page.
        shadowOf(app).receiveResult(request[0].intent, Activity.RESULT_CANCELED, null);
        Host.waitFor(() -> app.findViewById(R.id.application_progress).getVisibility() == View.GONE);

        String message = "My new card " + tag;
        share(app, newCard, R.id.twitter_button, message);
        // The cancelled attempt left no account, so this share asks to sign in again.
        signInOnTwitter(app, "tweeter_" + tag);
        waitForToast(app, R.string.v2_share_tweet_msj);
        JsonObject status = TwitterStandIn.status(message);
        assertEquals("tweeter_" + tag, status.get("screen_name").getAsString());
        // ImageIO.read returns null for a file it cannot decode, so this checks that a real image
        // was posted.
        assertNotNull(ImageIO.read(new File(TwitterStandIn.PHOTOS, status.get("media").getAsString())));

        share(app, newCard, R.id.twitter_button, "Too long " + "x".repeat(140));
        waitForToast(app, R.string.v2_share_tweet_err);
        // No new sign-in page is started, so the account from the earlier sign-in is reused.
        assertNull(shadowOf(app).getNextStartedActivityForResult());

        // The answer to a tweet whose page was left meanwhile is still told.
        tap(newCard.findViewById(R.id.twitter_button));
        Host.waitFor(() -> page(app) instanceof SocialNetworkShareFragment && page(app).getView() != null);
        View sheet = page(app).getView();
        ((EditText) sheet.findViewById(R.id.text_to_share)).setText("Left " + tag);
        // The latch blocks AsyncTask's serial executor, so the share work queued behind it cannot
        // run until the page has been left.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Clicks share directly and then pops the share page at once, before the blocked work can
        // run.
        sheet.findViewById(R.id.share_button).performClick();
        app.getFragmentManager().popBackStackImmediate();
        // Lets the main looper run for a second while the executor is still held, so the page is
        // fully gone first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Releases the executor; the success toast must still appear for a share whose page no
        // longer exists.
        hold.countDown();
        waitForToast(app, R.string.v2_share_tweet_msj);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void facebookGetsTheCardImageWithItsCaptionAndARefusedPostShowsTheError() throws Exception {
        File photos = folder.newFolder();
        System.setProperty("facebook.photos.dir", photos.getPath());
        signUp("Posting User");
        ECardFlow app = start(HomeFragment.class);
        View newCard = newCardPage(app, "Posting User");

        share(app, newCard, R.id.facebook_button, "My new card " + tag);
        waitForToast(app, R.string.v2_share_post_in_wall_msj);
        // One caption .txt is expected; the photo it describes has the same name without the .txt
        // ending.
        File[] captions = photos.listFiles((dir, name) -> name.endsWith(".txt"));
        assertEquals(1, captions.length);
        // The caption is the typed text with the product site address appended.
        assertEquals("My new card " + tag + " http://www.product-site.example", Files.readString(captions[0].toPath()));
        assertNotNull(ImageIO.read(new File(photos, captions[0].getName().replace(".txt", ""))));

        // The path lies under a plain file, so no photos directory can be made there and the post
        // fails.
        System.setProperty("facebook.photos.dir", new File(folder.newFile(), "photos").getPath());
        share(app, newCard, R.id.facebook_button, "Refused " + tag);
        waitForToast(app, R.string.v2_share_post_in_wall_err);

        // A card image that cannot be read is not posted.
        tap(newCard.findViewById(R.id.facebook_button));
        Host.waitFor(() -> page(app) instanceof SocialNetworkShareFragment && page(app).getView() != null);
        // Deletes the card image the share page reads; assertTrue also proves the file existed
        // before.
        assertTrue(app.getFileStreamPath("ecardflow.tmp").delete());
        // Without clearing, the error toast from the refused post would satisfy the next wait at
        // once.
        ShadowToast.reset();
        tap(page(app).getView().findViewById(R.id.share_button));
        waitForToast(app, R.string.v2_share_post_in_wall_err);
    }

    @Test
    public void stepFourFillsTheCardsTwitterAndFacebookNamesFromTheSignedInAccounts() throws Exception {
        // The Facebook account id expected on the card comes from this property.
        System.setProperty("facebook.user.id", "fb." + tag);
        ParseUser user = signUp("Linked User");
        ECardFlow app = start(HomeFragment.class);
        View stepFour = toStepFour(app, "Linked User").getView();

        tap(stepFour.findViewById(R.id.twitter_button));
        signInOnTwitter(app, "linked_" + tag);
        // The button becomes enabled again once the Twitter sign-in has finished.
        Host.waitFor(() -> stepFour.findViewById(R.id.twitter_button).isEnabled());
        tap(stepFour.findViewById(R.id.facebook_button));
        Host.waitFor(() -> stepFour.findViewById(R.id.facebook_button).isEnabled());
        tap(stepFour.findViewById(R.id.create_new_card_next));
        waitForInner(app, NewCardAvailableFragment.class);

        // Reads back the user's first stored card to check that both account names were saved on
        // it.
        Card card = ModelHelper.getAll(user.getObjectId()).get(0);
        assertEquals("linked_" + tag, card.getTwitter());
        assertEquals("fb." + tag, card.getFacebook());
    }
}
