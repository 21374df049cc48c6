/*
 * Adds a fragment into the drawer's fragment area in one transaction; a non-null tag also puts
 * that transaction on the back stack under that name.
 */
package com.aldato.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

public class FragmentHelper {

    public static void add(final Activity activity, final Fragment theNew, final String tag) {
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction().add(R.id.drawer_container_fragment, theNew);
        if (tag != null) {
            fragmentTransaction.addToBackStack(tag).commit();
        } else {
            fragmentTransaction.commit();
        }
    }
}
