/*
 * Hosts one main-view fragment at a time and swaps it in response to local broadcasts. The
 * presenter decides which view to show at launch, after the splash screen, after login and when a
 * notification intent arrives. showMainView replaces the fragment in the container and keeps the
 * view for back handling. The receiver is registered in onCreate and unregistered in onDestroy, so
 * events sent while paused still arrive.
 */
package com.velrero.ecardflow;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.presenter.ECardFlowPresenter;
import com.velrero.ecardflow.views.IMainView;

/**
 * The main activity: shows the main view the presenter picks in R.id.application_content and
 * answers the app's local events.
 */
public class ECardFlow extends Activity {

    private static final String TAG = ECardFlow.class.getName();
    /**
     * Epoch milliseconds of the latest onCreate; it is static, so it holds the value of the newest
     * activity instance.
     */
    public static long APP_UI_INIT_TIME;
    /**
     * Static, so it can be read without a reference to the activity.
     */
    private static boolean active = false;

    private final ECardFlowPresenter presenter = new ECardFlowPresenter();
    private IMainView mainView;

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Event ->" + intent.getAction());
            switch (intent.getAction()) {
                case "EVENT_SPLASH_SCREEN":
                    showMainView(presenter.getMainView());
                    break;
                case "EVENT_LOGIN_SUCCESS":
                    // The login extra is passed to the presenter to choose the view; it is null
                    // when the sender left it out.
                    showMainView(presenter.getMainView(intent.getStringExtra("EVENT_LOGIN_SUCCESS_EXTRA")));
                    break;
                case "EVENT_ACTIONBAR_PROGRESS":
                    // A value of 1 shows the progress indicator; any other value, including the
                    // default 0 for a missing extra, hides it.
                    findViewById(R.id.application_progress).setVisibility(
                            intent.getIntExtra("EVENT_ACTIONBAR_PROGRESS", 0) == 1 ? View.VISIBLE : View.GONE);
                    break;
                case "EVENT_OFF_LINE":
                    Toast.makeText(ECardFlow.this, R.string.v2_off_line, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * True from the activity's creation, or a new intent, until it is paused: Home puts its first
     * page in as it is created, before onResume.
     */
    public static boolean isActive() {
        return active;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before the layout is inflated.
        APP_UI_INIT_TIME = System.currentTimeMillis();
        setContentView(R.layout.v2_ecardflow);

        IntentFilter filter = new IntentFilter();
        filter.addAction("EVENT_SPLASH_SCREEN");
        filter.addAction("EVENT_LOGIN_SUCCESS");
        filter.addAction("EVENT_ACTIONBAR_PROGRESS");
        filter.addAction("EVENT_OFF_LINE");
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, filter);

        active = true;
        // After recreation the fragment manager restores the previous fragment, so a new one is
        // added only on a fresh start.
        if (savedInstanceState == null)
            showMainView(presenter.getMainView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        super.onDestroy();
    }

    private void showMainView(IMainView view) {
        mainView = view;
        // commitAllowingStateLoss lets events that arrive after the state was saved still swap the
        // view, but such a change is lost if the activity is later restored.
        getFragmentManager().beginTransaction()
                .replace(R.id.application_content, (Fragment) view)
                .commitAllowingStateLoss();
    }

    /**
     * Back goes to the main view in the container: it answers false when it used the key itself.
     */
    @Override
    public void onBackPressed() {
        Fragment page = getFragmentManager().findFragmentById(R.id.application_content);
        // Prefers the fragment actually in the container, which after a restore can differ from
        // the field; mainView is used when the container holds something else.
        IMainView view = page instanceof IMainView ? (IMainView) page : mainView;
        // When there is no view, or the view returns true, the activity's default back handling
        // runs.
        if (view == null || view.onBackPressed())
            super.onBackPressed();
    }

    /**
     * A notification opens the page its "init_page" extra names: Home reads it from this intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, which is where the new view finds the
        // extra.
        setIntent(intent);
        active = true;
        // An intent without the extra only replaces getIntent and keeps the current view.
        if (intent.hasExtra("init_page"))
            showMainView(presenter.getMainView());
    }
}
