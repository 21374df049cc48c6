/*
 * Base class for the app's pages: a Fragment that carries a typed view-data object, handles
 * transition animations and makes the home button act as back. The view data is marked
 * @SavedField; StateBuilder writes it out in onSaveInstanceState and reads it back in onCreate,
 * but only for pages created with the no-argument constructor. onCreateAnimator chooses an
 * animator, keeps the view on a hardware layer while it runs, and calls the start and finish hooks
 * that subclasses can override.
 */
package com.velrero.ecardflow.views;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.state.SavedField;
import com.velrero.ecardflow.state.StateBuilder;

/**
 * This class represents a page of the app.
 * @param <ViewData> the ViewData type
 */
public abstract class AbstractPage<ViewData> extends Fragment {
	
	private static String TAG = AbstractPage.class.getName();

	/**
	 * Define if the transition should be animated when exit
	 */
	protected static boolean animateOnExit = true;
	
	/**
	 * Define if the transition should be animated when enter
	 */
	protected static boolean animateOnEnter = true;
	
	/**
	 * Represents menu
	 */
	protected Menu menu;
	
	/**
	 * Represents the handle to queue the events
	 */
	protected Handler handler = new Handler();
	
	/**
	 * Define if this activity should restore from its state.
	 */
	protected boolean restoreState;
	
	/**
	 * The View Data
	 */
	@SavedField
	private ViewData viewData;
	
	/**
	 * A page built without view data is expected to get it back from the saved bundle, so onCreate
	 * will restore it.
	 */
	protected AbstractPage() {
		super();
		this.restoreState = true;
	}

	/**
	 * The view data passed in here is kept, and restoring is skipped, so saved state never
	 * replaces data given by the caller.
	 */
	protected AbstractPage(ViewData args) {
		super();
		this.viewData = args;
		this.restoreState = false;
	}

	public ViewData getViewData() {
		return viewData;
	}

	public void setViewData(ViewData viewData) {
		this.viewData = viewData;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Log.d(TAG, "new instance of :" + this.getClass().getCanonicalName());
		if(restoreState) {
			Log.d(TAG, "restoring :" + this.getClass().getCanonicalName());
			// Any failure while restoring is only logged, and the page continues with whatever
			// view data it already has.
			try {
				new StateBuilder().bind(savedInstanceState).restore(this);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		
	}
	
	/**
	 * Requires the activity's action bar to have a custom view containing
	 * actionbar_navigation_text; if the action bar or its custom view is missing, this throws a
	 * NullPointerException.
	 */
	public void setTitle(String title){
	    TextView tvTitle = (TextView) getActivity().getActionBar().getCustomView()
	            .findViewById(R.id.actionbar_navigation_text);
	    tvTitle.setText(title);

	}
	
	
 
	/**
	 * Called when the enter transition is over.
	 */
	protected void onFinishEnterTransition() {
		//WARN do nothing
	}
	
	/**
	 * Called when the exit transition is over.
	 */
	protected void onFinishExitTransition() {
		//WARN do nothing
	}
	
	/**
	 * Called when the exit transition starts.
	 */
	protected void onStartExitTransition() {
		//WARN do nothing
	}
	
	/**
	 * Called when the enter transition starts.
	 */
	protected void onStartEnterTransition() {
		//WARN do nothing
	}
	
	@Override
	public Animator onCreateAnimator(final int transit, final boolean enter,
			final int nextAnim) {
		
		Log.d(TAG, "init -> onCreateAnimator");

		Animator animator = null;
		
		// The animate flags are static, so changing one affects every page; when a flag is false,
		// the matching clear animator is used in place of the normal transition.
		if(enter && !animateOnEnter) {
			Log.d(TAG, "onCreateAnimator on enter");
			animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.fragment_clear_enter);
		} else if(!enter && !animateOnExit) {
			Log.d(TAG, "onCreateAnimator on exit");
			animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.fragment_clear_exit);
		} else {
			Log.d(TAG, "onCreateAnimator on other");
			// android.app.Fragment returns null here by default, so in practice the nextAnim
			// fallback below decides the animator.
			animator = super.onCreateAnimator(transit, enter, nextAnim);
		}
	    
		// hardware layer while the animation runs, reset when it ends
		View view = getView();
		if(view != null) {
			Log.d(TAG, "onCreateAnimator LAYER_TYPE_HARDWARE");
			view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		
		// A nextAnim of 0 means no animation resource, and in that case the method returns null.
		if(animator == null && nextAnim != 0){
			animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
		}
		if(animator != null){
			
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					// enter is captured from the enclosing call, so each listener fires only the
					// hooks for the direction it was created for.
					if(enter) {
						onStartEnterTransition();
					} else {
						onStartExitTransition();
					}
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
			        // The view is looked up again because it may have been detached since the
			        // animator was created; resetting the layer type frees the hardware layer once
			        // the animation ends.
			        View view = getView();
			        if(view != null) {
			        	Log.d(TAG, "onCreateAnimator View.LAYER_TYPE_NONE");
			        	view.setLayerType(View.LAYER_TYPE_NONE, null);
			        }
			        if(enter) {
						onFinishEnterTransition();
					} else {
						onFinishExitTransition();
					}
			    }
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
		}
	    return animator;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,	final ViewGroup container, final Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		
		Log.d(TAG, "Saving :" + this.getClass().getCanonicalName());
		
		Bundle bundle = null;
		try {
			// StateBuilder copies the @SavedField fields into the bound bundle; if this throws,
			// bundle stays null and that null is what super receives.
			bundle = new StateBuilder().bind(outState).create(this);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this call, the framework would never invoke onCreateOptionsMenu and
		// onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu,
            final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Keeps the menu so subclasses can change its items after it has been created.
		this.menu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // The action bar home/up button runs the activity's back handling.
            case android.R.id.home:
            	getActivity().onBackPressed();
                break;
            default:
                break;
        }
        // Returns true for every item, so any selection is reported as handled.
        return true;
	}
	

}
