/*
 * A Fragment whose view is inflated from the test_fragment layout, not attached to the container,
 * because the fragment system adds the returned view itself.
 */
package com.aldato.widget;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Content page of the Drawer example.
 */
public class TestFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.test_fragment, container, false);
	}
}
