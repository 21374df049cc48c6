/*
 * A page fragment that shows the watermark layout over a received card and removes itself when a
 * local broadcast with the show-options action arrives. The receiver is registered in onStart and
 * unregistered in onStop, so the removal happens only while the fragment is started.
 */
package com.velrero.ecardflow.views.watermark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.helper.WaterMarkHelper;
import com.velrero.ecardflow.views.AbstractPage;

public class TouchReceivedCardFragment extends AbstractPage {

    private static final String TAG = TouchReceivedCardFragment.class.getName();

    public TouchReceivedCardFragment() {
        super();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Local broadcasts stay inside this app's process, and the same receiver instance must
        // later be passed to unregisterReceiver.
        LocalBroadcastManager.getInstance(getActivity())
                             .registerReceiver(handlerWaterMarkAction, new IntentFilter("EVENT_WATER_MARK_SHOW_RECEIVED_CARD_OPTIONS"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so a stopped fragment gets no further events.
        LocalBroadcastManager.getInstance(getActivity())
                             .unregisterReceiver(handlerWaterMarkAction);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.v2_touch_received_card_water_mark, container, false);

        // A click listener makes each of the four body areas clickable, so taps on them are
        // consumed there instead of reaching views behind.
        view.findViewById(R.id.body_top)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                }
            });
        view.findViewById(R.id.body_right)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                }
            });
        view.findViewById(R.id.body_left)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                }
            });
        view.findViewById(R.id.body_bottom)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                }
            });
        return view;
    }

    /**
     * A final field created with the fragment, so onStart and onStop register and unregister the
     * same object.
     */
    private final BroadcastReceiver handlerWaterMarkAction = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(TAG, "Init -> handlerWaterMarkAction");
            // The helper is called before this fragment is removed from its activity.
            WaterMarkHelper.disableWaterMarkCardActionOnReceivedCards01();
            FragmentHelper.remove(getActivity(), TouchReceivedCardFragment.this);
        }
    };
}
