/*
 * Tests the email login form. Correct credentials for a freshly signed-up user reach HomeFragment,
 * which shows the name. A wrong password shows the loader, attaches a LockScreenFragment and
 * removes it again, plays one shake animation on each field, and leaves nobody signed in. The
 * second test registers its lifecycle callback before the tap, so every lock screen attached
 * during the attempt is recorded.
 */
package com.velrero.ecardflow.views.impl;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.Host;
import com.velrero.ecardflow.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    @Test
    public void goodCredentialsReachHomeWithTheUsersName() throws Exception {
        String email = signUp("Ada Lovelace").getEmail();
        // Signs out so that start opens the login form.
        ParseUser.logOut();
        ECardFlow activity = start(LoginFragment.class);

        ((EditText) activity.findViewById(R.id.user_name)).setText(email);
        ((EditText) activity.findViewById(R.id.user_password)).setText(PASSWORD);
        activity.findViewById(R.id.ecardflow_login).performClick();

        Host.waitFor(() -> page(activity) instanceof HomeFragment);
        TextView name = page(activity).getView().findViewById(R.id.user_name);
        Host.waitFor(() -> "Ada Lovelace".contentEquals(name.getText()));
    }

    @Test
    public void badCredentialsRemoveTheLockScreenAndShakeTheForm() throws Exception {
        String email = signUp("Wrong Password").getEmail();
        ParseUser.logOut();
        ECardFlow activity = start(LoginFragment.class);
        List<Fragment> locks = new ArrayList<>();
        // false watches only this fragment manager, not the child managers.
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                if (f instanceof LockScreenFragment)
                    locks.add(f);
            }
        }, false);

        EditText user = activity.findViewById(R.id.user_name);
        EditText password = activity.findViewById(R.id.user_password);
        user.setText(email);
        password.setText("not-" + PASSWORD);
        activity.findViewById(R.id.ecardflow_login).performClick();
        View loader = activity.findViewById(R.id.loader_box);
        // The loader is checked right after the tap, before the server has answered.
        assertEquals(View.VISIBLE, loader.getVisibility());

        // The loader hiding again marks the end of the failed attempt.
        Host.waitFor(() -> loader.getVisibility() == View.INVISIBLE);
        assertEquals(1, locks.size());
        // Exactly one lock screen was attached, and it has been removed by the time the loader
        // hides.
        assertFalse(locks.get(0).isAdded());
        assertEquals(1, shadowOf(user).getAnimations().size());
        assertEquals(1, shadowOf(password).getAnimations().size());
        assertTrue(page(activity) instanceof LoginFragment);
        assertNull(ParseUser.getCurrentUser());
    }
}
