/*
 * Wraps FragmentManager transactions that add, replace and pop fragments, either in the main
 * application_content container or in a given container, with fixed animations. Every public
 * method ends in a guarded method that acts only when the activity is non-null and not finishing
 * and ECardFlow.isActive() is true; otherwise the call does nothing. Each guarded method holds a
 * screen-dim wake lock around its transaction call. A non-null tag records the change on the back
 * stack under that name, so remove(activity, name) or clearAt can later pop back to it.
 */
package com.velrero.ecardflow;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.soltevex.logger.Log;

public class FragmentHelper {
	
	private static final String TAG = FragmentHelper.class.getName();
	
	/**
	 * FADE selects the fade animators, and any other opt value, SLIDE included, gets the
	 * slide-from-top pair. The enter animator plays on add and the pop-exit animator when the
	 * entry is popped; the exit and pop-enter slots get no animation.
	 */
	public static void add(int opt, Activity activity, int container, Fragment theNew, String tag){
		
		int in;
		int out;
		
		if(opt == AddingOpt.FADE){
			in = R.animator.fade_in;
			out = R.animator.fade_out;
		}else{
			in = R.animator.slide_in_top;
			out = R.animator.slide_out_top;
		}
	
			
		if((activity!=null) && (!activity.isFinishing()) && ECardFlow.isActive()){
			PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
			// A new lock object is created on each call rather than shared, so calls that overlap
			// each acquire and release their own lock.
			WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, FragmentHelper.class.getName());
			wl.acquire();
			FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction()
					.setCustomAnimations(in, 0, 0, out)
			        .add(container, theNew);
			// Only tagged adds go on the back stack. commit() throws if the activity state is
			// already saved, while untagged adds may be lost on restore; the lock goes either way.
			try {
				if(tag != null){
					// The open transition is set only on back-stack adds; untagged adds rely on
					// the custom animators alone.
					fragmentTransaction.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					fragmentTransaction.addToBackStack(tag).commit();
				}else{
					fragmentTransaction.commitAllowingStateLoss();
				}
			} finally {
				wl.release(); 
			}
		}
	}
	
	/**
	 * Adds into the main content container with the given animation option and no back-stack
	 * entry.
	 */
	public static void add(int anim, Activity activity, Fragment theNew){
		add(anim,activity,R.id.application_content,theNew,null);
	}
	
	/**
	 * Uses the SLIDE animation by default.
	 */
	public static void add(Activity activity, int container, Fragment theNew, String tag){
		add(AddingOpt.SLIDE,activity,container,theNew,tag);
	}
	
	public static void add(Activity activity, Fragment theNew){
		add(activity, R.id.application_content, theNew, null);
	}
	
	/**
	 * Works like the untagged form, but the add is recorded on the back stack under tag so it can
	 * be popped by name.
	 */
	public static void add(Activity activity, Fragment theNew, String tag){
		add(activity, R.id.application_content, theNew, tag);
	}
	
	/**
	 * Removes this fragment instance directly, outside the back stack, and commits with state loss
	 * allowed. The assert is checked only when assertions are enabled.
	 */
	public static void remove(Activity activity, Fragment fragment){
		assert fragment != null;
		
		
		if((activity!=null) && (!activity.isFinishing()) && ECardFlow.isActive()){
			PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
			WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, FragmentHelper.class.getName());
			wl.acquire();
			activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			wl.release();
		}
	}
	
	/**
	 * Schedules an asynchronous pop of every back-stack entry down to and including the one called
	 * name.
	 */
	public static void remove(Activity activity,String name){
		
		
		if((activity!=null) && (!activity.isFinishing()) && ECardFlow.isActive()){
			PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
			WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, FragmentHelper.class.getName());
			wl.acquire();
			activity.getFragmentManager().popBackStack(name,FragmentManager.POP_BACK_STACK_INCLUSIVE);			
			wl.release();
		}
		
	}

	/**
	 * Passes a null tag, so the replacement is committed without a back-stack entry.
	 */
	public static void replace(Activity activity, Fragment replacement){
		replace(activity, replacement, null);
	}
	
	public static void replace(Activity activity, Fragment replacement, String tag){
		replace(activity, R.id.application_content, replacement, tag);
	}
	
	/**
	 * A null name with the inclusive flag pops every back-stack entry, and popBackStackImmediate
	 * finishes the pops before it returns.
	 */
	public static void clear(Activity activity){
		
		if((activity!=null) && (!activity.isFinishing()) && ECardFlow.isActive()){
			PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
			WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, FragmentHelper.class.getName());
			wl.acquire();
			activity.getFragmentManager().popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			wl.release();
		}
		
	}
	
	/**
	 * Schedules a pop of only the top back-stack entry.
	 */
	public static void clearTop(Activity activity){
		
		if((activity!=null) && (!activity.isFinishing()) && ECardFlow.isActive()){
			PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
			WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, FragmentHelper.class.getName());
			wl.acquire();
			activity.getFragmentManager().popBackStack();			
			wl.release();
		}
		
	}
	
	/**
	 * Works like remove(activity, name) but pops synchronously. A null tag pops the whole stack,
	 * as clear does.
	 */
	public static void clearAt(Activity activity, String tag){
		
		if((activity!=null) && (!activity.isFinishing()) && ECardFlow.isActive()){
			PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
			WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, FragmentHelper.class.getName());
			wl.acquire();
			activity.getFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			wl.release();
		}
		
	}
	
	/**
	 * Replaces the contents of container with a horizontal slide: new content enters from the
	 * right and old content leaves to the left, and a pop reverses this. A tagged replace is
	 * logged and committed onto the back stack with commit(), and an untagged one uses
	 * commitAllowingStateLoss().
	 */
	public static void replace(Activity activity, int container, Fragment replacement, String tag){
		
		if((activity!=null) && (!activity.isFinishing())&& ECardFlow.isActive()){
			PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
			WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, FragmentHelper.class.getName());
			wl.acquire();
			FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction()
						.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
								             R.animator.slide_in_left, R.animator.slide_out_right)
						.replace(container, replacement);
			
			
			try {
				if(tag != null){
					Log.d(TAG,"Adding fragment to backstack with name :" + tag);
					fragmentTransaction.addToBackStack(tag).commit();
				}else{
					fragmentTransaction.commitAllowingStateLoss();
				}
			} finally {
				wl.release();
			}
		}
		
	}
	
	/**
	 * The animation choices for add. Only FADE is tested explicitly, so any other int behaves as
	 * SLIDE.
	 */
	public class AddingOpt{
		public static final int SLIDE = 1;
		public static final int FADE = 2;
	}

	
	
}
