/*
 * Shows the v2_police layout. The container is passed only for layout parameters, and the fragment
 * manager adds the view to it.
 */
package com.velrero.ecardflow.views.impl;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrero.ecardflow.R;

/**
 * The privacy-policy page that the sign-up form links to.
 */
public class PoliceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v2_police, container, false);
    }
}
