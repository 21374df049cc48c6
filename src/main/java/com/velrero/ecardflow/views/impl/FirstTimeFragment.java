/*
 * Landing page with one button, which asks the presenter for the next page and swaps it into the
 * drawer's content container, tagged with its class name. While the page is started it listens for
 * the local EVENT_NEW_RECEIVED_CARD broadcast. Each broadcast raises a stored counter and reveals
 * the notification button in the custom action bar. Each resume also asks WaterMarkHelper to show
 * its watermark in the drawer.
 */
package com.velrero.ecardflow.views.impl;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.helper.WaterMarkHelper;
import com.velrero.ecardflow.presenter.FirstTimePresenter;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IFirstTimePageView;
import com.velrero.ecardflow.views.IPageView;

public class FirstTimeFragment extends AbstractPage implements IFirstTimePageView {
    private static final String TAG_RECEIVED_CARDS = "TAG_RECEIVED_CARDS";
    private static final String TAG = FirstTimeFragment.class.getName();
    private Handler handler = new Handler();

    private FirstTimePresenter firstTimePresenter = new FirstTimePresenter(this);


    private final BroadcastReceiver handlerNewReceivedCardEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "handlerNewReceivedCardEvent:onReceive");
            IStorage storage = Application.getInstance().getLocalStorage();
            // The counter starts at 1 when absent and otherwise grows by one, so a stored 2
            // becomes 3.
            Integer contador = storage.get(TAG_RECEIVED_CARDS);
            if (contador == null) {
                contador = new Integer(1);
            } else {
                contador = contador + 1;
            }
            storage.save(TAG_RECEIVED_CARDS, contador);
            // Requires the activity's action bar to carry a custom view that contains the
            // notification button.
            getActivity().getActionBar()
                    .getCustomView()
                    .findViewById(R.id.action_bar_button_notification)
                    .setVisibility(View.VISIBLE);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.v2_first_time, container, false);
        view.findViewById(R.id.create_new_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IPageView iPageView = firstTimePresenter.onNewCard();
                // The returned page is cast to Fragment, so the presenter must return a Fragment.
                // Its class name becomes the transaction tag.
                FragmentHelper.replace(getActivity(), R.id.drawer_container_fragment, (Fragment) iPageView, iPageView.getClass().getName());
            }
        });
        return view;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onStart, so broadcasts are handled
        // only between start and stop.
        LocalBroadcastManager.getInstance(Application.getInstance()).unregisterReceiver(handlerNewReceivedCardEvent);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(Application.getInstance()).registerReceiver(handlerNewReceivedCardEvent, new IntentFilter("EVENT_NEW_RECEIVED_CARD"));
    }

    @Override
    public void onResume() {
        super.onResume();
        WaterMarkHelper.showWaterMarkDrawer(getActivity());
    }

    /**
     * Each call builds a new first step of the card creation flow.
     */
    @Override
    public IPageView createNewCard() {
        return new NewCardStepOneFragment();
    }

    @Override
    public String getPageName() {
        return FirstTimeFragment.class.getName();
    }

}
