/*
 * Shows the recorded transactions for either one project or a set of addresses, fetched from the
 * backend, as tabbed pages of grouped transactions. onCreate reads either a project or an address
 * list from the intent, builds the header and the favorite and report buttons, then calls
 * queryAll. The request's callback fills mTxs, and showTransactions then sorts and groups them,
 * derives per-type unit prices and same-address chains, and names the tabs. MyPagerAdapter reads
 * the resulting shared fields (mTxGroups, mTabNames, mParkingSlotUnitPrices, mTxsSameAddr) to
 * build one fragment per group, so those fields must be set before the adapter is attached.
 */
package com.bririlia.realprice.tx;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.bririlia.realprice.R;
import com.bririlia.realprice.api.BackendApi;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.api.RetrofitHelper;
import com.bririlia.realprice.api.Transaction;
import com.bririlia.realprice.common.utils.LogUtils;
import com.bririlia.realprice.projects.ProjectManager;
import com.bririlia.realprice.projects.ReportProblemsActivity;
import com.bririlia.realprice.utils.AskForReview;
import com.bririlia.realprice.utils.FavoriteUtils;
import com.bririlia.realprice.utils.LogEvent;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.utils.UserUtils;
import com.bririlia.realprice.views.BannerRotation;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

/**
 * Activity that lists transactions for a project or an address list and lets the user favorite or
 * report it; its results reach the pages only through the payload built in MyPagerAdapter.getItem.
 */
public class TxListActivity extends FragmentActivity {
  private static final String TAG = "TxListActivity";

  /**
   * Intent extra keys, read here and also written into the intents and results this activity
   * sends.
   */
  public static final String EXTRA_COUNTRY = "country";
  public static final String EXTRA_ADDR_LIST = "addr_list";
  public static final String EXTRA_PROJECT = "project";
  public static final String EXTRA_LAT = "lat";
  public static final String EXTRA_LNG = "lng";
  public static final String EXTRA_FILTER_DESC = "filter_desc";
  public static final String EXTRA_PARKING_SLOT_UNIT_PRICES = "parking_slot_unit_prices";
  public static final String EXTRA_CLEAR_TILES = "clear_tiles";

  private PagerSlidingTabStrip mSlidingTabNames;
  private ViewPager mPager;

  private View mLoading;
  private View mEmpty;
  private BannerRotation mBannerRotation;

  /**
   * Every transaction returned by the current query, cleared by queryAll and re-sorted newest
   * first by showTransactions.
   */
  private final ArrayList<Transaction> mTxs = new ArrayList<>();
  /**
   * Set only on the address path, where onCreate guarantees at least one element; it stays null
   * when a project is given.
   */
  private String[] mAddrArr;
  /**
   * Non-presale, non-land transactions keyed by tx.addr, each list newest first; it is never
   * cleared, so a second showTransactions run would append to it.
   */
  private final HashMap<String, ArrayList<Transaction>> mTxsSameAddr = new HashMap<>();

  /**
   * Groups in tab order, with the project-info group first when present; stays null until
   * showTransactions runs, which makes getCount return 0.
   */
  private ArrayList<Transaction.TxGroup> mTxGroups;
  private ArrayList<String> mTabNames;
  /**
   * True only when no transaction is land; then a single project-info page is shown and the tab
   * strip is hidden.
   */
  private boolean mShowProjectInfo = false;
  /**
   * Unit price per tx.pt value, filled in step 0 of showTransactions and shared with every page.
   */
  private final HashMap<String, Double> mParkingSlotUnitPrices = new HashMap<>();

  private double mLat;
  private double mLng;
  private ProjectData.Project mProject;

  /**
   * Set when the user is sent to the notification settings, so onResume knows to re-check the
   * setting once on return.
   */
  private boolean mRequestingPushNotifications;

  /**
   * Chooses between project mode (EXTRA_PROJECT JSON present) and address mode (EXTRA_ADDR_LIST),
   * sets up the header, favorite and report controls, then starts the query; in address mode an
   * absent or empty list finishes the activity before any view setup.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_tx_list);

    Intent intent = getIntent();
    mLat = intent.getDoubleExtra(EXTRA_LAT, 0);
    mLng = intent.getDoubleExtra(EXTRA_LNG, 0);

    // Project mode: the project arrives as JSON and is parsed with Gson into mProject, which later
    // decides the query endpoint and the favorite key.
    String projectJson = intent.getStringExtra(EXTRA_PROJECT);
    if (projectJson != null) {
      Gson gson = new Gson();
      mProject = gson.fromJson(projectJson, ProjectData.Project.class);
      findViewById(R.id.project).setVisibility(View.VISIBLE);

      TextView projectNameTV = findViewById(R.id.project_name);
      projectNameTV.setText(mProject.name);

      if(!TextUtils.isEmpty(mProject.getCompany())) {
        TextView companyTV = findViewById(R.id.project_company);
        companyTV.setText(mProject.getCompany());
      }

      ProjectManager.addInterestedProject(this, mProject);

      // Shows a hint for user to opt in push notifications
      if (!UserUtils.areNotificationsEnabled(this)) {
        // The hint opens the system notification settings for this package; onResume hides it once
        // notifications are found enabled.
        View hint = findViewById(R.id.hint_enable_push_notifications);
        hint.setVisibility(View.VISIBLE);
        hint.setOnClickListener(v -> {
          mRequestingPushNotifications = true;
          startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                  .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
          );
        });
      }
    }
    else {
      mAddrArr = intent.getStringArrayExtra(EXTRA_ADDR_LIST);
      if(mAddrArr == null || mAddrArr.length == 0) {
        // Returning right after finish is required, since later code indexes mAddrArr[0].
        finish();
        return;
      }

      TextView address = findViewById(R.id.address);
      address.setVisibility(View.VISIBLE);
      address.setText(mAddrArr[0]);
    }

    mSlidingTabNames = findViewById(R.id.tabs);
    mPager = findViewById(R.id.pager);

    mLoading = findViewById(R.id.loading);
    mEmpty = findViewById(R.id.tx_list_empty);

    final View btnFavorite = findViewById(R.id.btn_fav);
    final ImageView icFavorite = findViewById(R.id.ic_fav);
    // The star reflects the current favorite state, keyed by the project when present, otherwise
    // by the first address.
    if(mProject != null)
      icFavorite.setImageResource(FavoriteUtils.isFavorite(mProject) ? R.drawable.ic_star_filled :
              R.drawable.ic_star);
    else
      icFavorite.setImageResource(FavoriteUtils.isFavorite(mAddrArr[0]) ? R.drawable.ic_star_filled :
              R.drawable.ic_star);

    // Tapping the star removes an existing favorite at once; otherwise it opens a dialog to add
    // one with a directory and an optional note.
    btnFavorite.setOnClickListener((view) -> {
      Intent result = new Intent();
      result.putExtra(EXTRA_CLEAR_TILES, true);
      // Any tap, whether adding or removing, sets a result with EXTRA_CLEAR_TILES true for the
      // calling activity.
      setResult(16, result);

      if(mProject != null) {
        if (FavoriteUtils.isFavorite(mProject)) {
          FavoriteUtils.delete(view.getContext(), mProject);
          icFavorite.setImageResource(R.drawable.ic_star);
          LogEvent.deleteFavorite(view.getContext());
          return;
        }
      } else if (FavoriteUtils.isFavorite(mAddrArr[0])) {
        FavoriteUtils.delete(view.getContext(), mAddrArr[0]);
        icFavorite.setImageResource(R.drawable.ic_star);
        LogEvent.deleteFavorite(view.getContext());
        return;
      }

      // Reached only when the item is not yet a favorite; the removal branches above return early.
      AlertDialog modal = new AlertDialog.Builder(view.getContext()).setView(R.layout.dialog_add_favorite).show();
      TextView addressText = modal.findViewById(R.id.address);
      addressText.setText(mProject != null ? mProject.name : mAddrArr[0]);

      // The spinner shows the directory options in order; its positions are interpreted the same
      // way in the add handler below.
      final ArrayList<String> dirOpts = FavoriteUtils.getDirectoryOptions();
      final String[] dirArr = new String[dirOpts.size()];
      dirOpts.toArray(dirArr);
      final Spinner dirSpinner = modal.findViewById(R.id.directories);
      ArrayAdapter arrAdapter = new ArrayAdapter(view.getContext(), R.layout.list_item_spinner, dirArr);
      dirSpinner.setAdapter(arrAdapter);

      final TextFieldBoxes directoryInput = modal.findViewById(R.id.directory_input);
      dirSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // Position 1 is the option that reveals the text box for a new directory name; every
          // other position hides it.
          directoryInput.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
          directoryInput.requestFocus();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });

      // Builds the favorite from this screen's state and saves it; on a directory error the dialog
      // stays open so the user can correct the name.
      modal.findViewById(R.id.btn_add).setOnClickListener((modalView) -> {
        FavoriteUtils.Favorite favorite = new FavoriteUtils.Favorite();
        favorite.addresses = mAddrArr;
        favorite.lat = mLat;
        favorite.lng = mLng;
        favorite.project = mProject;
        favorite.filterRules = SettingUtils.getFilterRules(modalView.getContext());
        // The country comes from the intent when given, otherwise from the saved setting, matching
        // the choice made in queryTransactions.
        String countryRule = getIntent().getStringExtra(TxListActivity.EXTRA_COUNTRY);
        favorite.country = countryRule == null ? SettingUtils.getCountryRule(this) : countryRule;

        // Position 0 files the favorite with no directory, position 1 creates a new one from the
        // typed name, and any higher position reuses that existing option by index.
        int dirPosition = dirSpinner.getSelectedItemPosition();
        if (dirPosition == 0) {
          favorite.directory = null;
        } else if (dirPosition == 1) {
          String name = ((ExtendedEditText) directoryInput.findViewById(R.id.directory_edit_text)).getText().toString();
          // A negative code from createDir means the directory was not created; -1, -2 and -3 each
          // show their own message and the favorite is not saved.
          int code = FavoriteUtils.createDir(modalView.getContext(), name);
          if (code < 0) {
            switch (code) {
              case -1:
                Snackbar.make(modalView, "請輸入目錄名稱", Snackbar.LENGTH_SHORT).show();
                break;
              case -2:
                Snackbar.make(modalView, "目錄已經存在", Snackbar.LENGTH_SHORT).show();
                break;
              case -3:
                Snackbar.make(modalView, "不合法的目錄名稱", Snackbar.LENGTH_SHORT).show();
                break;
            }
            return;
          } else {
            favorite.directory = name;
          }
        } else {
          favorite.directory = FavoriteUtils.getDirectoryOptions().get(dirPosition);
        }

        // An empty note is left unset rather than stored as an empty string.
        ExtendedEditText notes = modal.findViewById(R.id.note);
        if (!TextUtils.isEmpty(notes.getText().toString()))
          favorite.note = notes.getText().toString();

        FavoriteUtils.add(modalView.getContext(), favorite);

        icFavorite.setImageResource(R.drawable.ic_star_filled);
        modal.dismiss();
        LogEvent.addFavorite(modalView.getContext());
        Snackbar.make(icFavorite, R.string.favorite_added, Snackbar.LENGTH_SHORT).show();
      });
    });

    // Sets up report button if this list is for a project.
    if(mProject != null) {
      // Passes the project's own coordinates and its JSON, not the intent's lat and lng, to the
      // report screen.
      final View btnReport = findViewById(R.id.btn_report);
      btnReport.setVisibility(View.VISIBLE);
      btnReport.setOnClickListener(view -> {
        final Intent reportIntent = new Intent(view.getContext(), ReportProblemsActivity.class);
        reportIntent.putExtra(EXTRA_LAT, mProject.lat);
        reportIntent.putExtra(EXTRA_LNG, mProject.lng);
        reportIntent.putExtra(EXTRA_PROJECT, new Gson().toJson(mProject));
        startActivity(reportIntent);
      });
    }

    mBannerRotation = findViewById(R.id.banner_rotation_container);

    // The query runs after all views are bound, because its callbacks touch mLoading, mPager and
    // the tab strip.
    queryAll();

    SettingUtils.unsetUnreadIndicator(this, "unread_ind_address_picker");

    LogEvent.onViewTransactionList(this);
    AskForReview.ask(this);
  }

  /**
   * Resumes banner rotation and, only on return from notification settings, hides the hint and
   * refreshes user info if the user enabled notifications.
   */
  @Override
  public void onResume() {
    super.onResume();

    mBannerRotation.onResume("tx_list");

    if (mRequestingPushNotifications) {
      // The flag is cleared first so later resumes do not repeat the check or log the opt-in
      // twice.
      mRequestingPushNotifications = false;
      if (UserUtils.areNotificationsEnabled(this)) {
        findViewById(R.id.hint_enable_push_notifications).setVisibility(View.GONE);
        UserUtils.updateUserInfo(this);
        LogEvent.onOptInPushNotifications(this);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    mBannerRotation.onPause();
  }

  /**
   * Clears mTxs, shows the loading view and requests transactions; onDone hides loading and builds
   * the pages, onError hides loading and shows a connection snackbar.
   */
  private void queryAll() {
    QueryCallback callback = new QueryCallback() {
      @Override
      public void onDone() {
        mLoading.setVisibility(View.GONE);
        showTransactions();
      }

      @Override
      public void onError(Throwable error) {
        mLoading.setVisibility(View.GONE);
        Snackbar.make(mPager, R.string.connection_failed, Snackbar.LENGTH_SHORT)
                .show();
      }
    };

    mTxs.clear();

    // The key is the project id, or the addresses joined by commas, such as "A,B" for two
    // addresses.
    String cacheKey = mProject != null ? mProject.id :
            TextUtils.join(",", mAddrArr);

    mLoading.setVisibility(View.VISIBLE);
    queryTransactions(cacheKey, callback);
  }

  /**
   * Completion hooks for queryTransactions, so its caller decides how the UI reacts.
   */
  private interface QueryCallback {
    void onDone();

    void onError(Throwable error);
  }

  /**
   * Sends one request by project id or by encoded address key and appends the results to mTxs
   * before calling back.
   */
  private void queryTransactions(String cacheKey, QueryCallback callback) {
    Callback<ArrayList<Transaction>> reqCallback = new Callback<ArrayList<Transaction>>() {
      @Override
      public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {
        // A non-200 response is only logged; neither onDone nor onError runs, so the loading view
        // stays visible.
        if (HttpURLConnection.HTTP_OK != response.code()) {
          LogUtils.d(TAG, "errCode", response.code());
          return;
        }

        ArrayList<Transaction> results = response.body();
        // A null body adds nothing, so showTransactions then shows the empty view.
        if (results != null)
          mTxs.addAll(results);

        if (callback != null)
          callback.onDone();
      }

      @Override
      public void onFailure(Call<ArrayList<Transaction>> call, Throwable throwable) {
        LogUtils.d(TAG, "onFailure", throwable);
        if (callback != null)
          callback.onError(throwable);
      }
    };

    String token = SettingUtils.getFcmToken(this);
    String version = SettingUtils.getAppVersion(this);

    // The project endpoint is used only for a project with a non-empty id; otherwise the address
    // endpoint is tried with cacheKey.
    if(mProject != null && !TextUtils.isEmpty(mProject.id)) {
      BackendApi client = RetrofitHelper.getClient(TAG, BackendApi.class);
      Call<ArrayList<Transaction>> req = client.queryTxsByProject(mProject.id, token, version);
      req.enqueue(reqCallback);
    } else {
      String country = getIntent().getStringExtra(TxListActivity.EXTRA_COUNTRY);
      if (country == null)
        country = SettingUtils.getCountryRule(this);
      LogUtils.d(TAG, country, cacheKey);

      // With a null key no request is sent and the callback never fires.
      if (cacheKey != null) {
        // The address key is sent as Base64 of its UTF-8 bytes.
        cacheKey = Base64.encodeToString(cacheKey.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

        BackendApi client = RetrofitHelper.getClient(TAG, BackendApi.class);
        Call<ArrayList<Transaction>> req = client.queryTxsByAddresses(country, cacheKey, token, version);
        req.enqueue(reqCallback);
      } else {
        LogUtils.d(TAG, "cache key is null");
      }
    }
  }

  /**
   * Runs once per successful query and turns mTxs into ordered groups, tab titles and the pager
   * adapter.
   */
  private void showTransactions() {
    // With no transactions only the empty view is shown, and no adapter is set, so the pager stays
    // blank.
    if (mTxs.isEmpty()) {
      mEmpty.setVisibility(View.VISIBLE);
      return;
    }

    // Sorts by transaction date, newest first.
    Collections.sort(mTxs, (o1, o2) -> -o1.getSafeTransactionDate().compareTo(o2.getSafeTransactionDate()));

    // Step #0. Compute parking slot's unit prices.
    {
      // Per tx.pt value, holds the running sums of tx.pa, tx.pp and the count of qualifying
      // transactions.
      final HashMap<String, Double[]> parkingAreaSum = new HashMap<>();
      for (Transaction tx : mTxs) {
        // Skips transactions with an empty tx.pt, a zero tx.pa or tx.pp, or more than 36 months
        // since the transaction.
        if(TextUtils.isEmpty(tx.pt) || tx.pa == 0 || tx.pp == 0
                || tx.getMonthsAfterTransaction() > 36 /* Only refer to data of the last 36 months */)
          continue;

        Double[] sums = parkingAreaSum.get(tx.pt);
        if(sums == null) {
          sums = new Double[]{0.0, 0.0, 0.0};
          parkingAreaSum.put(tx.pt, sums);
        }
        sums[0] += tx.pa;
        sums[1] += tx.pp;
        ++sums[2];
      }

      if(!parkingAreaSum.isEmpty()) {
        for(String type : parkingAreaSum.keySet()) {
          Double[] sums = parkingAreaSum.get(type);
          // A type needs at least two qualifying transactions, so a type seen once gets no unit
          // price.
          if(sums[2] < 2) {
            LogUtils.d(TAG, type, "data not enough");
            continue;
          }

          // For example, two transactions of one type with tx.pa 10 and 20 and tx.pp 100 and 200
          // give sums 30, 300 and 2, so the price is 300 divided by getAreaDouble(30), then by
          // 10000.
          double unitPrice = sums[1] / Transaction.getAreaDouble(sums[0]) / 10000;
          mParkingSlotUnitPrices.put(type, unitPrice);
        }
      }
    }

    // Step #1. Groups by building type, floors, construction date.
    final HashMap<String, ArrayList<Transaction>> txsByGroupKey = new HashMap<>();
    for (Transaction tx : mTxs) {
      // The group key concatenates building type, tx.tf and tx.cd, so transactions sharing all
      // three fall into one tab.
      final String key = tx.getBuildingType() + tx.tf + tx.cd;

      ArrayList<Transaction> txList = txsByGroupKey.get(key);
      if (txList == null) {
        txList = new ArrayList<>();
        txsByGroupKey.put(key, txList);
      }

      txList.add(tx);

      // Links previous transactions at the same address, skipping presale and land transactions.
      if (tx.isPresale() || tx.isLand())
        continue;

      // Because mTxs is sorted newest first, each address list grows from newest to oldest.
      txList = mTxsSameAddr.get(tx.addr);
      if (txList == null) {
        txList = new ArrayList<>();
        mTxsSameAddr.put(tx.addr, txList);
      }

      // The last entry in the list is the next newer transaction at the address, so it gets this
      // one as its previous; for dates 2022, 2020 and 2018 at one address, 2022 links to 2020 and
      // 2020 to 2018.
      if (tx.getPrevTransaction() == null && !txList.isEmpty())
        txList.get(txList.size() - 1).setPrevTransaction(tx);

      txList.add(tx);
    }

    // Step #2. Builds transaction groups.
    final ArrayList<Transaction.TxGroup> txGroups = new ArrayList<>();
    {
      // Project info is shown unless any transaction is land.
      mShowProjectInfo = true;
      for(Transaction tx : mTxs) {
        if(tx.isLand()) {
          mShowProjectInfo = false;
          break;
        }
      }
      if(mShowProjectInfo)
        txGroups.add(
                new Transaction.TxGroupProjectInfo(mTxs));

      // In project-info mode getCount returns 1, so the tab strip is hidden because only that page
      // exists.
      mSlidingTabNames.setVisibility(mShowProjectInfo ? View.GONE : View.VISIBLE);

      // Newest group first.
      final ArrayList<ArrayList<Transaction>> txGroupList = new ArrayList<>(txsByGroupKey.values());
      // Each group's first element is its newest transaction, since groups were filled in sorted
      // order, so this orders groups newest first.
      Collections.sort(txGroupList, (o1, o2) -> -o1.get(0).getSafeTransactionDate()
              .compareTo(o2.get(0).getSafeTransactionDate()));

      for (ArrayList<Transaction> txList : txGroupList) {
        txGroups.add(new Transaction.TxGroup(txList));
      }
    }

    final boolean allFloorsSame;
    final boolean allConstructDateSame;
    {
      boolean allFloorsSameTmp = true;
      boolean allConstructDateSameTmp = true;
      // Compares each group with the one before it; a pair whose earlier member is the
      // project-info group is skipped, because that group is not a floor or date group.
      for (int i = 1; i < txGroups.size(); ++i) {
        Transaction tx = txGroups.get(i);
        Transaction prevTx = txGroups.get(i - 1);
        if (!(prevTx instanceof Transaction.TxGroupProjectInfo)) {
          if (!tx.tf.equals(prevTx.tf))
            allFloorsSameTmp = false;

          // Presale groups are left out of the construction-date comparison.
          if (!tx.isPresale() && !tx.cd.equals(prevTx.cd))
            allConstructDateSameTmp = false;
        }
      }
      allFloorsSame = allFloorsSameTmp;
      allConstructDateSame = allConstructDateSameTmp;
    }

    // Builds one title per group: when every group shares floors and construction date, titles
    // show the count; otherwise they show floors, age, or both, whichever differ.
    mTabNames = new ArrayList<>();
    for(Transaction txGroup : txGroups) {
      if(txGroup instanceof Transaction.TxGroupProjectInfo) {
        mTabNames.add("資訊總覽");
      } else if (txGroup.isPresale()) {
        // Presale groups show the count when all floors match, otherwise the total floors; a group
        // whose bt equals "店面" gets its own presale label.
        if(txGroup.bt.equals("店面"))
          mTabNames.add("預售店面" + (allFloorsSame ? ("(" + txGroup.txs.size() + "筆)") : ("(" + txGroup.getTotalFloors() + ")")));
        else
          mTabNames.add("預售交易" + (allFloorsSame ? ("(" + txGroup.txs.size() + "筆)") : ("(" + txGroup.getTotalFloors() + ")")));
      } else if(allFloorsSame && allConstructDateSame) {
        mTabNames.add(txGroup.bt + "(" + txGroup.txs.size() + "筆)");
      } else if(!allFloorsSame && !allConstructDateSame) {
        mTabNames
                .add(txGroup.bt + "(" + txGroup.getTotalFloors() + "/" + txGroup.getCurrentAge() + ")");
      } else if(!allFloorsSame) {
        mTabNames.add(txGroup.bt + " (" + txGroup.getTotalFloors() + ")");
      } else {
        mTabNames.add(txGroup.bt + " (" + txGroup.getCurrentAge() + ")");
      }
    }

    // Published only after the titles are built, since the adapter reads both lists by the same
    // position.
    mTxGroups = txGroups;

    // A new adapter is created per run, and the tab strip must be bound after setAdapter so it
    // reads the new titles.
    mPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(),
            FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT));
    // Keeps up to ten pages on each side of the current one alive, so switching tabs does not
    // rebuild their fragments.
    mPager.setOffscreenPageLimit(10);
    mSlidingTabNames.setViewPager(mPager);
  }


  /**
   * Builds each page from the shared fields; a project-info group gets a ProjectInfoFragment with
   * all groups and coordinates, and every other group gets a TxListFragment.
   */
  private class MyPagerAdapter extends FragmentPagerAdapter {
    MyPagerAdapter(FragmentManager fm, int behavior) {
      super(fm, behavior);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return mTabNames.get(position);
    }

    /**
     * The payload shares the activity's maps and arrays with the fragment; only the project-info
     * page also receives the full group list and the intent coordinates.
     */
    @Override
    public Fragment getItem(int position) {
      TxPayload txPayload = new TxPayload();
      txPayload.txGroup = mTxGroups.get(position);
      txPayload.parkingSlotUnitPrices = mParkingSlotUnitPrices;
      txPayload.addrArr = mAddrArr;
      txPayload.txsSameAddr = mTxsSameAddr;
      txPayload.project = mProject;

      if(txPayload.txGroup instanceof Transaction.TxGroupProjectInfo) {
        txPayload.txGroups = mTxGroups;
        txPayload.lat = mLat;
        txPayload.lng = mLng;

        return ProjectInfoFragment.getInstance(TxListActivity.this, txPayload);
      } else {
        return TxListFragment.getInstance(TxListActivity.this, txPayload, null);
      }
    }

    /**
     * Returns 0 before showTransactions sets mTxGroups, 1 in project-info mode (the info group is
     * first), otherwise one page per group.
     */
    @Override
    public int getCount() {
      if(mTxGroups == null)
        return 0;
      return mShowProjectInfo ? 1 : mTxGroups.size();
    }
  }
}
