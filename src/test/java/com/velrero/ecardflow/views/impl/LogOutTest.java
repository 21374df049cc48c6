/*
 * Tests that drawer item item_06 signs the user out. Once the home page has loaded, tapping the
 * item brings up LoginFragment, leaves ParseUser with no current user and removes the page inside
 * home.
 */
package com.velrero.ecardflow.views.impl;

import com.parse.ParseUser;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.Host;
import com.velrero.ecardflow.R;

import org.junit.Test;

import static com.velrero.ecardflow.HomeScreens.inner;
import static com.velrero.ecardflow.HomeScreens.openFromDrawer;
import static org.junit.Assert.assertNull;

public class LogOutTest extends AppTestCase {

    @Test
    public void theLastDrawerItemLogsOutAndShowsTheLoginScreen() throws Exception {
        signUp("Leaving User");
        ECardFlow activity = start(HomeFragment.class);
        Host.waitFor(() -> inner(activity) != null);

        openFromDrawer(activity, R.id.item_06);

        Host.waitFor(() -> page(activity) instanceof LoginFragment);
        assertNull(ParseUser.getCurrentUser());
        assertNull(inner(activity));
    }
}
