/*
 * Overlay hint that stays on screen until EVENT_WATER_MARK_SHOW_MY_CARD_ACTIONS is sent through
 * LocalBroadcastManager. The receiver is registered in onStart and unregistered in onStop, so the
 * action is heard only while the fragment is started. On receipt, the receiver unregisters itself,
 * turns off the my-cards action hint through WaterMarkHelper and removes this fragment. Its four
 * body regions take taps without acting on them.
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

public class LongPressMyCardFragment extends AbstractPage {
	/*
	 * TAG to log
	 */
	private static final String TAG = LongPressMyCardFragment.class.getName();
		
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
			WaterMarkHelper.disableWaterMarkCardActionOnMyCards();
			FragmentHelper.remove(getActivity(), LongPressMyCardFragment.this);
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
		// Listening starts here and pairs with the unregister in onStop, so the receiver is not
		// left registered after the fragment stops.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(handlerWaterMarkAction, new IntentFilter("EVENT_WATER_MARK_SHOW_MY_CARD_ACTIONS"));		
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(handlerWaterMarkAction);  
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {			
		
		super.onCreateView(inflater, container, savedInstanceState);		
		
        // The layout's four regions are looked up by id below, so each of body_top, body_right,
        // body_left and body_bottom must exist in it.
        final View view = inflater.inflate(R.layout.v2_long_press_my_card_water_mark, container, false);              
                
        // Empty listeners make each region clickable, so taps on the hint are consumed rather than
        // passed to the screen beneath; the hint goes away only through the broadcast.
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
