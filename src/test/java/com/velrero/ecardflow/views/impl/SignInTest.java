package com.velrero.ecardflow.views.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.Host;
import com.velrero.ecardflow.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests the sign-up form that is opened from the login screen. submit clears recorded toasts, taps
 * next and returns the toast that follows, so each check sees only that tap's message. The first
 * test leaves one field wrong at a time. It shows the form reports the name, the email, the
 * password, the confirmation and then the policy, in that order, and creates no account. The other
 * tests create a user from a mixed-case address, have the server refuse an address already taken,
 * and open the policy page.
 */
public class SignInTest extends AppTestCase {

    private static ECardFlow openForm() {
        ECardFlow activity = start(LoginFragment.class);
        activity.findViewById(R.id.signin).performClick();
        Host.waitFor(() -> page(activity) instanceof SignInFragment);
        return activity;
    }

    private static void fill(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static String submit(Activity activity) {
        // Clears earlier toasts, or the wait below would return at once on the previous message.
        ShadowToast.reset();
        activity.findViewById(R.id.create_new_user_next).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theFormIsCheckedFieldByFieldInOrderBeforeAnyAccountIsMade() {
        ECardFlow activity = openForm();
        fill(activity, R.id.create_new_user_email, "bad address");
        fill(activity, R.id.create_new_user_password, "abc");
        // Email and password are also wrong, but the empty name is reported first.
        assertEquals(activity.getString(R.string.v2_signin_validation_msg_name), submit(activity));
        fill(activity, R.id.create_new_user_name, "Grace Hopper");
        assertEquals(activity.getString(R.string.v2_signin_validation_msg_email), submit(activity));
        fill(activity, R.id.create_new_user_email, "grace@example.com");
        // "abc" is refused by the password check, while "abcd" passes it below.
        assertEquals(activity.getString(R.string.v2_signin_validation_msg_password), submit(activity));
        fill(activity, R.id.create_new_user_password, "abcd");
        // The confirmation differs only in case, and it is still refused.
        fill(activity, R.id.create_new_user_password_02, "abcD");
        assertEquals(activity.getString(R.string.v2_signin_validation_msg_password_confirm), submit(activity));
        fill(activity, R.id.create_new_user_password_02, "abcd");
        // With every field valid, the unchecked policy box is the last thing reported.
        assertEquals(activity.getString(R.string.v2_signin_police), submit(activity));
        assertNull(ParseUser.getCurrentUser());
        // No success was logged, so no account was created.
        assertEquals(0, logged("Init ->notifyOnSuccess"));
    }

    @Test
    public void aGoodFormCreatesTheUserWithALowerCaseEmailAndReachesHome() throws Exception {
        // The random part makes the address new on each run, and the mixed case tests that it is
        // lowered.
        String email = "Grace.Hopper." + UUID.randomUUID().toString().substring(0, 8) + "@Example.com";
        ECardFlow activity = openForm();
        fill(activity, R.id.create_new_user_name, "Grace Hopper");
        fill(activity, R.id.create_new_user_email, email);
        fill(activity, R.id.create_new_user_password, PASSWORD);
        fill(activity, R.id.create_new_user_password_02, PASSWORD);
        ((CheckBox) activity.findViewById(R.id.checkbox_police)).setChecked(true);
        activity.findViewById(R.id.create_new_user_next).performClick();

        Host.waitFor(() -> page(activity) instanceof HomeFragment);
        TextView name = page(activity).getView().findViewById(R.id.user_name);
        Host.waitFor(() -> "Grace Hopper".contentEquals(name.getText()));
        // Finding the user by the lower-cased address shows that the email was stored in lower
        // case.
        ParseUser user = ParseUser.getQuery().whereEqualTo("email", email.toLowerCase()).getFirst();
        assertEquals("Grace Hopper", user.getString("name"));
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void anAddressAlreadyTakenIsRefusedByTheServerAndTheFormStays() throws Exception {
        // The first sign-up takes the address, and the logout lets the form be reached.
        String email = signUp("First Owner").getEmail();
        ParseUser.logOut();
        ECardFlow activity = openForm();
        fill(activity, R.id.create_new_user_name, "Second Owner");
        fill(activity, R.id.create_new_user_email, email);
        fill(activity, R.id.create_new_user_password, PASSWORD);
        fill(activity, R.id.create_new_user_password_02, PASSWORD);
        ((CheckBox) activity.findViewById(R.id.checkbox_police)).setChecked(true);

        assertEquals(activity.getString(R.string.v2_signin_fail), submit(activity));
        // After the refusal, the loader is hidden and the form stays open.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loader_box).getVisibility());
        assertTrue(page(activity) instanceof SignInFragment);
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void thePolicyLinkOpensThePolicyPage() {
        ECardFlow activity = openForm();
        activity.findViewById(R.id.text_police).performClick();
        Host.waitFor(() -> page(activity) instanceof PoliceFragment);
        // The policy text is the first child of the page's root view.
        TextView text = (TextView) ((ViewGroup) page(activity).getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.v2_police_text), text.getText().toString());
    }
}
