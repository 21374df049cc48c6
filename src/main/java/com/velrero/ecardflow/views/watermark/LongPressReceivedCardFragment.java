/*
 * Overlay hint for received cards that stays on screen until
 * EVENT_WATER_MARK_SHOW_RECEIVED_CARD_ACTIONS arrives through LocalBroadcastManager. The receiver
 * is registered in onStart and unregistered in onStop, so the action is heard only while the
 * fragment is started. On receipt, the receiver unregisters itself, turns off the received-cards
 * action hint through WaterMarkHelper and removes this fragment. Its four body regions absorb taps
 * without acting on them.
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

public class LongPressReceivedCardFragment extends AbstractPage {
	/*
	 * TAG to log
	 */
	private static final String TAG = LongPressReceivedCardFragment.class.getName();
		
	/**
	 * Handler
	 */
	private final BroadcastReceiver handlerWaterMarkAction = new BroadcastReceiver() {
		// Unregisters itself before disabling the hint and removing the fragment, so later
		// broadcasts of this action no longer reach it.
		public void onReceive(Context context, android.content.Intent intent) {
			Log.d(TAG, "Init -> handlerWaterMarkAction");			
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(handlerWaterMarkAction);	 
			// The gesture was made: the hint is put away for good.
			WaterMarkHelper.disableWaterMarkCardActionOnReceivedCards02();
			FragmentHelper.remove(getActivity(), LongPressReceivedCardFragment.this);
		}		
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);								
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);						
	}	
	
	
	@Override
	public void onStart() {		
		super.onStart();		
		// Registration here is matched by the unregister in onStop, so the hint listens only
		// between start and stop.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(handlerWaterMarkAction, new IntentFilter("EVENT_WATER_MARK_SHOW_RECEIVED_CARD_ACTIONS"));		
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(handlerWaterMarkAction);  
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {			
		
		super.onCreateView(inflater, container, savedInstanceState);		
		
        // The four regions looked up below, body_top, body_right, body_left and body_bottom, must
        // all exist in this layout.
        final View view = inflater.inflate(R.layout.v2_long_press_received_card_water_mark, container, false);              
                
        // Each empty listener makes its region clickable, so taps are swallowed by the hint
        // instead of reaching the card list beneath; only the broadcast closes it.
        view.findViewById(R.id.body_top).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {											
			}
		});

        
        view.findViewById(R.id.body_right).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {				
			}
		});
        
        view.findViewById(R.id.body_left).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {				
			}
		});

        
        view.findViewById(R.id.body_bottom).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {				
			}
		});  
        
        return view;
	}

	
}
