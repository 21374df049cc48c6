/*
 * Robolectric tests of the command manager's queueing, offline handling, refusal of duplicates and
 * stopping, each run against a fresh manager. Commands record their runs and callbacks as strings
 * in a shared log. Tests switch between offline and online by changing the shadow
 * ConnectivityManager's active network. Results arrive from other threads, so the tests wait on
 * log contents, not on call order.
 */
package com.soltevex.command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.velrero.ecardflow.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandManagerTest {

    /**
     * Copy-on-write lets command threads append while the test thread reads and compares the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private Context context;
    private CommandManager manager;

    /** Records its runs and its callbacks in the test's log; "fail" as argument throws. */
    private class Recording extends NetCommand<String, String> {
        Recording(String name, boolean persistable) {
            // name is not declared here, so it comes from the superclass; the callbacks read it
            // through Recording.this.
            this.name = name;
            setPersistable(persistable);
            setCommandCallback(new CommandCallback<String>() {
                public void onSuccess(String result) { log.add("success " + result); }
                public void onFailure() { log.add("failure " + Recording.this.name); }
                public void onCancel() { log.add("cancel " + Recording.this.name); }
            });
        }

        @Override
        public String execute(String arg) {
            log.add("run " + name);
            if ("fail".equals(arg))
                throw new IllegalStateException("failed");
            return name;
        }
    }

    /** Waits for its release before it runs; a cancel interrupts the wait. */
    private class Blocking extends Recording {
        final CountDownLatch release = new CountDownLatch(1);

        Blocking(String name, boolean persistable) {
            super(name, persistable);
        }

        @Override
        public String execute(String arg) {
            try {
                release.await();
            } catch (InterruptedException e) {
                // A cancel's interrupt ends up as this exception, so a stopped Blocking never
                // reaches super.execute and never logs "run".
                throw new IllegalStateException(e);
            }
            return super.execute(arg);
        }
    }

    @Before
    public void newManager() throws Exception {
        Field instance = CommandManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the singleton so each test gets a manager with no queue or running commands left
        // over from an earlier test.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        manager = CommandManager.getInstance(context);
    }


    @Test
    public void runsInTheBackgroundAndCallsBack() {
        manager.run((Command<String, String>) new Recording("a", false), "ok");
        manager.run((Command<String, String>) new Recording("b", false), "fail");
        // Four lines mean one run and one callback per command. Only membership is checked, since
        // the two may run in either order.
        Host.waitFor(() -> log.size() == 4);
        assertEquals(true, log.contains("success a"));
        assertEquals(true, log.contains("failure b"));
    }

    @Test
    public void offlineQueuesPersistableCommandsDropsOthersAndTellsTheApp() {
        List<String> events = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent.getAction());
            }
        }, new IntentFilter("EVENT_OFF_LINE"));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();

        // A null active network makes the manager see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        manager.run(new Recording("queued", true), "ok");
        manager.run(new Recording("dropped", false), "ok");
        // There is one offline broadcast per refused run, and the empty log shows that neither
        // command ran or called back.
        Host.waitFor(() -> events.size() == 2);
        assertEquals(List.of(), log);

        shadowOf(cm).setActiveNetworkInfo(online);
        manager.run(new Recording("next", false), "ok");
        Host.waitFor(() -> log.size() == 4);
        // Once online, the queued persistable command runs before the new one, and the dropped one
        // never runs.
        assertEquals(List.of("run queued", "run next"), log.stream().filter(line -> line.startsWith("run")).toList());
        assertEquals(true, log.containsAll(List.of("success queued", "success next")));
    }

    @Test
    public void aSecondRunWithTheSameKeyIsRefused() throws Exception {
        Blocking blocking = new Blocking("same", false);
        manager.run((Command<String, String>) blocking, "ok");
        // The same instance is run again while its first run still blocks, and the second run must
        // be refused.
        manager.run((Command<String, String>) blocking, "ok");
        blocking.release.countDown();
        Host.waitFor(() -> log.contains("success same"));
        // The pause and the main-looper idle give a late second run or callback time to appear
        // before the exact check.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("run same", "success same"), log);
    }

    @Test
    public void aRunningCommandIsFoundAndStoppedByItsClass() {
        Blocking blocking = new Blocking("stopped", false);
        manager.run((Command<String, String>) blocking, "ok");
        assertEquals(true, manager.isRunning(Blocking.class));
        // stop must take effect at once, since isRunning is checked right afterwards without
        // waiting.
        manager.stop(Blocking.class);
        assertEquals(false, manager.isRunning(Blocking.class));
        // The latch is released after the stop; the exact list below then shows that the stopped
        // command logged no run, cancel or failure.
        blocking.release.countDown();
        manager.run((Command<String, String>) new Recording("next", false), "ok");
        Host.waitFor(() -> log.contains("success next"));
        assertEquals(List.of("run next", "success next"), log);
    }

    @Test
    public void aCommandQueuedTwiceOrStoppedFromTheQueueStillLetsTheWaitingCommandRun() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        manager.run(new Recording("twice", true), "ok");
        // Two separate instances with the same name are queued; the run after going online must
        // still succeed.
        manager.run(new Recording("twice", true), "ok");
        shadowOf(cm).setActiveNetworkInfo(online);
        manager.run(new Recording("after twice", false), "ok");
        Host.waitFor(() -> log.contains("success after twice"));

        shadowOf(cm).setActiveNetworkInfo(null);
        manager.run(new Blocking("stopped", true), "ok");
        shadowOf(cm).setActiveNetworkInfo(online);
        manager.run(new Recording("waiting", false), "ok");
        // The queued Blocking's latch is never released, so only stopAll can free whatever waits
        // behind it.
        manager.stopAll();
        shadowOf(cm).setActiveNetworkInfo(null);
        manager.run(new Recording("queued", true), "ok");
        shadowOf(cm).setActiveNetworkInfo(online);
        manager.run(new Recording("after stop", false), "ok");
        // Success here shows that a newly queued command and a new run both go through after
        // stopAll.
        Host.waitFor(() -> log.contains("success after stop"));
    }
}
