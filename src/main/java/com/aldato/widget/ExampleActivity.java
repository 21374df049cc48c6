/*
 * Demo screen for the drawer. It applies a translucent action bar theme with overlay, inflates the
 * main layout and adds a TestFragment on first creation only. It wires the drawer handlers: title
 * and logo hide when an opening starts, the action bar hides once the drawer is open, it shows
 * again when a close starts, and title and logo return when closed. Back closes an open drawer
 * before the default back handling.
 */
package com.aldato.widget;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

/**
 * Ejemplo de uso del Drawer
 */
public class ExampleActivity extends Activity {

	private Drawer	drawer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme and window feature are set before setContentView, because requestFeature throws
		// once content has been added.
		this.setTheme(R.style.Theme_TranslucentActionBar);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.main);

		// With a null tag, the fragment is not put on the back stack. A re-created activity gets it
		// back from its saved state.
		if (savedInstanceState == null)
			FragmentHelper.add(this, new TestFragment(), null);

		drawer = (Drawer) findViewById(R.id.main_drawer);
		drawer.setDrawerClosedHandler(new Drawer.DrawerClosedHandler() {
			@Override
			public void onDrawerClosed() {
				Log.d("DRAWER", "Drawer closed");
				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setDisplayUseLogoEnabled(true);
			}
		});
		drawer.setDrawerCloseHandler(new Drawer.DrawerCloseHandler() {
			@Override
			public void onDrawerClose() {
				Log.d("DRAWER", "Drawer close init");
				getActionBar().show();
			}
		});
		drawer.setDrawerOpenHandler(new Drawer.DrawerOpenHandler() {

			@Override
			public void onDrawerOpen() {
				Log.d("DRAWER", "Drawer open init");
				getActionBar().setDisplayShowTitleEnabled(false);
				getActionBar().setDisplayUseLogoEnabled(false);
			}
		});
		drawer.setDrawerOpenedHandler(new Drawer.DrawerOpenedHandler() {
			@Override
			public void onDrawerOpened() {
				Log.d("DRAWER", "Drawer opened");
				getActionBar().hide();
			}
		});
		drawer.setItemClickHandler(new Drawer.ItemClickHandler() {
			@Override
			public void onItemClick(View model) {
				Log.d("DRAWER", "Item clicked!!");
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (drawer.isDrawerOpened()) {
			drawer.closeDrawer();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
