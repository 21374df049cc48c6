/*
 * Drawer hint overlay that stays on screen until EVENT_WATER_MARK_SHOW_DRAWER arrives through
 * LocalBroadcastManager. The receiver is registered in onStart and unregistered in onStop, so it
 * listens only while the fragment is started. On receipt, the receiver unregisters itself, turns
 * off the drawer hint through WaterMarkHelper and removes this fragment. Three regions, head,
 * right and bottom, absorb taps, and no left region is wired.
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

public class SwipeLeftToRightFragment extends AbstractPage {
	/*
	 * TAG to log
	 */
	private static final String TAG = SwipeLeftToRightFragment.class.getName();
	
	
	/**
	 * Handler
	 */
	private final BroadcastReceiver handlerWaterMarkAction = new BroadcastReceiver() {
		// Unregisters itself before disabling the hint and removing the fragment, so later drawer
		// broadcasts no longer reach it.
		public void onReceive(Context context, android.content.Intent intent) {
			Log.d(TAG, "Init -> handlerWaterMarkAction");			
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(handlerWaterMarkAction);	 
			// The gesture was made: the hint is put away for good.
			WaterMarkHelper.disableWaterMarkDrawer();
			FragmentHelper.remove(getActivity(), SwipeLeftToRightFragment.this);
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
		// Paired with the unregister in onStop, so the receiver is only registered while the
		// fragment is started.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(handlerWaterMarkAction, new IntentFilter("EVENT_WATER_MARK_SHOW_DRAWER"));		
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(handlerWaterMarkAction);  
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {			
		
		super.onCreateView(inflater, container, savedInstanceState);						
        // Only body_head, body_right and body_bottom are looked up in this layout, so they must be
        // present.
        final View view = inflater.inflate(R.layout.v2_swipe_left_to_right_watermark, container, false);
        
        // Empty listeners make these regions clickable, so taps are consumed by the hint; it
        // closes only on the drawer broadcast.
        view.findViewById(R.id.body_head).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {				
			}
		});
        
        
        view.findViewById(R.id.body_right).setOnClickListener(new View.OnClickListener() {			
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
