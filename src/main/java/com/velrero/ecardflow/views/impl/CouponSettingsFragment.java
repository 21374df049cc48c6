/*
 * Builds a settings screen of checkboxes from a category list kept in local storage. Categories
 * with no parent become group headers, and their direct children become checkboxes stored in the
 * default shared preferences. Before the screen is built, every child category without a stored
 * value is seeded to true, so new categories start checked. The standard preference list is then
 * wrapped in a custom layout, and the action bar title is set.
 */
package com.velrero.ecardflow.views.impl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.dto.Category;
import com.velrero.ecardflow.views.IPageView;

import java.util.ArrayList;
import java.util.List;

public class CouponSettingsFragment extends PreferenceFragment implements IPageView {
    private List<Category> categories;
    /**
     * Prefix for every checkbox key, so a child with id 7 is stored under COUPON-PREF_7.
     */
    private final String COUPON_PREF = "COUPON-PREF_";
    private IStorage storage;


    public CouponSettingsFragment() {
        super();
        storage = Application.getInstance().getLocalStorage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null result leaves the screen empty. The cast is unchecked, so the stored value must
        // be a list of Category.
        categories = (List<Category>) storage.get("lsQzgthJqA2A5sXdIoBIJwT2VcHi7EJ3Jd37hQIv");
        // Seeding runs before the checkboxes are created, so the persisted values are already in
        // place when the checkboxes are added to the screen.
        setPreferenceInitValues();
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        if (categories != null) {
            for (Category eachCategory : categories) {
                // Only direct children of a root are listed. With root 1, child 2 under 1 and
                // child 3 under 2, only 2 appears, because the parent of 3 is not a root.
                if (eachCategory.getParentId() == null) {
                    PreferenceCategory preferenceCategory = new PreferenceCategory(getActivity());
                    preferenceCategory.setTitle(eachCategory.getName());
                    root.addPreference(preferenceCategory);

                    // CheckBoxPreference
                    List<CheckBoxPreference> listPref = createPreferencesForGroup(eachCategory.getId());
                    for (CheckBoxPreference eachCheckBoxPreference : listPref) {
                        preferenceCategory.addPreference(eachCheckBoxPreference);
                    }
                }
            }
        }
        setPreferenceScreen(root);
        setTitle(getString(R.string.v2_home_config_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the usual preference list, which is placed inside
        // preferenceContainer. The custom layout is returned instead of that list.
        View original = super.onCreateView(inflater, container, savedInstanceState);
        View header = inflater.inflate(R.layout.v2_coupon_settings_pref, container, false);
        RelativeLayout preferenceContainer = (RelativeLayout) header.findViewById(R.id.preferenceContainer);
        preferenceContainer.addView(original);
        return header;
    }

    private List<CheckBoxPreference> createPreferencesForGroup(String categoryId) {
        List<CheckBoxPreference> listCheckBoxPreference = new ArrayList<CheckBoxPreference>();
        // Scans the whole list again for each root, so the work grows with the number of roots
        // times the number of categories.
        for (Category eachCategory : categories) {
            if (eachCategory.getParentId() != null && eachCategory.getParentId().equals(categoryId)) {
                CheckBoxPreference checkbox = new CheckBoxPreference(getActivity());
                checkbox.setTitle(eachCategory.getName());
                checkbox.setKey(COUPON_PREF + eachCategory.getId());
                checkbox.setPersistent(true);
                listCheckBoxPreference.add(checkbox);
            }
        }
        return listCheckBoxPreference;
    }

    private void setPreferenceInitValues() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        if (categories != null) {
            for (Category eachCategory : categories) {
                // Values already stored are kept, so only categories seen for the first time are
                // set to true. Root categories get no key.
                if (eachCategory.getParentId() != null && !prefs.contains(COUPON_PREF + eachCategory.getId())) {
                    editor.putBoolean(COUPON_PREF + eachCategory.getId(), true);
                    editor.apply();
                }
            }
        }
        editor.commit();
    }

    @Override
    public String getPageName() {
        return CouponSettingsFragment.class.getCanonicalName();
    }


    private void setTitle(String title) {
        TextView textView = (TextView) getActivity().getActionBar()
                .getCustomView()
                .findViewById(R.id.actionbar_navigation_text);
        textView.setText(title);
    }


}
