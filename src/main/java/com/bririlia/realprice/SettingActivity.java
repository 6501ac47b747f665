/*
 * Lets the user choose transaction filters (city or county, time range, building type, building
 * age) and saves them. onCreate restores the last saved FilterSettings from JSON, or an empty one,
 * and each init method builds a spinner and preselects the saved value. Pressing apply runs
 * applyFilterRules, which stores two things: the spinner texts as FilterSettings JSON for
 * restoring this screen, and a map of rule keys to values. It then updates the user info and
 * returns RESULT_OK.
 */
package com.bririlia.realprice;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.utils.UserUtils;
import com.bririlia.realprice.utils.WindowInsetsUtils;
import com.bririlia.realprice.views.BannerRotation;
import com.google.gson.Gson;

import java.util.HashMap;

public class SettingActivity extends android.app.Activity {
    /**
     * These are the spinner entries for the city/county filter. When no saved country matches, the
     * first entry stays selected.
     */
    public static final String[] COUNTRIES = {"新北市", "台北市", "桃園市", "台中市", "高雄市", "台南市",
            "新竹縣", "新竹市", "基隆市", "宜蘭縣", "嘉義縣", "嘉義市", "苗栗縣", "南投縣",
            "雲林縣", "彰化縣", "屏東縣", "花蓮縣", "台東縣", "金門縣", "澎湖縣", "連江縣"};

    private FilterSettings mFilterSettings;
    private Spinner mCountryFilter;
    private Spinner mYearRangeFilter;
    private Spinner mBuildingTypeFilter;
    private Spinner mBuildingCurrentAgeFilter;
    private BannerRotation mBannerRotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        WindowInsetsUtils.apply(this);
        mBannerRotation = findViewById(R.id.banner_rotation_container);

        // A null string means nothing has been saved yet, so every field starts null and each
        // spinner falls back to its first entry.
        String filterSettingsJson = SettingUtils.getFilterSettings(this);
        if (filterSettingsJson != null) {
            mFilterSettings = new Gson().fromJson(filterSettingsJson, FilterSettings.class);
        } else {
            mFilterSettings = new FilterSettings();
        }

        // The type filter's listener dereferences mBuildingCurrentAgeFilter, which is assigned
        // only in initBuildingCurrentAgeFilter, so that method must also run here before
        // selections are delivered.
        initYearRangeFilter();
        initCountryFilter();
        initBuildingTypeFilter();
        initBuildingCurrentAgeFilter();

        findViewById(R.id.btn_apply).setOnClickListener(v -> {
            // Saving happens first, so the stored settings and rules are updated before the result
            // is returned and the screen closes.
            applyFilterRules();
            UserUtils.updateUserInfo(v.getContext());
            setResult(Activity.RESULT_OK);
            finish();
        });

        SettingUtils.unsetUnreadIndicator(this, "unread_ind_filter");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBannerRotation.onResume("setting");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBannerRotation.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBannerRotation != null) {
            mBannerRotation.onDestroy();
        }
    }

    private void initYearRangeFilter() {
        String[] yearRanges = new String[]{"不限", "近1年", "近3年"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item_spinner, yearRanges);
        mYearRangeFilter = findViewById(R.id.year_range_filter);
        mYearRangeFilter.setAdapter(adapter);
        // applyFilterRules leaves yearRange null when "不限" (no limit) is chosen, so null maps back
        // to that first entry here.
        if (mFilterSettings.yearRange == null) {
            mFilterSettings.yearRange = yearRanges[0];
        }
        // The loop has no break, but the entries are distinct, so at most one index matches.
        for (int i = 0, size = yearRanges.length; i < size; i++) {
            if (yearRanges[i].equals(mFilterSettings.yearRange)) {
                mYearRangeFilter.setSelection(i);
            }
        }
    }

    private void initCountryFilter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item_spinner, COUNTRIES);
        mCountryFilter = findViewById(R.id.country_filter);
        mCountryFilter.setAdapter(adapter);
        for (int i = 0, size = COUNTRIES.length; i < size; i++) {
            if (COUNTRIES[i].equals(mFilterSettings.country)) {
                mCountryFilter.setSelection(i);
                break;
            }
        }
    }

    private void initBuildingTypeFilter() {
        String[] buildingTypes = new String[]{"不限", "住宅大樓/華廈", "公寓", "透天厝", "店面", "土地"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item_spinner, buildingTypes);
        mBuildingTypeFilter = findViewById(R.id.building_type_filter);
        mBuildingTypeFilter.setAdapter(adapter);
        // A null type leaves the spinner at position 0, "不限".
        if (mFilterSettings.buildingType != null) {
            for (int i = 0, size = buildingTypes.length; i < size; i++) {
                String type = buildingTypes[i];
                // A saved "住宅大樓" or "華廈" on its own selects the combined "住宅大樓/華廈" entry. The
                // combined string itself matches through the plain equality check below, because
                // applyFilterRules stores the spinner text.
                if (type.equals("住宅大樓/華廈") &&
                        (mFilterSettings.buildingType.equals("住宅大樓") ||
                                mFilterSettings.buildingType.equals("華廈"))) {
                    mBuildingTypeFilter.setSelection(i);
                    break;
                }
                if (type.equals(mFilterSettings.buildingType)) {
                    mBuildingTypeFilter.setSelection(i);
                    break;
                }
            }
        }
        mBuildingTypeFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Land is detected by the displayed text, which assumes the root of
                // list_item_spinner is a TextView; a null view counts as not land.
                boolean landSelected = view != null && "土地".contentEquals(((TextView) view).getText());

                if (landSelected) {
                    // For land, the age filter is reset to "不限", disabled and dimmed to alpha 0.4;
                    // any other type re-enables it at full opacity.
                    mBuildingCurrentAgeFilter.setSelection(0);
                }
                mBuildingCurrentAgeFilter.setEnabled(!landSelected);
                mBuildingCurrentAgeFilter.setAlpha(landSelected ? 0.4f : 1.0f);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initBuildingCurrentAgeFilter() {
        String[] buildingCurrentAges = new String[]{"不限", "小於10年", "10~20年", "20~30年", "大於30年"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item_spinner, buildingCurrentAges);
        mBuildingCurrentAgeFilter = findViewById(R.id.building_current_age_filter);
        mBuildingCurrentAgeFilter.setAdapter(adapter);
        // An unmatched or null saved age leaves the spinner at position 0.
        for (int i = 0, size = buildingCurrentAges.length; i < size; i++) {
            if (buildingCurrentAges[i].equals(mFilterSettings.buildingCurrentAge)) {
                mBuildingCurrentAgeFilter.setSelection(i);
                break;
            }
        }
    }

    private void applyFilterRules() {
        HashMap<String, String> rules = new HashMap<>();
        // The object is built fresh rather than edited, so fields not written here (price,
        // buildingArea) are null in the saved JSON.
        FilterSettings filterSettings = new FilterSettings();

        filterSettings.country = mCountryFilter.getSelectedItem().toString();
        // The country list has no "any" entry, so country is the one rule that is always present.
        rules.put("country", filterSettings.country);

        String yearRange = mYearRangeFilter.getSelectedItem().toString();
        // Position 0 ("不限") adds no rule and leaves yearRange null, which initYearRangeFilter
        // reads back as the first entry.
        if (mYearRangeFilter.getSelectedItemPosition() != 0) {
            rules.put("year_range", yearRange);
            filterSettings.yearRange = yearRange;
        }

        int selectedBuildingTypePosition = mBuildingTypeFilter.getSelectedItemPosition();
        // The display text is saved even at position 0, but only non-zero positions become rules.
        filterSettings.buildingType = mBuildingTypeFilter.getSelectedItem().toString();
        if (selectedBuildingTypePosition != 0) {
            String buildingType = mBuildingTypeFilter.getSelectedItem().toString();
            // The rule value drops the slash, so "住宅大樓/華廈" is sent as "住宅大樓華廈", while the settings
            // keep the slashed text for restoring the spinner.
            if ("住宅大樓/華廈".equals(buildingType)) {
                buildingType = "住宅大樓華廈";
            }
            rules.put("building_type", buildingType);
        }

        int selectedBuildingCurrentAgePosition = mBuildingCurrentAgeFilter.getSelectedItemPosition();
        filterSettings.buildingCurrentAge = mBuildingCurrentAgeFilter.getSelectedItem().toString();
        if (selectedBuildingCurrentAgePosition != 0) {
            String buildingCurrentAgeRange = null;
            // Positions map to bracketed age ranges under the key construction_date, with an open
            // end where needed. For example, position 2 ("10~20年") gives "[10,20]" and position 4
            // ("大於30年") gives "[30,]".
            switch (selectedBuildingCurrentAgePosition) {
                case 1:
                    buildingCurrentAgeRange = "[,10]";
                    break;
                case 2:
                    buildingCurrentAgeRange = "[10,20]";
                    break;
                case 3:
                    buildingCurrentAgeRange = "[20,30]";
                    break;
                case 4:
                    buildingCurrentAgeRange = "[30,]";
                    break;
            }
            // The switch has no default branch, so a position beyond 4 leaves the range null and
            // no rule is added.
            if (!TextUtils.isEmpty(buildingCurrentAgeRange)) {
                rules.put("construction_date", buildingCurrentAgeRange);
            }
        }

        // Both stores are written from the same selection, so the saved JSON and the rules map
        // stay consistent.
        mFilterSettings = filterSettings;
        SettingUtils.setFilterSettings(this, new Gson().toJson(filterSettings));
        SettingUtils.setFilterRules(this, rules);
    }

    /**
     * Gson serialises this class to and from JSON by field name, so renaming a field stops
     * previously saved values from loading into it.
     */
    public static class FilterSettings {
        public String yearRange;
        public String country;
        public String price;
        public String buildingType;
        public String buildingArea;
        public String buildingCurrentAge;
    }
}
