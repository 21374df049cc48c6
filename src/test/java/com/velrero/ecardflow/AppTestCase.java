package com.velrero.ecardflow;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.soltevex.command.CommandManager;
import com.soltevex.push.PushManager;
import com.velrero.ecardflow.cloud.LocalStorageHelper;
import com.velrero.ecardflow.system.TemplateCache;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.After;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the tests that run the app against the Parse server of stubs/parse-server. Robolectric
 * starts a new Application for each test in the same class loader: the process-wide singletons of
 * the previous one are let go after each test, as a new process would have none.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String PASSWORD = "secret";

    @After
    public void endProcess() throws Exception {
        // AsyncTask runs one task at a time for the whole process: this test's background work
        // (the 4 s wait before each received-card notice) ends before the next test's starts.
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(60, TimeUnit.SECONDS);
        for (String plugins : new String[]{"com.parse.ParsePlugins", "com.parse.ParseCorePlugins"}) {
            Class<?> type = Class.forName(plugins);
            Method reset = type.getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(plugins.endsWith("CorePlugins") ? invoke(type, "getInstance") : null);
        }
        for (Class<?> type : new Class<?>[]{CommandManager.class, TemplateCache.class, LocalStorageHelper.class,
                InitializerManager.class, PushManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The support library's local broadcasts would still reach the activities of earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    private static Object invoke(Class<?> type, String method) throws Exception {
        Method getter = type.getDeclaredMethod(method);
        getter.setAccessible(true);
        return getter.invoke(null);
    }

    /** Signs up a new user with this name on the Parse server, as the app does; the user stays signed in. */
    protected static ParseUser signUp(String name) throws ParseException {
        String email = name.toLowerCase().replace(' ', '.') + "." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        user.put("name", name);
        user.signUp();
        return user;
    }

    /** Starts the app and waits for the page of the given type in the main container. */
    protected static ECardFlow start(Class<? extends Fragment> pageType) {
        ECardFlow activity = Robolectric.buildActivity(ECardFlow.class).setup().get();
        Host.waitFor(() -> pageType.isInstance(page(activity)));
        return activity;
    }

    /** The page shown in the activity's main container. */
    protected static Fragment page(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.application_content);
    }

    /** How many times the app logged this exact message. */
    protected static long logged(String message) {
        return ShadowLog.getLogs().stream().filter(item -> message.equals(item.msg)).count();
    }
}
