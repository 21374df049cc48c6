/*
 * Covers coupons from the server to the screen. handOut and category create the server records the
 * app reads. The first test checks which coupons My coupons lists and deletes them through the
 * long-press overlay. The second checks that Home stores the categories and that the coupon
 * settings show each parent as a group, with one checkbox per child that keeps the chosen value
 * across visits.
 */
package com.velrero.ecardflow;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velrero.ecardflow.dto.Category;
import com.velrero.ecardflow.views.impl.CouponSettingsFragment;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.MyCouponsFragment;

import org.junit.Test;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static com.velrero.ecardflow.HomeScreens.openFromDrawer;
import static com.velrero.ecardflow.HomeScreens.settle;
import static com.velrero.ecardflow.HomeScreens.tap;
import static com.velrero.ecardflow.HomeScreens.waitForInner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class CouponsTest extends AppTestCase {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Hands a coupon with a 40x20 image to the user, on the server, as the coupon service does. */
    private static void handOut(ParseUser user, String title, long startsIn, long endsIn, boolean deleted) throws ParseException {
        // Every coupon image is 40×20, the width checked later.
        ParseFile template = new ParseFile("coupon.png", Cards.png(Color.RED, 40, 20));
        template.save();
        ParseObject coupon = new ParseObject("Coupons");
        coupon.put("title", title);
        coupon.put("template", template);
        // Both dates are offsets from now; for example -DAY and DAY make a coupon that started
        // yesterday and ends tomorrow.
        coupon.put("date_start", new Date(System.currentTimeMillis() + startsIn));
        coupon.put("date_end", new Date(System.currentTimeMillis() + endsIn));
        coupon.put("deletedState", deleted);
        ParseObject received = new ParseObject("CouponReceived");
        received.put("coupon", coupon);
        received.put("user", user);
        // The coupon is never saved on its own; it reaches the server through the CouponReceived
        // record that points to it.
        received.save();
    }

    private static Set<String> titles(ListView list) {
        Set<String> titles = new HashSet<>();
        // Only rows currently laid out are read, and a set is used because the list order is not
        // checked.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.coupon_title)).getText().toString());
        return titles;
    }

    @Test
    public void myCouponsListsTheActiveCouponsWithTheirImagesAndALongPressDeletesOne() throws Exception {
        ParseUser user = signUp("Coupon Holder");
        handOut(user, "Coffee 2x1", -DAY, DAY, false);
        handOut(user, "Lunch -10%", -DAY, DAY, false);
        // Ended yesterday, so the list should leave it out, just as it leaves out the withdrawn
        // coupon below.
        handOut(user, "Expired", -2 * DAY, -DAY, false);
        handOut(user, "Withdrawn", -DAY, DAY, true);
        ECardFlow app = start(HomeFragment.class);

        openFromDrawer(app, R.id.item_05);
        ListView list = waitForInner(app, MyCouponsFragment.class).getView().findViewById(R.id.my_coupons);
        // Two rows: only the coupons that are current and not deleted.
        Host.waitFor(() -> list.getChildCount() == 2);
        assertEquals(Set.of("Coffee 2x1", "Lunch -10%"), titles(list));
        ImageView image = list.getChildAt(0).findViewById(R.id.coupon_image);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        View row = list.getChildAt(0);
        String deleted = ((TextView) row.findViewById(R.id.coupon_title)).getText().toString();
        // The long-press listener is called directly on the first row.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        settle();
        // The long press shows the row's blurred overlay with its delete button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.blurred_content).getVisibility());
        tap(row.findViewById(R.id.delete_button));
        Host.waitFor(() -> list.getChildCount() == 1);
        assertFalse(titles(list).contains(deleted));

        // The open overlay's coupon, bound again into another row as the list scrolls, is deleted
        // from there.
        View last = list.getChildAt(0);
        String alsoDeleted = ((TextView) last.findViewById(R.id.coupon_title)).getText().toString();
        list.getOnItemLongClickListener().onItemLongClick(list, last, 0, 0);
        settle();
        // The delete button is tapped on a freshly bound view of position 0, not the row that was
        // long-pressed, so the overlay's coupon must follow the binding.
        tap(list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button));
        Host.waitFor(() -> list.getChildCount() == 0);
        List<ParseObject> left = ParseQuery.getQuery("CouponReceived").whereEqualTo("user", user).include("coupon").find();
        // Only the expired and withdrawn coupons' records are left on the server, so both
        // deletions reached it.
        assertEquals(2, left.size());
        for (ParseObject received : left)
            assertFalse(List.of(deleted, alsoDeleted).contains(received.getParseObject("coupon").getString("title")));
    }

    private static ParseObject category(String name, ParseObject parent) throws ParseException {
        ParseObject category = new ParseObject("CouponCategory");
        category.put("name", name);
        if (parent != null)
            category.put("CouponCategoryParent", parent);
        category.save();
        return category;
    }

    @SuppressWarnings("unchecked")
    private static boolean stored(ParseObject category) {
        List<Category> stored = (List<Category>) Application.getInstance().getLocalStorage()
                .get("lsQzgthJqA2A5sXdIoBIJwT2VcHi7EJ3Jd37hQIv");
        // Nothing stored yet counts as not stored.
        return stored != null && stored.stream().anyMatch(each -> each.getId().equals(category.getObjectId()));
    }

    private static PreferenceCategory group(PreferenceScreen screen, String title) {
        // Finds the top-level group whose title matches, failing the test when there is none.
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            if (title.equals(screen.getPreference(i).getTitle()))
                return (PreferenceCategory) screen.getPreference(i);
        throw new AssertionError("no group " + title);
    }

    @Test
    public void homeFetchesTheCategoriesAndSettingsShowAParentWithACheckboxPerChildKeptAsChosen() throws Exception {
        // The random tag keeps these categories apart from any left on the server by earlier runs.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        ParseObject food = category("Food " + tag, null);
        ParseObject pizza = category("Pizza " + tag, food);
        category("Sushi " + tag, food);
        signUp("Coupon Chooser");
        ECardFlow app = start(HomeFragment.class);
        // Opening Home is what fetches the categories; the wait lasts until the child is stored.
        Host.waitFor(() -> stored(pizza));

        openFromDrawer(app, R.id.item_07);
        CouponSettingsFragment settings = waitForInner(app, CouponSettingsFragment.class);
        PreferenceCategory group = group(settings.getPreferenceScreen(), "Food " + tag);
        // One checkbox per child: Pizza and Sushi.
        assertEquals(2, group.getPreferenceCount());
        // A checkbox's preference key is "COUPON-PREF_" followed by the child's objectId.
        String key = "COUPON-PREF_" + pizza.getObjectId();
        CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
        assertEquals("Pizza " + tag, box.getTitle());
        // A new child starts out checked.
        assertTrue(box.isChecked());

        ListView list = settings.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == box)
                list.performItemClick(null, i, i);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default of true means only a stored false can pass this check.
        assertFalse(prefs.getBoolean(key, true));

        // Going to My coupons and back rebuilds the settings page.
        openFromDrawer(app, R.id.item_05);
        openFromDrawer(app, R.id.item_07);
        CouponSettingsFragment again = waitForInner(app, CouponSettingsFragment.class);
        // A new fragment instance, so the state shown below comes from storage, not from the old
        // page.
        assertNotEquals(settings, again);
        assertFalse(((CheckBoxPreference) again.findPreference(key)).isChecked());
    }
}
