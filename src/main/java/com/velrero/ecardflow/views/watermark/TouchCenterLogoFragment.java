/*
 * Logo-selection hint overlay that stays on screen until EVENT_WATER_MARK_SHOW_LOGO_SELECTION
 * arrives through LocalBroadcastManager. The receiver is registered in onStart and unregistered in
 * onStop, so it hears the action only while the fragment is started. On receipt, the receiver
 * unregisters itself, turns off the logo-selection hint through WaterMarkHelper and removes this
 * fragment. Four body regions and the gesture text all absorb taps without acting on them.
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

public class TouchCenterLogoFragment extends AbstractPage {
	/*
	 * TAG to log
	 */
	private static final String TAG = TouchCenterLogoFragment.class.getName();
	
	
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
			WaterMarkHelper.disableWaterMarkLogoImagesSelection();
			FragmentHelper.remove(getActivity(), TouchCenterLogoFragment.this);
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
		// Registration here pairs with the unregister in onStop, so the receiver is not left
		// registered once the fragment stops.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(handlerWaterMarkAction, new IntentFilter("EVENT_WATER_MARK_SHOW_LOGO_SELECTION"));		
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(handlerWaterMarkAction);  
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {			
		
		super.onCreateView(inflater, container, savedInstanceState);						
        // body_head, body_right, body_left, body_bottom and text_gesture are all looked up below
        // and must exist in this layout.
        final View view = inflater.inflate(R.layout.v2_touch_center_logo_water_mark, container, false);
        
        // Each empty listener makes its view clickable, so taps land on the hint and not on the
        // logo area beneath; only the broadcast closes the hint.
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
        
        
        
        // The gesture text also takes taps, so touching the instruction itself does nothing.
        view.findViewById(R.id.text_gesture).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {				
			}
		});
        
        return view;
	}

}
