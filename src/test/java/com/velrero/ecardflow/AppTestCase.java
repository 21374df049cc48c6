/*
 * Holds what every app-level test shares: cleanup after each test, signing up users on the server,
 * saving a card and starting the activity. The cleanup in endProcess first waits until background
 * work has stopped, and only then clears Parse's plugin registries, the app's static singletons,
 * the support library's broadcast manager, WaterMarkHelper's flags and TwitterHelper's statics.
 * That order matters: work still running after a reset could rebuild a singleton for the wrong
 * Application. The static helpers block on Host.waitFor, so tests read as a straight sequence of
 * steps.
 */
package com.velrero.ecardflow;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.soltevex.command.CommandManager;
import com.soltevex.push.PushManager;
import com.velrero.ecardflow.cloud.LocalStorageHelper;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.helper.TwitterHelper;
import com.velrero.ecardflow.helper.WaterMarkHelper;
import com.velrero.ecardflow.system.TemplateCache;
import com.velrero.ecardflow.views.watermark.SwipeLeftToRightFragment;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.After;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the Parse server of stubs/parse-server. Robolectric
 * starts a new Application for each test in the same class loader: the process-wide singletons of
 * the previous one are let go after each test, as a new process would have none.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * One password for every user, so tests can log a user back in after signing up others.
     */
    protected static final String PASSWORD = "secret";

    @After
    public void endProcess() throws Exception {
        // AsyncTask runs one task at a time for the whole process: this test's background work
        // (the 4 s wait before each received-card notice) ends before the next test's starts.
        CountDownLatch drained = new CountDownLatch(1);
        // The countdown is queued behind every task already submitted, so it runs only after them;
        // await's result is ignored, so after 60 s the cleanup goes on anyway.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(60, TimeUnit.SECONDS);
        // Then the rest of the background work the screens left behind (card images, reloads,
        // registrations) ends: the main looper and the AsyncTask pool stay idle for a while.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A one-element array, because the lambda below can only change captured state through an
        // effectively final reference.
        int[] quiet = {0};
        Host.waitFor(() -> {
            // Idle means no pool thread busy, nothing queued for the pool, and nothing pending on
            // the main looper.
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            // It takes ten idle checks in a row; a single busy check resets the count to 0, so a
            // task that pauses and then posts more work is not missed.
            return quiet[0] >= 10;
        });
        for (String plugins : new String[]{"com.parse.ParsePlugins", "com.parse.ParseCorePlugins"}) {
            Class<?> type = Class.forName(plugins);
            Method reset = type.getDeclaredMethod("reset");
            reset.setAccessible(true);
            // ParsePlugins' reset is static and called with a null target, while ParseCorePlugins'
            // reset runs on the object its getInstance returns.
            reset.invoke(plugins.endsWith("CorePlugins") ? invoke(type, "getInstance") : null);
        }
        for (Class<?> type : new Class<?>[]{CommandManager.class, TemplateCache.class, LocalStorageHelper.class,
                MigrationManager.class, InitializerManager.class, PushManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // Each class keeps its singleton in a static field named instance; nulling it leaves
            // the next test with none, as in a fresh process.
            instance.set(null, null);
        }
        // The support library's local broadcasts would still reach the activities of earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Without this, a hint shown in one test would stay hidden in the next and change what
        // page() finds.
        forgetShownHints();
        for (String name : new String[]{"instance", "OAUTH_TOKEN", "OAUTH_SECRET"}) {
            Field field = TwitterHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            // The token fields are cleared too, so a Twitter sign-in from one test does not carry
            // over.
            field.set(null, null);
        }
    }

    /** Lets go of WaterMarkHelper's once-per-process flags, as a new process would. */
    protected static void forgetShownHints() throws Exception {
        for (Field flag : WaterMarkHelper.class.getDeclaredFields()) {
            // Final fields are skipped because reflection cannot set them, and null is passed as
            // the target, so the flags are taken to be static.
            if (flag.getType() == boolean.class && !Modifier.isFinal(flag.getModifiers())) {
                flag.setAccessible(true);
                flag.set(null, false);
            }
        }
    }

    /**
     * Calls a no-argument static method by name, even a private one.
     */
    private static Object invoke(Class<?> type, String method) throws Exception {
        Method getter = type.getDeclaredMethod(method);
        getter.setAccessible(true);
        return getter.invoke(null);
    }

    /** Signs up a new user with this name on the Parse server, as the app does; the user stays signed in. */
    protected static ParseUser signUp(String name) throws ParseException {
        // The random part keeps repeated runs against the same server from clashing; for example
        // "Ana Full" gives "ana.full." plus 8 hex digits plus "@example.com".
        String email = name.toLowerCase().replace(' ', '.') + "." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        user.put("name", name);
        user.signUp();
        return user;
    }

    /**
     * Saves the card as the wizard's last step does and waits until its image is drawn, so a page
     * that shows it never finds the image file half written.
     */
    protected static void saveAndWaitForImage(Card card) {
        boolean[] drawn = {false};
        // The receiver is registered before the save, so an image broadcast sent quickly cannot be
        // missed.
        LocalBroadcastManager.getInstance(Application.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                drawn[0] = true;
            }
        }, new IntentFilter("EVENT_CARD_IMAGE_UPDATED"));
        // The save's completion callback is left empty; the drawn-image broadcast is what the wait
        // depends on.
        ModelHelper.saveNewCard(card, () -> { });
        Host.waitFor(() -> drawn[0]);
    }

    /** Starts the app and waits for the page of the given type in the main container. */
    protected static ECardFlow start(Class<? extends Fragment> pageType) {
        // setup() drives the activity through create, start and resume before the wait.
        ECardFlow activity = Robolectric.buildActivity(ECardFlow.class).setup().get();
        Host.waitFor(() -> pageType.isInstance(page(activity)));
        return activity;
    }

    /** The page shown in the activity's main container, under any first-use hint laid over it. */
    protected static Fragment page(Activity activity) {
        // When several fragments match, the last one in the manager's list wins; fragments from
        // the watermark package are hints and are ignored.
        Fragment page = null;
        for (Fragment each : activity.getFragmentManager().getFragments())
            if (each.getId() == R.id.application_content && each.getClass().getPackage() != WATERMARKS)
                page = each;
        return page;
    }

    /**
     * Packages are compared by identity, so any fragment class in SwipeLeftToRightFragment's
     * package counts as a hint.
     */
    private static final Package WATERMARKS = SwipeLeftToRightFragment.class.getPackage();

    /** How many times the app logged this exact message. */
    protected static long logged(String message) {
        // Only exact matches count, across every message logged since the test started.
        return ShadowLog.getLogs().stream().filter(item -> message.equals(item.msg)).count();
    }
}
