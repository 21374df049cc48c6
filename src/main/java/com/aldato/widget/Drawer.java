/*
 * A sliding side drawer: it inflates its own layout, routes later children into a list, and
 * uncovers that list by moving the drawer_container frame and the activity's custom action bar
 * view right by the same amount. An opening starts from openDrawer or from a touch down in the
 * left edge strip. Drags on the overlay image then move both views within the aperture range, and
 * release animates to fully open or back to zero. The flags are shared by the touch listeners, the
 * public calls and the animation callbacks. Each init step must run before its end step, which
 * acts only while movingDrawer is true.
 */
package com.aldato.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.soltevex.logger.Log;

public class Drawer extends FrameLayout {

	private static final String	TAG					= Drawer.class.getName();

	// Parametros de configuración
	private DrawerOpenedHandler	drawerOpenedHandler;
	private DrawerClosedHandler	drawerClosedHandler;
	private DrawerOpenHandler	drawerOpenHandler;
	private DrawerCloseHandler	drawerCloseHandler;
	private ItemClickHandler	itemClickHandler;

	// Variables de entorno
	private boolean				movingDrawer		= false;
	/**
	 * Always set together as opposites; during a drag or an animation the old values stay until an
	 * end step flips both.
	 */
	private boolean				drawerOpened		= false;
	private boolean				drawerClosed		= true;
	/**
	 * Right edge of the slide, set to 80% of the visible window width in initOpenDrawer and zero
	 * before the first opening; a 1080 px width gives 864.
	 */
	private int					drawerMaxAperture	= 0;
	private int					drawerMinAperture	= 0;
	/**
	 * Width of the left strip where a touch down may start an opening, 8% of the window width (86
	 * px on a 1080 px window).
	 */
	private int					drawerInitAperture	= 0;
	/**
	 * Raw X of the previous touch event, so each ACTION_MOVE moves the drawer by the finger's step
	 * rather than to its absolute position.
	 */
	private float				lastRawX			= 0;
	/**
	 * True only after an opening has finished and until configureClosedDrawer runs; while false,
	 * the list's touch listener consumes touches that reach the list itself.
	 */
	private boolean				activated			= false;

	// Componentes de la activity
	private LinearLayout		drawerContainer;

	public Drawer(Context context) {
		this(context, null);
	}

	public Drawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Drawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating into this frame calls the overridden addView while drawerContainer is still
		// null, so the drawer's own layout views land in the frame itself.
		inflater.inflate(R.layout.drawer, this);

		// From here on every addView goes into this list, including children declared inside the
		// Drawer in XML.
		drawerContainer = (LinearLayout) findViewById(R.id.drawers_list);

		this.configureEvents();
	}

	public void setDrawerOpenedHandler(DrawerOpenedHandler drawerOpenedHandler) {
		this.drawerOpenedHandler = drawerOpenedHandler;
	}

	public void setDrawerClosedHandler(DrawerClosedHandler drawerClosedHandler) {
		this.drawerClosedHandler = drawerClosedHandler;
	}

	public void setDrawerOpenHandler(DrawerOpenHandler drawerOpenHandler) {
		this.drawerOpenHandler = drawerOpenHandler;
	}

	public void setDrawerCloseHandler(DrawerCloseHandler drawerCloseHandler) {
		this.drawerCloseHandler = drawerCloseHandler;
	}

	public void setItemClickHandler(ItemClickHandler itemClickHandler) {
		this.itemClickHandler = itemClickHandler;
	}

	public boolean isDrawerOpened() {
		return drawerOpened;
	}

	/**
	 * setOnClickListener replaces any click listener the child already had. A click acts only when
	 * an item handler is set, the view is clickable and has something focusable, and the drawer is
	 * open. The close handler fires first, then the item handler, then the 300 ms slide back.
	 */
	private void configureChildView(View v) {
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (itemClickHandler != null && v.isClickable() && v.hasFocusable() && isDrawerOpened()) {
					initCloseDrawer();
					itemClickHandler.onItemClick(v);
					// TODO hay que completar esto correctamente
					endCloseDrawer(null, 300);
				}
			}
		});
	}

	/**
	 * Every addView overload follows the same rule: before drawerContainer exists the view goes to
	 * this frame, and afterwards it goes to the list and gets the item click listener.
	 */
	@Override
	public void addView(View child) {
		/*
		 * Una vez inflado el layout propio, las subvistas añadidas van a la
		 * lista del drawer en lugar de a este frame.
		 */
		if (drawerContainer == null)
			super.addView(child);
		else {
			drawerContainer.addView(child);
			configureChildView(child);
		}
	}

	@Override
	public void addView(View child, int index) {
		if (drawerContainer == null)
			super.addView(child, index);
		else {
			drawerContainer.addView(child, index);
			configureChildView(child);
		}
	}

	@Override
	public void addView(View child, int width, int height) {
		if (drawerContainer == null)
			super.addView(child, width, height);
		else {
			drawerContainer.addView(child, width, height);
			configureChildView(child);
		}
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		if (drawerContainer == null)
			super.addView(child, params);
		else {
			drawerContainer.addView(child, params);
			configureChildView(child);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (drawerContainer == null)
			super.addView(child, index, params);
		else {
			drawerContainer.addView(child, index, params);
			configureChildView(child);
		}
	}

	/**
	 * Finishes an opening from the current translation and does nothing unless movingDrawer is
	 * true. It expects the context to be an Activity whose action bar has a custom view.
	 */
	private void endOpenDrawer() {
		Log.d(TAG, "endOpenDrawer");
		if (movingDrawer) {
			Log.d(TAG, "perform close");
			final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.drawer_container);
			final View actionBar = ((Activity) getContext()).getActionBar().getCustomView();

			int animTime = 250;
			// Distance left to the fully open position; zero or less means the drag already
			// reached it, so the flags are set without animating.
			final int deltaWidth = drawerMaxAperture - (int) frameLayout.getTranslationX();

			// Fraction of the full width still to travel: with 864 max and 432 already dragged,
			// 432 * 100 / 864 / 100 = 0.5, so the animation lasts 125 of the 250 ms.
			final float percentDeltaWidth = ((float) deltaWidth * 100 / drawerMaxAperture) / 100;

			if (deltaWidth > 0) {
				final Animation openAnimation = new Animation() {
					private float	lastValue	= 0;

					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						// Adds only the step since the previous frame, so the translation from the
						// drag is kept and both views move by the same amount.
						float value = (deltaWidth * interpolatedTime);
						frameLayout.setTranslationX(frameLayout.getTranslationX() + value - lastValue);
						actionBar.setTranslationX(actionBar.getTranslationX() + value - lastValue);
						lastValue = value;
					}
				};
				openAnimation.setInterpolator(getContext(), android.R.anim.decelerate_interpolator);
				openAnimation.setDuration((long) ((float) animTime * percentDeltaWidth));
				openAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// empty
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// empty
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Snaps both views to the exact open position, dropping rounding left by
						// the incremental steps, before setting the flags and calling the opened
						// handler.
						frameLayout.setTranslationX(drawerMaxAperture);
						actionBar.setTranslationX(drawerMaxAperture);

						drawerOpened = true;
						drawerClosed = false;
						movingDrawer = false;
						activated = true;

						// TODO estado para desactivar (drawer container->drawerList) por eventos
						if (drawerOpenedHandler != null) {
							drawerOpenedHandler.onDrawerOpened();
						}
					}
				});
				frameLayout.startAnimation(openAnimation);
			} else {
				drawerOpened = true;
				drawerClosed = false;
				movingDrawer = false;
				activated = true;

				// TODO estado para desactivar (drawer container->drawerList) por eventos
				if (drawerOpenedHandler != null) {
					drawerOpenedHandler.onDrawerOpened();
				}
			}
		}
	}

	/**
	 * Opens only from the closed state; on an open drawer it does nothing.
	 */
	public void openDrawer() {
		if (drawerClosed) {
			initOpenDrawer();
			// endOpenDrawer acts only while movingDrawer is true, so the flag is set between the
			// two calls.
			movingDrawer = true;
			endOpenDrawer();
		}
	}

	/**
	 * Does nothing unless the drawer is fully open. animTime is the duration of a full-width slide
	 * and is scaled by the distance left.
	 */
	public void closeDrawer(final DrawerClosedHandler drawerClosedHandler, int animTime) {
		if (drawerOpened) {
			initCloseDrawer();
			endCloseDrawer(drawerClosedHandler, animTime);
		}
	}

	public void closeDrawer(final DrawerClosedHandler drawerClosedHandler) {
		this.closeDrawer(drawerClosedHandler, 300);
	}

	public void closeDrawer() {
		this.closeDrawer(null);
	}

	private void endCloseDrawer() {
		endCloseDrawer(null);
	}

	private void endCloseDrawer(final DrawerClosedHandler drawerClosedHandler) {
		int animTime = 300;
		endCloseDrawer(drawerClosedHandler, animTime);
	}

	/**
	 * Slides both views back to zero from the current translation, and does nothing unless
	 * movingDrawer is true.
	 */
	private void endCloseDrawer(final DrawerClosedHandler drawerClosedHandler, int animTime) {

		if (movingDrawer) {
			final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.drawer_container);
			final View actionBar = ((Activity) getContext()).getActionBar().getCustomView();

			// Hardware layers are used for the two moving views during the slide;
			// configureClosedDrawer sets both back to none.
			actionBar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			frameLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			final int deltaWidth = (int) frameLayout.getTranslationX();
			// As when opening, the duration scales with distance: translation 432 of 864 with
			// animTime 300 gives 150 ms.
			float percentDeltaWidth = ((float) deltaWidth * 100 / drawerMaxAperture) / 100;

			((RelativeLayout) findViewById(R.id.drawer_container_fragment)).setVisibility(View.VISIBLE);
			// TODO cambiar el nombre de esta imagen a su propósito real
			ImageView imageView = (ImageView) findViewById(R.id.drawer_container_image);
			// Hiding and emptying the overlay image stops it from taking touches until
			// initOpenDrawer shows it again.
			imageView.setVisibility(View.INVISIBLE);
			imageView.setImageBitmap(null);

			// With no translation left, or an animTime of zero or less, the close finishes at
			// once.
			if (deltaWidth > 0 && animTime > 0) {
				final Animation closeAnimation = new Animation() {
					private float	lastValue	= 0;

					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						float value = (deltaWidth * interpolatedTime);
						frameLayout.setTranslationX(frameLayout.getTranslationX() - (value - lastValue));
						actionBar.setTranslationX(actionBar.getTranslationX() - (value - lastValue));
						lastValue = value;
					}
				};
				closeAnimation.setInterpolator(getContext(), android.R.anim.decelerate_interpolator);
				closeAnimation.setDuration((long) ((float) animTime * percentDeltaWidth));
				closeAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// configureClosedDrawer first calls the handler set by
						// setDrawerClosedHandler; the handler passed in here is called after it.
						configureClosedDrawer();

						if (drawerClosedHandler != null) {
							drawerClosedHandler.onDrawerClosed();
						}
					}
				});
				frameLayout.startAnimation(closeAnimation);
			} else {
				configureClosedDrawer();

				if (drawerClosedHandler != null) {
					drawerClosedHandler.onDrawerClosed();
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	private void configureEvents() {
		ImageView imageView = (ImageView) findViewById(R.id.drawer_container_image);
		// The overlay image carries the drag. A down on an open drawer starts a close, moves shift
		// both views by the finger's step, and an up finishes whichever direction is under way.
		// Returning true keeps the whole gesture here.
		imageView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final float rawX = event.getRawX();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Log.d(TAG, "imageView->MotionEvent.ACTION_DOWN" + rawX);

						if (drawerOpened) {
							initCloseDrawer();
						}
						break;

					case MotionEvent.ACTION_UP:
						Log.d(TAG, "imageView->MotionEvent.ACTION_UP" + rawX);

						// At most one end step runs per release: endOpenDrawer either leaves
						// drawerOpened false until its animation ends or clears movingDrawer at
						// once.
						if (movingDrawer && drawerClosed) {
							endOpenDrawer();
						}

						if (movingDrawer && drawerOpened) {
							endCloseDrawer();
						}
						break;

					case MotionEvent.ACTION_CANCEL:
						// A cancelled gesture stops further moves but leaves the views where they
						// are.
						movingDrawer = false;
						break;

					case MotionEvent.ACTION_MOVE:
						Log.d(TAG, "imageView->MotionEvent.ACTION_MOVE" + rawX);
						if (movingDrawer) {
							moveDrawer(rawX - lastRawX);
						}
						break;
				}

				// Recorded for every action, including down, so the first move is measured from
				// the touch-down point.
				lastRawX = rawX;
				return true;
			}
		});
		// The event catcher only starts openings, on a down within drawerInitAperture of the left
		// edge while the drawer is closed and idle. It returns false so the touch still reaches
		// other views.
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.drawer_event_catcher);
		frameLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				drawerInitAperture = (int) (getWindowWidth() * 0.08);
				Log.d(TAG, "frameLayout->onTouchEvent");
				final float rawX = event.getRawX();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Log.d(TAG, "frameLayout->MotionEvent.ACTION_DOWN" + rawX);

						if (rawX <= drawerInitAperture && drawerClosed && !movingDrawer) {
							movingDrawer = true;
							initOpenDrawer();
						}
						break;
				}

				lastRawX = rawX;
				return false;
			}
		});
		this.drawerContainer.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes touches that reach the list itself until an opening has finished, and
				// lets them pass once activated is true.
				return !activated;
			}
		});
	}

	/**
	 * Puts both views back at zero, drops their hardware layers and resets every flag to the
	 * closed state; the closed handler set on the drawer is called first.
	 */
	private void configureClosedDrawer() {
		if (drawerClosedHandler != null) {
			drawerClosedHandler.onDrawerClosed();
		}

		final View actionBar = ((Activity) getContext()).getActionBar().getCustomView();
		actionBar.setLayerType(View.LAYER_TYPE_NONE, null);

		final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.drawer_container);

		frameLayout.setTranslationX(0);
		actionBar.setTranslationX(0);

		frameLayout.setLayerType(View.LAYER_TYPE_NONE, null);

		drawerOpened = false;
		drawerClosed = true;
		movingDrawer = false;
		activated = false;
	}

	/**
	 * Start of a close: sets movingDrawer so that an end step or a release can act, and calls the
	 * close handler before anything moves.
	 */
	private void initCloseDrawer() {
		movingDrawer = true;

		if (drawerCloseHandler != null) {
			drawerCloseHandler.onDrawerClose();
		}
	}

	/**
	 * Start of an opening: computes the apertures from the window width, shows the overlay image
	 * that takes the drag, and calls the open handler. It does not set movingDrawer; its callers
	 * do.
	 */
	private void initOpenDrawer() {
		Log.d(TAG, "initOpenDrawer");

		lastRawX = 0;

		ImageView imageView = (ImageView) findViewById(R.id.drawer_container_image);
		final View actionBar = ((Activity) getContext()).getActionBar().getCustomView();

		actionBar.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		// A 1080 px visible width gives drawerMaxAperture 864 and drawerInitAperture 86.
		drawerMaxAperture = (int) (getWindowWidth() * 0.8);
		drawerInitAperture = (int) (getWindowWidth() * 0.08);
		Log.d(TAG, "drawerMaxAperture :" + drawerMaxAperture);

		actionBar.setTranslationX(0);
		imageView.setMaxWidth(getWindowWidth());
		imageView.setVisibility(View.VISIBLE);

		if (drawerOpenHandler != null) {
			drawerOpenHandler.onDrawerOpen();
		}
	}

	@SuppressWarnings("unused")
	private int getStatusBarHeight() {
		Rect rect = new Rect();
		Window window = ((Activity) getContext()).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}

	private int getWindowWidth() {
		Rect rect = new Rect();
		Window window = ((Activity) getContext()).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect.width();
	}

	/**
	 * Clamps the frame's new translation to the aperture range. In range, each view moves by x
	 * from its own position; when clamped, both are set to the limit. With max 864, translation
	 * 850 and x 30, the sum 880 exceeds 864, so both go to 864.
	 */
	private void moveDrawer(float x) {
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.drawer_container);
		final View actionBar = ((Activity) getContext()).getActionBar().getCustomView();

		if (frameLayout.getTranslationX() + x > drawerMaxAperture) {
			frameLayout.setTranslationX(drawerMaxAperture);
			actionBar.setTranslationX(drawerMaxAperture);
		} else if (frameLayout.getTranslationX() + x < drawerMinAperture) {
			frameLayout.setTranslationX(drawerMinAperture);
			actionBar.setTranslationX(drawerMinAperture);
		} else {
			frameLayout.setTranslationX(frameLayout.getTranslationX() + x);
			actionBar.setTranslationX(actionBar.getTranslationX() + x);
		}
	}

	/**
	 * Listener llamado cuando el drawer ha sido abierto
	 * 
	 */
	public static interface DrawerOpenedHandler {
		void onDrawerOpened();
	}

	/**
	 * Listener llamado cuando el drawer ha sido cerrado
	 * 
	 */
	public static interface DrawerClosedHandler {
		void onDrawerClosed();
	}

	/**
	 * Listener llamado cuando se va a abrir el drawer. Antes de la animación
	 * 
	 */
	public static interface DrawerOpenHandler {
		void onDrawerOpen();
	}

	/**
	 * Listener llamado cuando se va a cerrar el drawer. Antes de la animación
	 * 
	 */
	public static interface DrawerCloseHandler {
		void onDrawerClose();
	}

	/**
	 * Listener llamado cuando un child del componente es pulsado.
	 * 
	 */
	public static interface ItemClickHandler {
		void onItemClick(final View model);
	}

}
