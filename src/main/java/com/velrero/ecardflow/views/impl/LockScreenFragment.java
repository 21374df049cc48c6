/*
 * Inflates the lock-screen layout and returns it for the fragment manager to attach. attachToRoot
 * is false because attaching here as well would give the view two parents and fail.
 */
package com.velrero.ecardflow.views.impl;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrero.ecardflow.R;

/**
 * Overlay that the login screens add while a request runs: it takes every touch until removed.
 */
public class LockScreenFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v2_lock_screen, container, false);
    }
}
