/*
 * Screen for searching addresses by keyword within a chosen country and optional village. The
 * search button stores the keyword and calls queryAddresses, which checks its length, starts
 * AddressManager's remote search and saves the country, village and keyword to preferences.
 * mQueryCallback filters the reply by village and hands it to AddressAdapter, which caches the
 * results as JSON so the next visit restores them in onCreate. Rows open TxListActivity for the
 * address or its project, or return the address coordinates to the caller through the map button.
 */
package com.bririlia.realprice.address;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.FilterActivity;
import com.bririlia.realprice.MainActivity;
import com.bririlia.realprice.R;
import com.bririlia.realprice.api.Address;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.utils.PrefUtils;
import com.bririlia.realprice.projects.ProjectManager;
import com.bririlia.realprice.tx.TxListActivity;
import com.bririlia.realprice.utils.LogEvent;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.views.BannerRotation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class AddressSearchActivity extends Activity {

    /**
     * Result extras that carry the chosen address coordinates back to the caller when a row's map
     * button is tapped.
     */
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";

    /**
     * Preference keys for the last search. The results key holds a JSON array of Address; it is
     * cleared when a new search starts and written again only when that search returns results.
     */
    private static final String PREF_KEY_PREV_SEARCH_ADDRESS_KEYWORD = "prev_search_address_keyword";
    private static final String PREF_KEY_PREV_SEARCH_ADDRESS_RESULTS = "prev_search_address_results";
    private static final String PREF_KEY_PREV_SEARCH_COUNTRY = "prev_search_country";
    private static final String PREF_KEY_PREV_SEARCH_VILLAGE = "prev_search_village";

    private final AddressAdapter mAdapter = new AddressAdapter();

    /**
     * Set from the edit text on each search button tap before queryAddresses runs, so that method
     * always finds it non-null.
     */
    private String mKeyword;
    /**
     * Village chosen for the current search, or null when the village spinner is at position 0.
     * mQueryCallback filters the reply by it.
     */
    private String mVillage;
    private View mLoading;
    private View mBtnSearch;
    private TextView mHint;
    private AppCompatSpinner mCountryFilter;
    private AppCompatSpinner mVillageFilter;
    private BannerRotation mBannerRotation;
    /**
     * Set once TxListActivity reports clear_tiles, and added to the map button's result so the
     * flag still reaches the caller.
     */
    private boolean mClearTiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_search);

        final EditText keyword = findViewById(R.id.edittext_keyword);
        mBtnSearch = findViewById(R.id.btn_search);
        mBtnSearch.setOnClickListener(view -> {
            String keywordText = keyword.getText().toString();
            LogEvent.onAddressSearch(view.getContext());
            mKeyword = keywordText;
            queryAddresses();
            // hide the soft keyboard
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        });

        final RecyclerView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new DividerItemDecoration(this,
                ((LinearLayoutManager)list.getLayoutManager()).getOrientation()));

        mLoading = findViewById(R.id.loading);
        mHint = findViewById(R.id.hint);

        String prevKeyword = PrefUtils.getString(this, null, PREF_KEY_PREV_SEARCH_ADDRESS_KEYWORD, "");
        keyword.setText(prevKeyword);

        // The country spinner must be set up first, because initVillageFilter picks its village
        // list by the selected country position.
        initCountryFilter();
        initVillageFilter();

        String jsonResults = PrefUtils.getString(this, null, PREF_KEY_PREV_SEARCH_ADDRESS_RESULTS, null);
        if (jsonResults != null) {
            // Cached results are shown with cacheResults false, so restoring them does not write
            // them back.
            ArrayList<Address> results = new Gson().fromJson(jsonResults, new TypeToken<ArrayList<Address>>(){}.getType());
            mAdapter.setResults(results, false, null);
        }

        SettingUtils.unsetUnreadIndicator(this, "unread_ind_address_search");
        mBannerRotation = findViewById(R.id.banner_rotation_container);
        LogEvent.onViewAddressSearch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBannerRotation.onResume("addr_search_rotation");
    }

    @Override
    public void onPause() {
        super.onPause();
        mBannerRotation.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TxListActivity's clear_tiles is handed on to the map, also with the map button's result.
        if (data != null && data.getBooleanExtra(TxListActivity.EXTRA_CLEAR_TILES, false)) {
            mClearTiles = true;
            // Setting the result now means the flag reaches the caller even if the user leaves
            // with the back button instead of the map button.
            setResult(resultCode, data);
        }
    }

    private void initCountryFilter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item_spinner, FilterActivity.COUNTRIES);
        mCountryFilter = findViewById(R.id.country_filter);
        mCountryFilter.setAdapter(adapter);

        // default to previous search
        String country = PrefUtils.getString(this, null, PREF_KEY_PREV_SEARCH_COUNTRY, null);
        if (country == null) {
            // default to global filter
            country = SettingUtils.getCountryRule(this);
        }
        // An empty country, or one not in COUNTRIES, leaves the spinner at its default selection.
        if (!TextUtils.isEmpty(country)) {
            for (int i = 0; i < FilterActivity.COUNTRIES.length; ++i) {
                if (FilterActivity.COUNTRIES[i].equals(country)) {
                    mCountryFilter.setSelection(i);
                    break;
                }
            }
        }

        mCountryFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new country rebuilds the village list for it and tries again to select the
                // saved village, which stays unselected if the new list lacks it.
                initVillageFilter();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // No-op
            }
        });
    }

    private void initVillageFilter() {
        int selection = mCountryFilter.getSelectedItemPosition();
        // VILLAGES is indexed by country position, so its rows must line up with COUNTRIES.
        String[] villages = FilterActivity.VILLAGES[selection];

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item_spinner, villages);
        mVillageFilter = findViewById(R.id.village_filter);
        mVillageFilter.setAdapter(adapter);

        // default to previous search
        String village = PrefUtils.getString(this, null, PREF_KEY_PREV_SEARCH_VILLAGE, null);
        // A null or empty saved village, as stored after a search with no village, leaves the list
        // at its first entry.
        if (TextUtils.isEmpty(village)) {
            return;
        }
        for (int i = 0; i < villages.length; ++i) {
            if (villages[i].equals(village)) {
                mVillageFilter.setSelection(i);
                break;
            }
        }
    }

    private void queryAddresses() {
        int pos = mCountryFilter.getSelectedItemPosition();
        String country = FilterActivity.COUNTRIES[pos];

        pos = mVillageFilter.getSelectedItemPosition();
        // Position 0 of the village list means no village filter.
        if (pos > 0) {
            mVillage = FilterActivity.VILLAGES[mCountryFilter.getSelectedItemPosition()][pos];
        } else {
            mVillage = null;
        }

        // Every occurrence of the country name is removed before the length check. A keyword made
        // of the country name plus two more characters leaves length 2, so it is rejected with a
        // hint and no request is sent.
        if (mKeyword.replace(country, "").length() < 3) {
            mAdapter.setResults(null, false, "請輸入長一點的關鍵字");
            return;
        }

        // The loading view stays visible and the button stays disabled until onFinished reverses
        // both.
        mLoading.setVisibility(View.VISIBLE);
        mBtnSearch.setEnabled(false);
        AddressManager.searchAddressByKeywordRemote(this, country, mKeyword, mQueryCallback);

        PrefUtils.setString(this, null, PREF_KEY_PREV_SEARCH_COUNTRY, country);
        PrefUtils.setString(this, null, PREF_KEY_PREV_SEARCH_VILLAGE, mVillage);
        PrefUtils.setString(this, null, PREF_KEY_PREV_SEARCH_ADDRESS_KEYWORD, mKeyword);
        // Old cached results are dropped now, so a search that fails or finds nothing leaves no
        // stale list to restore.
        PrefUtils.setString(this, null, PREF_KEY_PREV_SEARCH_ADDRESS_RESULTS, null);
    }

    private final AddressManager.SearchCallback mQueryCallback = new AddressManager.SearchCallback() {
        @Override
        public void onResults(ArrayList<Address> results) {
            // A null or empty reply shows the not-found hint and caches nothing.
            if (results != null && !results.isEmpty()) {
                if (TextUtils.isEmpty(mVillage)) {
                    mAdapter.setResults(results, true, null);
                } else {
                    ArrayList<Address> filteredResults = new ArrayList<>();
                    for (Address addr : results) {
                        // Village filtering is a substring match on the address text. If nothing
                        // matches, an empty list is cached and shown with no hint.
                        if (addr.addr.contains(mVillage)) {
                            filteredResults.add(addr);
                        }
                    }
                    mAdapter.setResults(filteredResults, true, null);
                }
            } else {
                mAdapter.setResults(null, false, "找不到結果，這個地址要有交易紀錄才會搜尋的到喔。\n\n" +
                        "先用路名搜尋看看，不要輸入完整的地址：\n例如『連城路』、『文化路一段』。");
            }
        }

        @Override
        public void onFinished() {
            // Posted to the UI thread, so it may be called from any thread. It runs after both
            // success and failure.
            runOnUiThread(() -> {
                mLoading.setVisibility(View.GONE);
                mBtnSearch.setEnabled(true);
            });
        }
    };

    class AddressAdapter extends RecyclerView.Adapter<AddressHolder> {

        /**
         * Null means no rows; getItemCount treats it as zero.
         */
        private ArrayList<Address> mResults;

        /**
         * A non-empty hint wins: the hint is shown and the rows are cleared, whatever results
         * holds. Otherwise the hint is hidden and results are shown. With cacheResults set,
         * results are first stored as JSON under the results key.
         */
        void setResults(ArrayList<Address> results, boolean cacheResults, String hint) {

            if (cacheResults) {
                String json = new Gson().toJson(results);
                PrefUtils.setString(AddressSearchActivity.this, null, PREF_KEY_PREV_SEARCH_ADDRESS_RESULTS, json);
            }

            runOnUiThread(() -> {
                if (!TextUtils.isEmpty(hint)) {
                    mHint.setText(hint);
                    mHint.setVisibility(View.VISIBLE);
                    mResults = null;
                } else {
                    mHint.setVisibility(View.GONE);
                    mResults = results;
                }
            });

            notifyDataSetChanged();
        }

        @Override
        public AddressHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View row = inflater.inflate(R.layout.list_item_address, viewGroup, false);
            return new AddressHolder(row);
        }

        @Override
        public void onBindViewHolder(AddressHolder holder, int position) {
            final Address address = mResults.get(position);
            // The country is the one last searched, which the spinner may no longer show. It is
            // stripped from the displayed address and used for the project lookup.
            final String country = PrefUtils.getString(AddressSearchActivity.this, null, PREF_KEY_PREV_SEARCH_COUNTRY,
                    FilterActivity.COUNTRIES[mCountryFilter.getSelectedItemPosition()]);

            holder.address.setText(address.addr.replace(country, ""));
            // Visited rows are blue and others black. Both colors are set because holders are
            // reused for other rows.
            if (VisitedAddressManager.isVisited(holder.address.getContext(), address)) {
                holder.address.setTextColor(Color.BLUE);
            } else {
                holder.address.setTextColor(Color.BLACK);
            }

            // A nonzero p is looked up with ProjectManager.getProjectInfo. The project name
            // appears only when that lookup returns a project.
            if (address.p != 0) {
                ProjectData.Project projInfo = ProjectManager.getProjectInfo(
                        AddressSearchActivity.this, country, address.p);
                if (projInfo != null) {
                    holder.project.setVisibility(View.VISIBLE);
                    holder.project.setText(projInfo.name);
                } else {
                    holder.project.setVisibility(View.GONE);
                }
            } else {
                holder.project.setVisibility(View.GONE);
            }

            // A latitude of 0 hides the map button and sets no listener on it.
            holder.map.setVisibility(address.lat == 0 ? View.GONE : View.VISIBLE);
            if (address.lat != 0) {
                // Returns RESULT_OK with the coordinates and the clear-tiles flag, then closes
                // this screen.
                holder.map.setOnClickListener(view -> {
                    LogEvent.onTapAddressOnSearch(view.getContext());
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_LAT, address.lat);
                    intent.putExtra(EXTRA_LNG, address.lng);
                    intent.putExtra(TxListActivity.EXTRA_CLEAR_TILES, mClearTiles);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                });
            }

            holder.itemView.setOnClickListener(view -> {
                LogEvent.onTapAddressOnSearch(view.getContext());
                VisitedAddressManager.setVisited(view.getContext(), address);
                // Rebinds the tapped row so it turns blue at once.
                notifyItemChanged(holder.getLayoutPosition());
                // With a nonzero p, TxListActivity opens at the project's coordinates and receives
                // the project as JSON. If no project is found, the tap only marks the row visited.
                if (address.p != 0) {
                    ProjectData.Project projInfo = ProjectManager.getProjectInfo(
                            view.getContext(), country, address.p);
                    if (projInfo != null) {
                        Intent intent = new Intent(view.getContext(), TxListActivity.class);
                        intent.putExtra("lat", projInfo.lat);
                        intent.putExtra("lng", projInfo.lng);
                        intent.putExtra("project", new Gson().toJson(projInfo));
                        // Any clear_tiles reply comes back through onActivityResult.
                        startActivityForResult(intent, MainActivity.REQUEST_CODE_CLEAR_TILE_CACHE);
                    }
                } else {
                    // Otherwise TxListActivity gets the country, a one-element address list and
                    // the address coordinates.
                    Intent intent = new Intent(view.getContext(), TxListActivity.class);
                    intent.putExtra("country", country);
                    intent.putExtra("addr_list", new String[] {address.addr});
                    intent.putExtra("lat", address.lat);
                    intent.putExtra("lng", address.lng);
                    startActivityForResult(intent, MainActivity.REQUEST_CODE_CLEAR_TILE_CACHE);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mResults == null ? 0 : mResults.size();
        }
    }

    /**
     * Holds one row's address text, project name and map button views.
     */
    static class AddressHolder extends RecyclerView.ViewHolder {

        final TextView address;
        final TextView project;
        final View map;

        AddressHolder(View row) {
            super(row);
            address = row.findViewById(R.id.address);
            project = row.findViewById(R.id.project);
            map = row.findViewById(R.id.btn_map);
        }
    }
}
