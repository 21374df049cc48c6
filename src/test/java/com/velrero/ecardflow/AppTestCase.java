package com.velrero.ecardflow;

import android.app.Activity;
import android.app.Fragment;

import com.soltevex.command.CommandManager;
import com.velrero.ecardflow.cloud.LocalStorageHelper;
import com.velrero.ecardflow.system.TemplateCache;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base of the tests that run the app against the Parse server of stubs/parse-server. Robolectric
 * starts a new Application for each test in the same class loader: the process-wide singletons of
 * the previous one are let go after each test, as a new process would have none.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void endProcess() throws Exception {
        for (String plugins : new String[]{"com.parse.ParsePlugins", "com.parse.ParseCorePlugins"}) {
            Class<?> type = Class.forName(plugins);
            Method reset = type.getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(plugins.endsWith("CorePlugins") ? invoke(type, "getInstance") : null);
        }
        for (Class<?> type : new Class<?>[]{CommandManager.class, TemplateCache.class, LocalStorageHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static Object invoke(Class<?> type, String method) throws Exception {
        Method getter = type.getDeclaredMethod(method);
        getter.setAccessible(true);
        return getter.invoke(null);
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
