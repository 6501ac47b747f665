/*
 * Runs the app's main map screen: a Google map with a tile overlay of address and project dots, a
 * region circle with a backend summary of the area inside it, a card for the item nearest the
 * circle's center, and a drawer of links to other screens. Startup in onCreate loads assets and
 * settings, then applyFilter encodes the saved rules and loadFromBackend fetches addresses, after
 * which the camera moves or the frame is refreshed. Camera callbacks feed updateFrame, which
 * refreshes the bound address and project lists, posts SelectNearestRunnable on the shared Handler
 * and debounces the region summary query. Screens started from here report back through
 * onActivityResult, whose request codes are bit flags that can be combined, and the cached dot
 * tiles are dropped through clearTileCache when the theme, visited state or project highlights
 * change.
 */
package com.bririlia.realprice;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bririlia.realprice.address.AddressManager;
import com.bririlia.realprice.address.AddressSearchActivity;
import com.bririlia.realprice.address.VisitedAddressManager;
import com.bririlia.realprice.api.Address;
import com.bririlia.realprice.api.BackendApi;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.api.RegionSummary;
import com.bririlia.realprice.api.RetrofitHelper;
import com.bririlia.realprice.assets.CountryBounds;
import com.bririlia.realprice.assets.LocationCenters;
import com.bririlia.realprice.assets.ParkingSlotUnitPrices;
import com.bririlia.realprice.assets.TransportStations;
import com.bririlia.realprice.common.MapBaseActivity;
import com.bririlia.realprice.common.utils.LogUtils;
import com.bririlia.realprice.common.utils.UiUtils;
import com.bririlia.realprice.map.FocusView;
import com.bririlia.realprice.map.RegionCircleView;
import com.bririlia.realprice.map.TileOverlayProvider;
import com.bririlia.realprice.projects.PersonalizedMatchReportActivity;
import com.bririlia.realprice.projects.ProjectManager;
import com.bririlia.realprice.projects.ProjectsActivity;
import com.bririlia.realprice.region.RegionAnalysisActivity;
import com.bririlia.realprice.region.RegionSummaryView;
import com.bririlia.realprice.tx.TxListActivity;
import com.bririlia.realprice.utils.AdUtils;
import com.bririlia.realprice.utils.FavoriteUtils;
import com.bririlia.realprice.utils.LocationUtils;
import com.bririlia.realprice.utils.LogEvent;
import com.bririlia.realprice.utils.PermissionUtils;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.utils.UserUtils;
import com.bririlia.realprice.utils.houseads.HouseAdManager;
import com.bririlia.realprice.utils.theme.ThemeUtils;
import com.bririlia.realprice.utils.vip.VipActivity;
import com.bririlia.realprice.utils.vip.VipFeatures;
import com.bririlia.realprice.views.BannerRotation;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends MapBaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Each request code is a distinct single bit (1, 2, 4, 8, 16), so several can be OR-ed into
     * one code and onActivityResult tests each bit on its own.
     */
    private static final int REQUEST_CODE_GRANT_PERMISSIONS = 1;
    private static final int REQUEST_CODE_FILTER = 1 << 1;
    private static final int REQUEST_CODE_GOTO_LAT_LNG = 1 << 2;
    private static final int REQUEST_CODE_SHOW_INTERSTITIAL_AD = 1 << 3;
    /**
     * Public so other screens can refer to the clear-tile bit; a launch carrying it lets the
     * returned "clear_tiles" extra reach clearTileCache.
     */
    public static final int REQUEST_CODE_CLEAR_TILE_CACHE = 1 << 4;

    /**
     * Created during construction on the main thread, so everything posted here (nearest
     * selection, summary debounce, delayed notification screens) runs on the UI thread and can be
     * cancelled by removeCallbacks.
     */
    private final Handler mHandler = new Handler();

    // Whether to show filter rules on the main screen. It should be shown after user changes the
    // filter settings, and be hidden after user clicked "hide" button.
    private boolean mShowFilterRules = true;

    private DrawerLayout mDrawer;
    private View mLoading;

    /**
     * Holds the current selection and draws the dot tiles that DotTileProvider asks for; select()
     * and the click listener read and write its selection.
     */
    private TileOverlayProvider mTileOverlayProvider;

    // Regional summary.
    private RegionSummaryView mRegionSummaryView;

    // Region circle.
    private RegionCircleView mRegionCircleView;
    /**
     * Screen geometry of the region circle, measured lazily by getRegionBounds; a value of 0 in
     * mRegionCx means it has not been measured yet.
     */
    private int mRegionCx;
    private int mRegionCy;
    private int mRegionRadius;

    // Focus area.
    private FocusView mFocusView;

    // Banner rotation.
    private BannerRotation mBannerRotation;

    /**
     * Null until onMapReady adds the overlay, which clearTileCache checks before clearing.
     */
    private TileOverlay mDotOverlay;
    /**
     * Refreshed on every camera move and idle; the nearest-item rules and region-circle visibility
     * are decided from this zoom and projection.
     */
    private float mZoom;
    private Projection mProjection;

    /**
     * Every address returned by the last backend load, fed whole to the tile provider; mAddresses
     * below is only the visible subset.
     */
    private ArrayList<Address> mAllAddresses;
    private ArrayList<ProjectData.Project> mAllProjects;

    /**
     * Addresses inside the visible bounds at the last forced overlay update; null until the first
     * such update, which also gates the nearest-item search and the similar-address scan.
     */
    private ArrayList<Address> mAddresses;
    /**
     * Projects inside the visible bounds at the last overlay update, narrowed again to the region
     * circle by SelectNearestRunnable.
     */
    private ArrayList<ProjectData.Project> mBoundProjects;

    // Encoded (Base64) using UTF-8 encoding.
    private String mFilterRulesBase64;

    /**
     * The region summary request in flight, kept so a newer query can cancel it; set back to null
     * once a response or an uncancelled failure arrives.
     */
    private Call<RegionSummary> mRegionSummaryCall;

    /**
     * The latest map center.
     */
    public static LatLng sMapLatLng;

    /**
     * The country which is last used to filter the map. This is used to decide whether the camera
     * should move to the country's location center.
     */
    private String mPrevCountryRule;

    /**
     * The village which is last used to filter the map. This is used to decide whether the camera
     * should move to the village's location center.
     */
    private String mPrevVillageRule;

    /**
     * Receives the last known location; with no map it does nothing, and with no location fix it
     * falls back to a forced, unanimated jump to the filter rules' center.
     */
    private final OnSuccessListener<Location> mLocationListener = location -> {
        if (mMap == null) {
            return;
        }

        if (location == null) {
            gotoLocationCenter(false/* animate */, true/* force */);
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LocationUtils.getLatLng(location), Constants.DEFAULT_MAP_ZOOM_LEVEL));
        }
    };

    private View mSelectedAddressContainer;
    private TextView mSelectedAddress;
    private CardView mSelectedProjectContainer;
    private TextView mSelectedProject;
    private View mSelectedProjectPresaleLabel;
    private View mSelectedProjectPopularLabel;
    private View mSelectedProjectNewTxsLabel;

    /**
     * Set while a map tap is panning the camera, so SelectNearestRunnable leaves the selection
     * alone until the pan finishes or is cancelled.
     */
    private boolean mDoNotSelectNearest = false;

    private final SelectNearestRunnable mSelectNearestRunnable = new SelectNearestRunnable();

    /**
     * Picks the project or address nearest a point inside the region circle and shows it through
     * select(); it is posted rather than run directly, so bursts of camera events collapse into
     * one search.
     */
    private class SelectNearestRunnable implements Runnable {
        private LatLng latLng;
        private LatLngBounds visibleBounds;

        /**
         * Stores the inputs for the next run; a null latLng means the region center is used, and a
         * null visibleBounds makes getRegionBounds read the current projection.
         */
        void update(LatLng latLng, LatLngBounds visibleBounds) {
            this.latLng = latLng;
            this.visibleBounds = visibleBounds;
        }

        /**
         * When the zoom is too low for the region circle, or addresses have not been queried yet,
         * the selection is cleared instead.
         */
        @Override
        public void run() {
            // Skipped while a tap-triggered pan is running; the pan's callback clears the flag and
            // the following camera-idle refresh posts this again.
            if (mDoNotSelectNearest) {
                return;
            }

            // The search area is the region circle's bounds, not the whole visible map.
            if (mAddresses != null && LocationUtils.shouldShowRegionCircle(mZoom)) {
                LatLngBounds regionBounds = getRegionBounds(this.visibleBounds);
                // With no explicit point the region center is used, and it is written into the
                // field, so the next run reuses it until update() replaces it.
                if (latLng == null) {
                    latLng = regionBounds.getCenter();
                }
                LatLng centerLatLng = latLng;
                ProjectData.Project nearestProject = null;
                double nearestProjectDistance = Double.MAX_VALUE;
                double firstProjectDistance = Double.MAX_VALUE;
                ProjectData.Project firstProject = null;
                // Projects are narrowed from mBoundProjects to the region bounds, so only projects
                // already in the visible set are candidates.
                ArrayList<ProjectData.Project> boundProjects  = ProjectManager.queryBounds(MainActivity.this, regionBounds, mBoundProjects);
                if (boundProjects != null && !boundProjects.isEmpty()) {
                    int size = boundProjects.size();
                    for (int i = 0; i < size; i++) {
                        ProjectData.Project project = boundProjects.get(i);
                        double distance = LocationUtils.getDistance(project.lat, project.lng, centerLatLng.latitude, centerLatLng.longitude);
                        // At zoom 16 or below, any project closer than 100 (in getDistance's
                        // units) wins outright; for example projects at 80 and 60 make the one at
                        // 60 the pick, even if an address sits at 10. Above zoom 16 this shortcut
                        // is off.
                        if (mZoom <= 16.0F) {
                            if (distance < 100 && (firstProject == null || distance < firstProjectDistance)) {
                                firstProjectDistance = distance;
                                firstProject = project;
                            }
                        }
                        // Uses <=, so among projects at equal distance the later one in the list
                        // becomes nearest.
                        if (distance <= nearestProjectDistance) {
                            nearestProjectDistance = distance;
                            nearestProject = project;
                        }
                    }
                }

                // A close project found by the shortcut is selected without looking at addresses
                // at all.
                if (firstProject != null) {
                    select(null, firstProject);
                    return;
                }

                double nearestAddressDistance = Double.MAX_VALUE;
                Address nearestAddress = null;
                ArrayList<Address> addresses = AddressManager.queryBound(regionBounds, mAddresses);
                for (Address address : addresses) {
                    // Only addresses whose p field is 0 are candidates; all others are passed
                    // over.
                    if (address.p != 0) {
                        continue;
                    }

                    double distance = LocationUtils.getDistance(address.lat, address.lng, centerLatLng.latitude, centerLatLng.longitude);
                    if (distance < nearestAddressDistance) {
                        nearestAddressDistance = distance;
                        nearestAddress = address;
                    }
                }

                // Ties go to the project. With neither projects nor addresses both distances stay
                // at Double.MAX_VALUE, the tie picks the null project and the selection is
                // cleared; with no projects but some address, MAX_VALUE > the address distance and
                // the address is shown. Example at zoom 17: project at 60, address at 40 gives the
                // address.
                if (nearestProjectDistance <= nearestAddressDistance) {
                    select(null, nearestProject);
                } else {
                    select(nearestAddress, null);
                }
            } else {
                // Below the region-circle zoom nothing is selected, which also hides both cards
                // through select().
                select(null, null);
            }
        }
    }

    /**
     * Shared by the address and project cards; it reads the selection back from the tile provider
     * rather than from the views, so the card always opens what is currently highlighted.
     */
    private final View.OnClickListener mClickAddressListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Address selectedAddress = mTileOverlayProvider.getSelectedAddress();
            ProjectData.Project selectedProject = mTileOverlayProvider.getSelectedProject();
            if (selectedAddress != null) {
                ArrayList<String> addrList = new ArrayList<>();
                addrList.add(selectedAddress.addr);
                double lat = selectedAddress.lat;
                double lng = selectedAddress.lng;

                // Marking the address visited and clearing the tile cache makes the map redraw its
                // dot with the visited state when the user comes back.
                VisitedAddressManager.setVisited(v.getContext(), selectedAddress);
                clearTileCache();

                if (addrList.isEmpty()) {
                    return;
                }

                // Add similar addresses.
                ArrayList<String> similarAddrList = new ArrayList<>();
                // Every address in the visible set that findSimilarAddresses treats as a variant
                // is added once, so the list screen covers spellings of the same place; the
                // selected address itself is part of each result.
                for (String addr : addrList) {
                    String[] similarAddresses = findSimilarAddresses(addr);
                    if (similarAddresses == null) {
                        continue;
                    }

                    for (String similarAddress : similarAddresses) {
                        if (!similarAddrList.contains(similarAddress)) {
                            similarAddrList.add(similarAddress);
                        }
                    }
                }

                // Coordinates go with the address list so the list screen knows where the
                // selection is.
                String[] strAddrList = similarAddrList.toArray(new String[similarAddrList.size()]);
                Intent intent = new Intent(v.getContext(), TxListActivity.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                intent.putExtra("addr_list", strAddrList);
                // The code 24 combines REQUEST_CODE_SHOW_INTERSTITIAL_AD (8) and
                // REQUEST_CODE_CLEAR_TILE_CACHE (16), so onActivityResult handles both for this
                // screen.
                startActivityForResult(intent, REQUEST_CODE_SHOW_INTERSTITIAL_AD | REQUEST_CODE_CLEAR_TILE_CACHE);
            } else if (selectedProject != null) {
                // A project flagged newbie but not presale has no transaction records yet: a
                // message is shown and the project is added to the interested list instead of
                // opening the list screen.
                if (selectedProject.newbie && !selectedProject.presale) {
                    Snackbar.make(v, "【" + selectedProject.name + "】還沒有實價交易記錄", Snackbar.LENGTH_SHORT).show();
                    ProjectManager.addInterestedProject(v.getContext(), selectedProject);
                    return;
                }

                Intent intent = new Intent(v.getContext(), TxListActivity.class);
                intent.putExtra("lat", selectedProject.lat);
                intent.putExtra("lng", selectedProject.lng);
                // The project is passed as Gson JSON, so the list screen has to parse it back with
                // the same field names.
                intent.putExtra("project", new Gson().toJson(selectedProject));
                startActivityForResult(intent, REQUEST_CODE_SHOW_INTERSTITIAL_AD | REQUEST_CODE_CLEAR_TILE_CACHE);
            }
        }
    };

    /**
     * Reused by getRegionBounds for each screen-to-map conversion, so no Point is allocated per
     * camera frame.
     */
    private final Point mPoint = new Point();

    /**
     * A single runnable instance, so queryRegionSummary can remove a pending post before
     * scheduling a new one.
     */
    private final Runnable mQueryRegionSummaryRunnable = this::queryRegionSummaryImpl;

    private InterstitialAd mAdmobInterstitialAd;
    /**
     * Set when a load is requested, not when it finishes; onActivityResult waits 40 seconds after
     * this time before showing the ad.
     */
    private long mAdmobInterstitialAdLoadTime;
    /**
     * Only keeps the loaded ad; nothing happens on a load failure, so mAdmobInterstitialAd stays
     * null and no ad is shown.
     */
    private final InterstitialAdLoadCallback mAdmobInterstitialCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            mAdmobInterstitialAd = interstitialAd;
        }
    };

    /**
     * Sets up the window, views and click handlers, loads local data, and then either applies the
     * saved country filter or asks for one with a dialog that can't be cancelled. The map itself
     * arrives later in onMapReady, so code here that moves the camera goes through methods that
     * check mMap first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply theme before setting styles.
        ThemeUtils.initTheme(ThemeUtils.getTheme(this, 0));

        Window window = getWindow();

        // The status bar is made transparent and the layout runs under it, so the map fills the
        // whole screen.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // To initialize RetrofitHelper before use.
        final Thread initRetrofitHelperThread = new Thread() {
            @Override
            public void run() {
                RetrofitHelper.getClient(TAG, BackendApi.class);
            }
        };
        // The Retrofit client is created on a background thread while the asset files load below;
        // the thread is joined before the launch notifications and the user-info update further
        // down.
        initRetrofitHelperThread.start();

        setContentView(R.layout.activity_main);

        // A stored first-launch time of 0 means this is the first launch, so the time is recorded
        // and the unread indicators are set up once.
        if (0 == SettingUtils.getFirstLaunchTime(this)) {
            SettingUtils.setFirstLaunchTime(this);
            SettingUtils.initUnreadIndicatorsForFirstLaunch(this);
        }

        {
            //
            // Register
            //

            String fcmToken = SettingUtils.getFcmToken(this);
            // With no stored FCM token the Firebase installation is deleted; with a token the user
            // is registered once, tracked by SettingUtils.isRegistered.
            if (TextUtils.isEmpty(fcmToken)) {
                FirebaseInstallations.getInstance().delete();
            } else if (!SettingUtils.isRegistered(this)) {
                UserUtils.register(this, fcmToken);
            }
        }

        // The MapView has to receive onCreate before getMapAsync; onMapReady then gets the map and
        // stores it in mMap.
        mMapView = findViewById(R.id.map_view);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        mDrawer = findViewById(R.id.drawer);
        findViewById(R.id.btn_menu).setOnClickListener(view -> mDrawer.open());

        mBannerRotation = findViewById(R.id.banner_rotation_container);

        mRegionCircleView = findViewById(R.id.region_circle_view);
        mFocusView = findViewById(R.id.focus_view);

        mTileOverlayProvider = new TileOverlayProvider();

        mSelectedAddressContainer = findViewById(R.id.selected_address_container);
        mSelectedAddressContainer.setOnClickListener(mClickAddressListener);
        mSelectedAddress = mSelectedAddressContainer.findViewById(R.id.selected_address);
        mSelectedProjectContainer = findViewById(R.id.selected_project_container);
        mSelectedProjectContainer.setOnClickListener(mClickAddressListener);
        mSelectedProject = mSelectedProjectContainer.findViewById(R.id.selected_project);
        mSelectedProjectPresaleLabel = mSelectedProjectContainer.findViewById(R.id.presale_label);
        mSelectedProjectPopularLabel = mSelectedProjectContainer.findViewById(R.id.popular_project_label);
        mSelectedProjectNewTxsLabel = mSelectedProjectContainer.findViewById(R.id.new_txs_project_label);

        mLoading = findViewById(R.id.loading);
        mRegionSummaryView = findViewById(R.id.region_summary);
        // Opens the analysis screen for the same region bounds the summary was queried with, and
        // the interstitial bit lets an ad show on return.
        mRegionSummaryView.setOnClickListener(v -> {
            LatLngBounds bounds = getRegionBounds(null/*visibleBounds*/);
            LatLng sw = bounds.southwest;
            LatLng ne = bounds.northeast;

            Intent intent = new Intent(v.getContext(), RegionAnalysisActivity.class);
            intent.putExtra("swlat", sw.latitude);
            intent.putExtra("swlng", sw.longitude);
            intent.putExtra("nelat", ne.latitude);
            intent.putExtra("nelng", ne.longitude);
            startActivityForResult(intent, REQUEST_CODE_SHOW_INTERSTITIAL_AD);
        });

        findViewById(R.id.btn_address_search_small).setOnClickListener(view -> {
            Intent intent = new Intent(view.getContext(), AddressSearchActivity.class);
            startActivityForResult(intent, REQUEST_CODE_GOTO_LAT_LNG);
        });

        findViewById(R.id.btn_filter_small).setOnClickListener(view -> {
            Intent intent = new Intent(view.getContext(), FilterActivity.class);
            startActivityForResult(intent, REQUEST_CODE_FILTER);
        });

        findViewById(R.id.btn_theme_picker).setOnClickListener(view -> {
            mDrawer.close();
            showThemePicker();
        });

        findViewById(R.id.btn_faq).setOnClickListener(view -> {
            mDrawer.close();
            showFaqDialog();
        });

        findViewById(R.id.btn_favorites).setOnClickListener(view -> {
            Intent intent = new Intent(view.getContext(), FavoriteActivity.class);
            startActivityForResult(intent, REQUEST_CODE_GOTO_LAT_LNG);
        });

        findViewById(R.id.btn_project_search_small).setOnClickListener(view -> {
            Intent intent = new Intent(view.getContext(), ProjectsActivity.class);
            startActivityForResult(intent, REQUEST_CODE_GOTO_LAT_LNG);
        });

        findViewById(R.id.btn_submit_project).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://forms.example/submit-project"));
            startActivity(intent);
        });

        findViewById(R.id.btn_feedback).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://forms.example/feedback"));
            startActivity(intent);
        });

        findViewById(R.id.btn_vip_subscription).setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), VipActivity.class);
            startActivity(intent);
        });

        // These loaders run on the main thread before the filter is applied, so the country
        // bounds, location centers and projects they load are ready when the first camera idle and
        // nearest-item search run.
        SettingUtils.getGeneralSettings(this);
        LocationCenters.loadFromAsset(this);
        CountryBounds.loadFromAsset(this);
        TransportStations.loadFromAsset(this);
        ParkingSlotUnitPrices.loadFromAsset(this);
        ProjectManager.loadProjects(this);
        FavoriteUtils.load(this);

        // An interrupted join is only logged and startup goes on.
        try {
            initRetrofitHelperThread.join();
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "exception", e);
        }

        LogEvent.onLaunch(this);
        UserUtils.notifyLaunch(this);
        UserUtils.updateUserInfo(this);

        // Firebase Remote Config.
        {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Remote config is fetched at most once an hour; between fetches the cached values are
            // activated.
            FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(settings);
            // The listener runs on success and on failure, so the version check, questionnaire,
            // ads and house ads always read whatever values are active; it is tied to this
            // activity.
            firebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, task -> {
                        checkAppVersion();
                        showQuestionnaire();
                        loadAdmobInterstitialAd();
                        HouseAdManager.load(this);
                    });
        }

        // The country rule is read before the filter is applied; an empty rule means first use and
        // leads to the country dialog below.
        boolean hasSetCountry = !TextUtils.isEmpty(SettingUtils.getCountryRule(this));
        mPrevCountryRule = SettingUtils.getCountryRule(this);
        mPrevVillageRule = SettingUtils.getFilterRule(this, "village");

        ProjectManager.updateProjectMatchReportIfNeeded(this, null/*filterSettings*/);

        if (hasSetCountry) {
            // Filter the markers and locate the map.
            if (PermissionUtils.check(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // With location permission the rules are applied without jumping to their center,
                // and the camera goes to the device's last known location instead.
                applyFilter(false, false, true);
            } else {
                // Cleared so that the load below moves the camera to the rules' center.
                mPrevCountryRule = null;
                mPrevVillageRule = null;
                // Without permission both flags are on: the rules' center is used, and the
                // last-known branch still runs and falls back to the center through
                // mLocationListener when there is no fix.
                applyFilter(true, false, true);
                PermissionUtils.request(this, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_GRANT_PERMISSIONS);
            }
        } else {
            // Show a dialog to ask for country rule.
            AlertDialog dialog = new AlertDialog.Builder(this).setView(R.layout.dialog_filter_country).setCancelable(false).show();
            // The dialog can't be cancelled, so the app only moves on once a country is chosen
            // from FilterActivity.COUNTRIES.
            Spinner countrySpinner = dialog.findViewById(R.id.country_filter);
            countrySpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_spinner, FilterActivity.COUNTRIES));
            dialog.findViewById(R.id.btn_apply).setOnClickListener(view -> {
                Context context = view.getContext();
                // The saved filter settings are replaced by a fresh object holding only the
                // country, so any earlier building, price or area choices are reset.
                String country = countrySpinner.getSelectedItem().toString();
                SettingUtils.setFilterRule(context, "country", country);
                FilterActivity.FilterSettings settings = new FilterActivity.FilterSettings();
                settings.country = country;
                SettingUtils.setFilterSettings(context, new Gson().toJson(settings));
                UserUtils.updateUserInfo(MainActivity.this);
                // mPrevCountryRule was read as empty before the choice, so gotoLocationCenter sees
                // a new country and moves the camera to its center.
                applyFilter(true/* gotoLocationCenter */, false/* mapClickedGoto */, false /*moveToLastKnown*/);
                refreshFilterRules();
                if (!PermissionUtils.check(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    PermissionUtils.request(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_GRANT_PERMISSIONS);
                }
                dialog.dismiss();
            });
        }

        Intent intent = getIntent();
        // Only launches from a push notification carry notification_id; the type then picks which
        // screen to open.
        if (intent.hasExtra("notification_id")) {
            LogEvent.onPushNotificationClicked(this);
            int notificationType = intent.getIntExtra("notification_type", 0);
            // The screen is opened after 1000 ms on mHandler, once the main screen has been set
            // up; types other than 2 and 3 open nothing extra.
            if (notificationType == 2) {
                mHandler.postDelayed(() -> {
                    String personalizedMatchReport = intent.getStringExtra("notification_personalized_match_report");
                    Intent matchReportIntent = new Intent(this, PersonalizedMatchReportActivity.class);
                    matchReportIntent.putExtra("notification_personalized_match_report", personalizedMatchReport);
                    startActivity(matchReportIntent);
                }, 1000);
            } else if (notificationType == 3) {
                mHandler.postDelayed(() -> {
                    Intent projectsIntent = new Intent(this, ProjectsActivity.class);
                    projectsIntent.putExtra("tab", "match-report");
                    startActivity(projectsIntent);
                }, 1000);
            }
        }
    }

    /**
     * Re-runs the filter panel and nearest-item search on return from another screen, since filter
     * settings or the selection may have changed there.
     */
    @Override
    public void onResume() {
        super.onResume();

        LogEvent.onViewMap(this);
        refreshFilterRules();
        // Removing before posting keeps at most one pending run.
        mHandler.removeCallbacks(mSelectNearestRunnable);
        mHandler.post(mSelectNearestRunnable);

        mBannerRotation.onResume("main_rotation");
    }

    /**
     * The pending nearest-item search is dropped so it can't update views while the screen is
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        mHandler.removeCallbacks(mSelectNearestRunnable);
        mBannerRotation.onPause();
    }

    /**
     * Rebuilds the filter summary panel from the saved filter settings; called after each filter
     * change and on resume. Each rule row is hidden when its value is null or one of the literal
     * placeholder values checked below.
     */
    private void refreshFilterRules() {
        ViewGroup filterRulesContainer = findViewById(R.id.filter_rules);
        View questionnaireCard = findViewById(R.id.questionnaire_card);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) questionnaireCard.getLayoutParams();

        // Hidden panel: the questionnaire card drops to an 18 dp bottom margin to take the freed
        // space.
        if (!mShowFilterRules) {
            filterRulesContainer.setVisibility(View.GONE);
            layoutParams.bottomMargin = UiUtils.dpToPx(this, 18);
            questionnaireCard.setLayoutParams(layoutParams);
            return;
        }

        // With the panel shown the questionnaire card sits 111 dp up so it stays above the panel.
        layoutParams.bottomMargin = UiUtils.dpToPx(this, 111);
        questionnaireCard.setLayoutParams(layoutParams);

        filterRulesContainer.setVisibility(View.VISIBLE);

        // The listeners are set again on every refresh; each replaces the one before.
        filterRulesContainer.setOnClickListener(view -> {
            Intent intent = new Intent(view.getContext(), FilterActivity.class);
            startActivityForResult(intent, REQUEST_CODE_FILTER);
        });

        // Hiding lasts only until the next filter result, which sets mShowFilterRules back to
        // true.
        filterRulesContainer.findViewById(R.id.btn_dismiss_filter_rules).setOnClickListener(view -> {
            mShowFilterRules = false;
            refreshFilterRules();
        });

        // Missing saved settings fall back to a default FilterSettings, whose fields are then read
        // as null and hide their rows.
        String settingsJson = SettingUtils.getFilterSettings(this);
        FilterActivity.FilterSettings settings;
        if (settingsJson != null) {
            settings = new Gson().fromJson(settingsJson, FilterActivity.FilterSettings.class);
        } else {
            settings = new FilterActivity.FilterSettings();
        }

        {
            // The country row reads the country rule rather than the settings object, so a country
            // changed by panning shows here too.
            String countryRule = SettingUtils.getCountryRule(this);
            TextView filterRulesCountryText = filterRulesContainer.findViewById(R.id.filter_rules_country_text);
            View countryLayout = (View) filterRulesCountryText.getParent();
            if (TextUtils.isEmpty(countryRule)) {
                countryLayout.setVisibility(View.GONE);
            } else {
                countryLayout.setVisibility(View.VISIBLE);
                filterRulesCountryText.setText(countryRule);
            }
        }

        {
            // Three long building-type values are swapped for short labels before display; other
            // values show as stored.
            String filterRulesBuildingTypeText = settings.buildingType;
            if ("辦公商業大樓".equals(filterRulesBuildingTypeText)) {
                filterRulesBuildingTypeText = "商辦";
            } else if ("透天厝".equals(filterRulesBuildingTypeText)) {
                filterRulesBuildingTypeText = "透天";
            } else if ("住宅大樓".equals(filterRulesBuildingTypeText)) {
                filterRulesBuildingTypeText = "大樓";
            }
            TextView filterRulesBuildingTypeTextView = filterRulesContainer.findViewById(R.id.filter_rules_building_type_text);
            View buildingTypeLayout = (View) filterRulesBuildingTypeTextView.getParent();
            if (filterRulesBuildingTypeText == null || "不限".equals(filterRulesBuildingTypeText)) {
                buildingTypeLayout.setVisibility(View.GONE);
            } else {
                buildingTypeLayout.setVisibility(View.VISIBLE);
                filterRulesBuildingTypeTextView.setText(filterRulesBuildingTypeText);
            }
        }

        {
            String filterRulesYearRangeText = settings.yearRange;
            TextView filterRulesYearRangeTextView = filterRulesContainer.findViewById(R.id.filter_rules_year_range_text);
            View yearRangeLayout = (View) filterRulesYearRangeTextView.getParent();
            // For the year range a second placeholder value also hides the row.
            if (filterRulesYearRangeText == null || "全部".equals(filterRulesYearRangeText) || "不限".equals(filterRulesYearRangeText)) {
                yearRangeLayout.setVisibility(View.GONE);
            } else {
                yearRangeLayout.setVisibility(View.VISIBLE);
                filterRulesYearRangeTextView.setText(filterRulesYearRangeText);
            }
        }

        {
            String filterRulesPriceRangeText = settings.price;
            TextView filterRulesPriceRangeTextView = filterRulesContainer.findViewById(R.id.filter_rules_price_range_text);
            View priceRangeLayout = (View) filterRulesPriceRangeTextView.getParent();
            if (filterRulesPriceRangeText == null || "不限".equals(filterRulesPriceRangeText)) {
                priceRangeLayout.setVisibility(View.GONE);
            } else {
                priceRangeLayout.setVisibility(View.VISIBLE);
                filterRulesPriceRangeTextView.setText(filterRulesPriceRangeText);
            }
        }

        {
            String filterRulesAgeRangeText = settings.buildingCurrentAge;
            TextView filterRulesAgeRangeTextView = filterRulesContainer.findViewById(R.id.filter_rules_age_range_text);
            View ageRangeLayout = (View) filterRulesAgeRangeTextView.getParent();
            if (filterRulesAgeRangeText == null || "不限".equals(filterRulesAgeRangeText)) {
                ageRangeLayout.setVisibility(View.GONE);
            } else {
                ageRangeLayout.setVisibility(View.VISIBLE);
                filterRulesAgeRangeTextView.setText(filterRulesAgeRangeText);
            }
        }

        {
            String filterRulesAreaRangeText = settings.buildingArea;
            TextView filterRulesAreaRangeTextView = filterRulesContainer.findViewById(R.id.filter_rules_area_range_text);
            View areaRangeLayout = (View) filterRulesAreaRangeTextView.getParent();
            if (filterRulesAreaRangeText == null || "不限".equals(filterRulesAreaRangeText)) {
                areaRangeLayout.setVisibility(View.GONE);
            } else {
                areaRangeLayout.setVisibility(View.VISIBLE);
                filterRulesAreaRangeTextView.setText(filterRulesAreaRangeText);
            }
        }
    }

    /**
     * Shows an update dialog based on the remote config values. It appears only when the forced
     * version is not above the latest and the latest is above the installed one; for example with
     * installed 10 and latest 12, a forced version of 11 gives a dialog with an exit button, a
     * forced version of 5 gives a dialog that can be put off, and a forced version of 13 gives
     * none.
     */
    private void checkAppVersion() {
        long localAppVersion = BuildConfig.VERSION_CODE;
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        long latestAppVersion = firebaseRemoteConfig.getLong("latest_app_version");
        long forceUpgradeAppVersion = firebaseRemoteConfig.getLong("force_upgrade_app_version");
        LogUtils.d(TAG, "check version", localAppVersion, latestAppVersion, forceUpgradeAppVersion);
        if (!(forceUpgradeAppVersion <= latestAppVersion && latestAppVersion > localAppVersion)) {
            return;
        }

        // The fetch can finish after the activity began finishing, and a dialog must not be shown
        // then.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hint_title);
        builder.setMessage(R.string.new_app_version);
        // Tries the Play Store app link first and falls back to the web page when no app handles
        // it; the screen finishes either way.
        builder.setPositiveButton(R.string.visit_play_store, (dialogInterface, i) -> {
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            finish();
        });

        // At or below the forced version the only other choice is to exit, so the app can't be
        // used without updating.
        if (localAppVersion <= forceUpgradeAppVersion) {
            LogEvent.forceUpdate(this);
            builder.setNegativeButton(R.string.exit, (dialogInterface, i) -> finish());
        } else {
            LogEvent.noticeUpdate(this);
            builder.setNegativeButton(R.string.will_do_later, (dialogInterface, i) -> dialogInterface.dismiss());
        }

        // Not cancelable, so back or outside taps can't get round the choice.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fills and shows the questionnaire card from remote config when the enable flag is on;
     * otherwise the card stays as the layout left it.
     */
    private void showQuestionnaire() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean questionnaireEnabled = firebaseRemoteConfig.getBoolean("questionnaire_enabled");
        if (!questionnaireEnabled) {
            return;
        }

        firebaseRemoteConfig.getString("questionnaire_unique_id");
        String questionnaireTitle = firebaseRemoteConfig.getString("questionnaire_title");
        String questionnaireSubtitle = firebaseRemoteConfig.getString("questionnaire_subtitle");
        String questionnaireUrl = firebaseRemoteConfig.getString("questionnaire_url");

        // The URL captured by the click listener is the one read on this call, so a later fetch
        // does not change it until this runs again.
        View questionnaireCard = findViewById(R.id.questionnaire_card);
        ((TextView) questionnaireCard.findViewById(R.id.questionnaire_title)).setText(questionnaireTitle);
        ((TextView) questionnaireCard.findViewById(R.id.questionnaire_subtitle)).setText(questionnaireSubtitle);

        questionnaireCard.setOnClickListener(v -> {
            LogEvent.onOpenQuestionnaire(v.getContext());

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(questionnaireUrl));
            startActivity(intent);
        });

        questionnaireCard.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the user switch between the two map styles; the highlighted option follows the stored
     * theme value, 0 for light and anything else for dark.
     */
    private void showThemePicker() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("請挑選一個地圖樣式")
                .setView(R.layout.dialog_theme_picker)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .show();

        int selectedColor = Color.parseColor("#80FCAB00");

        View light = dialog.findViewById(R.id.theme_light);
        View dark = dialog.findViewById(R.id.theme_dark);

        // The stored theme value is read here only to mark the current choice.
        if (ThemeUtils.getTheme(this, 0) == 0) {
            light.setBackgroundColor(selectedColor);
        } else {
            dark.setBackgroundColor(selectedColor);
        }

        // Each option stores the theme, restyles the map when it exists, and clears the tile cache
        // so the dots are redrawn for the new theme.
        light.setOnClickListener(v -> {
            light.setBackgroundColor(selectedColor);
            dark.setBackground(null);

            ThemeUtils.setTheme(v.getContext(), 0);
            LogEvent.onPickThemeLight(v.getContext());
            if (mMap != null) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, ThemeUtils.getMapStyles()));
            }

            clearTileCache();
        });

        dark.setOnClickListener(v -> {
            dark.setBackgroundColor(selectedColor);
            light.setBackground(null);

            ThemeUtils.setTheme(v.getContext(), 1);
            LogEvent.onPickThemeDark(v.getContext());
            if (mMap != null) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, ThemeUtils.getMapStyles()));
            }

            clearTileCache();
        });
    }

    /**
     * Requests an interstitial ad only when the remote flag allows ads and the user is not a VIP;
     * the result is kept by mAdmobInterstitialCallback.
     */
    private void loadAdmobInterstitialAd() {
        boolean enableInterstitialAds = FirebaseRemoteConfig.getInstance().getBoolean("enable_interstitial_ads");
        if (!enableInterstitialAds) {
            return;
        }

        // The VIP check answers through a callback, and the load time is recorded only when a load
        // is actually requested.
        VipFeatures.checkVIP(this, result -> {
            if (result) {
                return;
            }

            mAdmobInterstitialAdLoadTime = System.currentTimeMillis();
            AdUtils.loadAdmobInterstitialAd(
                    this,
                    "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID",
                    mAdmobInterstitialCallback);
        });
    }

    /**
     * The permission result re-runs onMapReady, so the my-location layer is enabled once
     * permission is granted; onMapReady guards against adding the dot overlay twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mMap != null) {
            onMapReady(mMap);
        }
    }

    /**
     * The legend dots are tinted with the same theme colors the tiles use, so the explanation
     * matches the current map style.
     */
    private void showFaqDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(R.layout.dialog_faq)
                .show();

        ((ImageView) dialog.findViewById(R.id.dot_project)).setColorFilter(ThemeUtils.getColor("tile_project_dot_color"));
        ((ImageView) dialog.findViewById(R.id.dot_prepare_project)).setColorFilter(ThemeUtils.getColor("tile_presale_project_dot_color"));
        ((ImageView) dialog.findViewById(R.id.dot_highlight_project)).setColorFilter(ThemeUtils.getColor("tile_project_highlight_color"));
        ((ImageView) dialog.findViewById(R.id.dot_address)).setColorFilter(ThemeUtils.getColor("tile_address_dot_color"));
        ((ImageView) dialog.findViewById(R.id.dot_visited_address)).setColorFilter(ThemeUtils.getColor("tile_visited_address_dot_color"));
    }

    /**
     * Encodes the saved filter rules as Base64 of their UTF-8 bytes for the region summary
     * request, then reloads addresses. mapClickedGoto is not read here.
     */
    private void applyFilter(boolean gotoLocationCenter, boolean mapClickedGoto, boolean moveToLastKnown) {
        String filterRules = SettingUtils.getFilterRules(this);
        // mFilterRulesBase64 stays null until the first call here, and queryRegionSummaryImpl
        // sends no request until it is set.
        mFilterRulesBase64 = Base64.encodeToString(filterRules.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        loadFromBackend(gotoLocationCenter, moveToLastKnown);
    }

    /**
     * Fetches project highlights for the current country and, once they arrive, refreshes the full
     * project list and drops cached tiles so the highlights are drawn.
     */
    private void loadProjectHighlight() {
        String countryRule = SettingUtils.getCountryRule(this);
        // Errors are only logged; the map keeps the project list it already had.
        ProjectManager.queryProjectHighlight(countryRule, new ProjectManager.QueryProjectHighlightCallback() {
            @Override
            public void onError(Throwable throwable) {
                LogUtils.d(TAG, "onError", throwable);
            }

            @Override
            public void onResult() {
                FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                // The banner rotation is refreshed here only when custom ad placements are enabled
                // in remote config.
                if (firebaseRemoteConfig.getBoolean("enable_custom_ad_placements")) {
                    mBannerRotation.onResume("main_rotation");
                }

                // Null bounds and a null source list ask ProjectManager for every project, which
                // the tile provider draws on all tiles.
                mAllProjects = ProjectManager.queryBounds(MainActivity.this, null/*geoBounds*/, null/*projects*/);
                clearTileCache();
            }
        });
    }

    /**
     * Handles returns from every screen this activity starts. A filter result reloads everything,
     * a lat/lng result moves the camera, and the interstitial bit may show an ad after the rest.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are single bits, so each block below tests its own bit and one code can
        // trigger several blocks. The TxListActivity launches use 24, which is (1 << 3) | (1 <<
        // 4): on return they both clear the tile cache when asked and may show the interstitial
        // ad. The screens started for a lat/lng hand on TxListActivity's clear_tiles too.
        if (((REQUEST_CODE_CLEAR_TILE_CACHE | REQUEST_CODE_GOTO_LAT_LNG) & requestCode) != 0) {
            if (data != null && data.getBooleanExtra("clear_tiles", false)) {
                clearTileCache();
            }
        }

        // Only a RESULT_OK filter return reloads; visited addresses are cleared because the dot
        // set changes with the new rules.
        if (REQUEST_CODE_FILTER == (REQUEST_CODE_FILTER & requestCode) && resultCode == Activity.RESULT_OK) {
            mShowFilterRules = true;
            refreshFilterRules();

            if (mDrawer.isOpen()) {
                mDrawer.closeDrawers();
            }

            // Both flags are on, so a new country or village moves the camera to its center; an
            // unchanged one leaves the camera where it is.
            VisitedAddressManager.clear(this);
            applyFilter(true/* gotoLocationCenter */, true/* mapClickedGoto */, false /*moveToLastKnown*/);
        }

        if (REQUEST_CODE_GOTO_LAT_LNG == (REQUEST_CODE_GOTO_LAT_LNG & requestCode) && resultCode == Activity.RESULT_OK) {
            if (mDrawer.isOpen()) {
                mDrawer.closeDrawers();
            }

            if (mMap != null && data != null) {
                // Missing extras default to 0, which would send the camera to latitude 0,
                // longitude 0 at zoom 16.
                double lat = data.getDoubleExtra("lat", 0);
                double lng = data.getDoubleExtra("lng", 0);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16));
            }
        }

        // This is the last block, so its early returns skip nothing else.
        if (REQUEST_CODE_SHOW_INTERSTITIAL_AD == (REQUEST_CODE_SHOW_INTERSTITIAL_AD & requestCode)) {
            if (mAdmobInterstitialAd == null) {
                return;
            }

            long now = System.currentTimeMillis();
            // The ad is held back until 40 seconds after its load was requested; for example a
            // request at time T and a return at T + 30 s shows nothing, and the same ad may show
            // on a later return.
            if (now < mAdmobInterstitialAdLoadTime + 40 * 1000) {
                return;
            }

            // The dismiss callback drops the ad so it is shown once, and restores the sound muted
            // just before showing.
            mAdmobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    mAdmobInterstitialAd = null;
                    AdUtils.unmuteSound(MainActivity.this);
                }
            });

            AdUtils.muteSound(this);
            mAdmobInterstitialAd.show(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered from start to stop; the subscriber below is sticky, so a VIP result posted
        // while the screen was stopped is delivered on the next start.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs on the main thread, so it can change views directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onVipSubscribed(VipActivity.SubscribeResult result) {
        LogUtils.d(TAG, "onVipSubscribed", result.result);

        // A VIP result hides the banner, tells the banner rotation, and drops any loaded
        // interstitial so onActivityResult finds none to show.
        if (result.result) {
            findViewById(R.id.admob_banner).setVisibility(View.GONE);
            mBannerRotation.onVipSubscribed();
            mAdmobInterstitialAd = null;
        }
    }

    /**
     * Back closes the drawer first, then zooms out to the default level, and only then leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (mDrawer.isOpen()) {
            mDrawer.closeDrawers();
            return;
        }

        // The check uses the zoom stored by the camera callbacks, not a fresh read from the map.
        if (mMap != null && mZoom > Constants.DEFAULT_MAP_ZOOM_LEVEL) {
            mMap.animateCamera(CameraUpdateFactory.zoomTo(Constants.DEFAULT_MAP_ZOOM_LEVEL));
            return;
        }

        super.onBackPressed();
    }

    /**
     * Stores the map, wires camera and click listeners, adds the dot overlay once and sets the
     * fixed map options. It runs again after each permission result, so everything in it has to be
     * safe to repeat.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMarkerClickListener(marker -> {
            // Returning true consumes the marker click, so the default info window and camera move
            // don't happen; the camera zooms to 16 on the marker instead.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(marker.getPosition().latitude, marker.getPosition().longitude),
                    16));
            return true;
        });

        if (mMapView != null && mMapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button to be edited.
            try {
                // GPS button
                View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));

                // and next set its params
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();

                // position on right bottom
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                // A verb value of 0 removes the top rule, and RelativeLayout.TRUE pins the button
                // to the bottom above the bottom panel.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParams.setMargins(0, 0, UiUtils.dpToPx(this, 10), UiUtils.dpToPx(this, 110));
            } catch (Exception e) {
                LogUtils.e(TAG, "exception", e);
            }
        }

        // Added once: the permission result runs this again.
        if (mDotOverlay == null) {
            mDotOverlay = this.mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new DotTileProvider()));
        }

        // 3D buildings, indoor maps, traffic, compass, toolbar, tilt and rotation are turned off,
        // so the map stays flat and north-up for the dot tiles and the fixed region circle.
        mMap.setBuildingsEnabled(false);
        mMap.setIndoorEnabled(false);
        mMap.setTrafficEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        // A style resource of 0 means the theme has no custom style, and the map keeps its default
        // look.
        if (ThemeUtils.getMapStyles() != 0) {
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, ThemeUtils.getMapStyles()));
        }

        mMap.setMinZoomPreference(Constants.MIN_MAP_ZOOM_LEVEL);
        mMap.setMaxZoomPreference(Constants.MAX_MAP_ZOOM_LEVEL);
        // Enabled only with permission; that is why the permission result calls this method again.
        if (PermissionUtils.check(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            mMap.setMyLocationEnabled(true);
        }

        // Both outcomes of the tap-triggered pan clear the flag, so nearest-item selection resumes
        // even when another camera move interrupts the animation.
        GoogleMap.CancelableCallback cancelableCallback = new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                mDoNotSelectNearest = false;
            }

            @Override
            public void onFinish() {
                mDoNotSelectNearest = false;
            }
        };

        // A tap pans the map to the tapped point over 500 ms without changing zoom, and selection
        // is suppressed until the pan ends.
        mMap.setOnMapClickListener(latLng -> {
            mDoNotSelectNearest = true;
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng), 500, cancelableCallback);
        });
    }

    /**
     * Runs on every camera frame, so it does the cheap part only: no forced overlay query and no
     * summary request, just bounds, a possible first query and a repost of the nearest-item
     * search.
     */
    @Override
    public void onCameraMove() {
        mZoom = mMap.getCameraPosition().zoom;
        mProjection = mMap.getProjection();

        // When mAddresses is null the overlay query still runs here, because updateOverlays only
        // skips when a query result exists.
        updateFrame(false /*forceUpdateOverlays*/, false /*queryRegionSummary*/);

        // updateFrame has already posted the runnable through selectNearest; removing before
        // posting keeps a single pending run.
        mHandler.removeCallbacks(mSelectNearestRunnable);
        mHandler.post(mSelectNearestRunnable);
    }

    /**
     * Runs once the camera settles: follows the country under the map center, forces the overlay
     * and summary refresh, and shows or hides the region circle for the current zoom.
     */
    @Override
    public void onCameraIdle() {
        mZoom = mMap.getCameraPosition().zoom;
        mProjection = mMap.getProjection();

        // A null country means the center is outside every known country bound, and then the
        // filter is left as it is.
        String cameraPositionCountry = CountryBounds.locateCountry(mMap.getCameraPosition().target);
        if (cameraPositionCountry != null && !SettingUtils.getCountryRule(this).equals(cameraPositionCountry)) {
            // The new country is stored as the previous rule first, so gotoLocationCenter sees no
            // change and does not pull the camera away from where the user panned; the village is
            // cleared because it belonged to the old country.
            mPrevCountryRule = cameraPositionCountry;
            mPrevVillageRule = null;
            SettingUtils.setFilterRule(this, "country", cameraPositionCountry);
            SettingUtils.setFilterRule(this, "village", null);
            UserUtils.updateUserInfo(this);

            String settingsJson = SettingUtils.getFilterSettings(this);
            FilterActivity.FilterSettings settings;
            if (settingsJson != null) {
                settings = new Gson().fromJson(settingsJson, FilterActivity.FilterSettings.class);
            } else {
                settings = new FilterActivity.FilterSettings();
            }

            settings.country = cameraPositionCountry;
            settings.village = null;
            SettingUtils.setFilterSettings(this, new Gson().toJson(settings));

            // Reloads data for the new country without moving the camera.
            applyFilter(false/* gotoLocationCenter */, false/* mapClickedGoto */, false /*moveToLastKnown*/);
            refreshFilterRules();
        }

        // The forced update re-queries addresses and projects for the settled bounds and schedules
        // the region summary when the circle is shown.
        updateFrame(true /*forceUpdateOverlays*/, true /*queryRegionSummary*/);

        // The circle and its summary are visible only at zoom levels where
        // LocationUtils.shouldShowRegionCircle agrees, the same test SelectNearestRunnable uses.
        if (LocationUtils.shouldShowRegionCircle(mZoom)) {
            mRegionCircleView.setVisibility(View.VISIBLE);
            mRegionSummaryView.setVisibility(View.VISIBLE);
        } else {
            mRegionCircleView.setVisibility(View.GONE);
            mRegionSummaryView.setVisibility(View.GONE);
        }

        // The static field keeps the latest settled center for readers outside this instance.
        sMapLatLng = mMap.getCameraPosition().target;
    }

    /**
     * Shows the loading view, fetches addresses through AddressManager, and after success loads
     * highlights and picks how to move the camera. On failure only a connection message is shown
     * and the old data stays.
     */
    private void loadFromBackend(boolean gotoLocationCenter, boolean moveToLastKnown) {
        final long start = System.currentTimeMillis();

        mLoading.setVisibility(View.VISIBLE);
        AddressManager.loadFromBackend(this, new AddressManager.Callback() {
            @Override
            public void onDone() {
                LogUtils.d(TAG, "loadFromBackend", System.currentTimeMillis() - start);
                mLoading.setVisibility(View.GONE);

                // The full address list is replaced before any frame refresh, so the tiles drawn
                // afterwards use the new data.
                mAllAddresses = AddressManager.getAddresses();
                // Highlights load on their own request, so project highlights can appear after the
                // addresses.
                loadProjectHighlight();

                // If a center move was asked for but gotoLocationCenter made none, the frame
                // refreshes at once. If it did move, the camera-idle after the move refreshes the
                // frame, and moveToLastKnown, when set, still asks for the last known location.
                if (gotoLocationCenter && !gotoLocationCenter(true/* animate */, false/* force */)) {
                    updateFrame(true /*forceUpdateOverlays*/, true /*queryRegionSummary*/);
                } else if (moveToLastKnown) {
                    moveToLastKnownLocation();
                } else {
                    updateFrame(true /*forceUpdateOverlays*/, true /*queryRegionSummary*/);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                mLoading.setVisibility(View.GONE);
                Snackbar.make(mDrawer, R.string.connection_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The result arrives through mLocationListener, which handles a missing map or missing fix.
     */
    private void moveToLastKnownLocation() {
        LocationUtils.getLastKnownLocation(this, mLocationListener);
    }

    /**
     * Moves the camera to the center of the current village rule, or of the country rule when
     * there is no village, and returns true only when a move was issued. Without force it does
     * nothing when the rule equals the one last stored, so repeated filter applies don't keep
     * re-centring.
     */
    private boolean gotoLocationCenter(boolean animate, boolean force) {
        if (mMap == null) {
            return false;
        }

        String countryRule = SettingUtils.getCountryRule(this);
        String villageRule = SettingUtils.getFilterRule(this, "village");
        // A village rule takes precedence over the country rule.
        if (villageRule != null) {
            if (!force && villageRule.equals(mPrevVillageRule)) {
                return false;
            }
            // The previous rules are updated before the center lookup, so a rule with no known
            // center is still counted as handled and is not retried by a later non-forced call.
            mPrevCountryRule = countryRule;
            mPrevVillageRule = villageRule;
            // Village centers are keyed as the country rule, an underscore, then the village rule.
            LatLng latLng = LocationCenters.getCenter(countryRule + "_" + villageRule);
            if (latLng == null) {
                return false;
            }

            if (animate) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, Constants.DEFAULT_MAP_ZOOM_LEVEL));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, Constants.DEFAULT_MAP_ZOOM_LEVEL));
            }
            return true;
        } else if (countryRule != null && (force || !countryRule.equals(mPrevCountryRule))) {
            mPrevCountryRule = countryRule;
            mPrevVillageRule = null;
            LatLng latLng = LocationCenters.getCenter(countryRule);
            if (latLng == null) {
                return false;
            }

            if (animate) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, Constants.DEFAULT_MAP_ZOOM_LEVEL));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, Constants.DEFAULT_MAP_ZOOM_LEVEL));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the point and bounds and posts the search, replacing any run still waiting, so the
     * search runs once after the current burst of camera events.
     */
    private void selectNearest(LatLng latLng, LatLngBounds visibleBounds) {
        mSelectNearestRunnable.update(latLng, visibleBounds);
        mHandler.removeCallbacks(mSelectNearestRunnable);
        mHandler.post(mSelectNearestRunnable);
    }

    /**
     * Updates the highlighted item on the tiles, the focus view and the bottom cards; passing two
     * nulls clears the selection and hides both cards.
     */
    private void select(Address selectedAddress, ProjectData.Project selectedProject) {
        // Identity comparison: re-selecting the same objects skips all view updates, which matters
        // because the search is posted on every camera frame.
        if (mTileOverlayProvider.getSelectedAddress() == selectedAddress
                && mTileOverlayProvider.getSelectedProject() == selectedProject) {
            return;
        }

        // The tile provider and focus view are updated before the cards, and only one card is
        // shown at a time.
        mTileOverlayProvider.setSelected(selectedAddress, selectedProject);
        mFocusView.update(selectedAddress, selectedProject);

        if (selectedAddress == null && selectedProject == null) {
            mSelectedAddressContainer.setVisibility(View.GONE);
            mSelectedProjectContainer.setVisibility(View.GONE);
        } else if (selectedAddress != null) {
            // The card drops the first three characters of the address; an address of exactly
            // three characters shows as empty, and a shorter one is shown whole.
            if (selectedAddress.addr.length() >= 3) {
                mSelectedAddress.setText(selectedAddress.addr.substring(3));
            } else {
                mSelectedAddress.setText(selectedAddress.addr);
            }
            mSelectedAddress.requestLayout();
            mSelectedAddressContainer.setVisibility(View.VISIBLE);
            mSelectedProjectContainer.setVisibility(View.GONE);
        } else {
            mSelectedProject.setText(selectedProject.name);
            mSelectedProject.requestLayout();
            // Presale and newbie projects share the presale card color, while the presale label
            // follows the presale flag alone.
            if (selectedProject.presale || selectedProject.newbie) {
                mSelectedProjectContainer.setCardBackgroundColor(ThemeUtils.getColor("tile_presale_project_dot_color"));
            } else {
                mSelectedProjectContainer.setCardBackgroundColor(ThemeUtils.getColor("tile_project_dot_color"));
            }
            mSelectedProjectPresaleLabel.setVisibility(selectedProject.presale ? View.VISIBLE : View.GONE);

            boolean popular = ProjectManager.isPopularProject(selectedProject.id);
            mSelectedProjectPopularLabel.setVisibility(popular ? View.VISIBLE : View.GONE);

            boolean hasNewTxs = ProjectManager.hasNewTxs(selectedProject.id);
            mSelectedProjectNewTxsLabel.setVisibility(hasNewTxs ? View.VISIBLE : View.GONE);

            mSelectedAddressContainer.setVisibility(View.GONE);
            mSelectedProjectContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns the region circle on screen into map bounds. The southwest corner is the screen point
     * at the circle's lower-left corner, and the northeast corner is that point mirrored through
     * the center of the visible bounds.
     */
    private LatLngBounds getRegionBounds(LatLngBounds visibleBounds) {
        // The circle geometry is read from the views on the first call; if the map had no width
        // yet, mRegionCx stays 0 and the measurement is tried again on the next call.
        if (mRegionCx == 0) {
            mRegionCx = mMapView.getWidth() / 2;
            mRegionCy = mRegionCircleView.getRegionCircleCy();
            mRegionRadius = mRegionCircleView.getRegionCircleRadius();
        }

        // Screen y grows downwards, so cx − r and cy + r give the lower-left corner of the
        // circle's bounding square.
        mPoint.x = mRegionCx - mRegionRadius;
        mPoint.y = mRegionCy + mRegionRadius;
        LatLng regionSwCoord = mProjection.fromScreenLocation(mPoint);
        // Callers that have just read the visible bounds pass them in; a null argument reads them
        // from the projection.
        if (visibleBounds == null) {
            visibleBounds = mProjection.getVisibleRegion().latLngBounds;
        }
        LatLng swCoord = visibleBounds.southwest;
        LatLng neCoord = visibleBounds.northeast;

        double centerLat = (swCoord.latitude + neCoord.latitude) / 2D;
        double centerLng = (swCoord.longitude + neCoord.longitude) / 2D;
        // Mirroring through the visible center: with a center latitude of 25.0 and a region
        // southwest latitude of 24.98, the northeast latitude is 25.0 × 2 − 24.98 = 25.02, and
        // longitude is mirrored the same way.
        neCoord = new LatLng(centerLat * 2D - regionSwCoord.latitude, centerLng * 2D - regionSwCoord.longitude);

        // If LatLngBounds rejects the corners, for instance when the mirrored north ends up south
        // of the southwest corner, the whole visible area is used instead.
        try {
            return new LatLngBounds(regionSwCoord, neCoord);
        } catch (Exception e) {
            return visibleBounds;
        }
    }

    /**
     * Shared refresh path for camera move, camera idle and data loads; it does nothing until a
     * projection has been stored by a camera callback.
     */
    private void updateFrame(boolean forceUpdateOverlays, boolean queryRegionSummary) {
        if (mProjection == null) {
            return;
        }

        LatLngBounds visibleBounds = mProjection.getVisibleRegion().latLngBounds;
        mFocusView.updateBounds(visibleBounds);
        updateOverlays(forceUpdateOverlays, visibleBounds);
        // A null point makes the nearest-item search use the region center.
        selectNearest(null/*latLng*/, visibleBounds);

        // The summary is only requested when the region circle is shown, and always through the
        // 100 ms debounce.
        if (queryRegionSummary && LocationUtils.shouldShowRegionCircle(mZoom)) {
            queryRegionSummary();
        }
    }

    /**
     * Re-queries the addresses and projects for the visible bounds. Without force it runs only
     * while mAddresses is still null, so camera-move frames after the first query skip it and
     * camera idle does the refresh.
     */
    private void updateOverlays(boolean force, LatLngBounds visibleBounds) {
        if (mMap == null || mProjection == null || mTileOverlayProvider == null) {
            return;
        }

        if (!force && mAddresses != null) {
            return;
        }

        if (visibleBounds == null) {
            visibleBounds = mProjection.getVisibleRegion().latLngBounds;
        }

        // A null source list asks AddressManager to search its full list for the bounds.
        mAddresses = AddressManager.queryBound(visibleBounds, null);

        // Below the region-circle zoom the cards are hidden here too, in the same pass as the new
        // data.
        if (!LocationUtils.shouldShowRegionCircle(mZoom)) {
            mSelectedProjectContainer.setVisibility(View.GONE);
            mSelectedAddressContainer.setVisibility(View.GONE);
        }

        // Both the full and the visible project lists are refreshed, so the tiles and the
        // nearest-item search see the same project data.
        mAllProjects = ProjectManager.queryBounds(this, null, null/*projects*/);
        mBoundProjects = ProjectManager.queryBounds(this, visibleBounds, null/*projects*/);
    }

    /**
     * Adapts the map's tile requests to TileOverlayProvider; tiles it returns stay in the
     * overlay's cache until clearTileCache runs.
     */
    private class DotTileProvider implements TileProvider {
        @Override
        public Tile getTile(int x, int y, int z) {
            // Passes the full address and project lists read at request time, so a tile drawn
            // after a reload or highlight update shows the new data.
            return mTileOverlayProvider.getTile(MainActivity.this, x, y, z, mAllAddresses, mAllProjects);
        }
    }

    /**
     * Collects addresses in the current bound set that look like variants of addr: same length and
     * identical after the first character or after the first six, or one containing the other's
     * tail. Tails after the first six are compared only when both addresses are longer than six
     * characters. The result always includes addr itself. Empty input returns null, and the caller
     * skips null.
     */
    private String[] findSimilarAddresses(String addr) {
        if (TextUtils.isEmpty(addr)) {
            return null;
        }

        HashSet<String> set = new HashSet<>();
        set.add(addr);

        int addrLen = addr.length();
        // addrPrefix is everything after the first character; addrPrefix6 is the part after the
        // first six and exists only for addresses longer than six characters.
        String addrPrefix = addr.substring(1);
        String addrPrefix6 = addrLen > 6 ? addr.substring(6) : null;

        // Scans mAddresses, the visible-bounds subset, so variants outside the current view are
        // not found.
        int size = mAddresses.size();
        for (int i = 0; i < size; i++) {
            Address address = mAddresses.get(i);
            if (addr.equals(address.addr)) {
                continue;
            }

            int dupLen = address.addr.length();
            if (dupLen == 0) {
                continue;
            }

            // Same length needs an exact tail match; for example "ABCDEFGH" and "XBCDEFGH" match
            // after the first character. Different lengths instead test whether one string
            // contains the other's tail, and the six-character tails are tried only when the
            // shorter tails failed.
            if (addrLen == dupLen) {
                if (addrPrefix.equals(address.addr.substring(1))) {
                    set.add(address.addr);
                } else if (addrPrefix6 != null && addrPrefix6.equals(address.addr.substring(6))) {
                    set.add(address.addr);
                }
            } else if (addr.contains(address.addr.substring(1)) || address.addr.contains(addrPrefix)) {
                set.add(address.addr);
            } else if (addrPrefix6 != null && dupLen > 6
                    && (addr.contains(address.addr.substring(6)) || address.addr.contains(addrPrefix6))) {
                set.add(address.addr);
            }
        }

        return set.toArray(new String[set.size()]);
    }

    /**
     * Debounces the summary request: each call drops the pending post and schedules a new one 100
     * ms later, so idle events 30 ms apart lead to one request after the last.
     */
    private void queryRegionSummary() {
        mHandler.removeCallbacks(mQueryRegionSummaryRunnable);
        mHandler.postDelayed(mQueryRegionSummaryRunnable, 100);
    }

    /**
     * Queries the backend for the region circle's summary with the encoded filter rules. A newer
     * query cancels the one in flight, so only the latest region's response reaches the view.
     */
    private void queryRegionSummaryImpl() {
        // The first camera callback and the first applyFilter have to happen before any request,
        // so an early call returns with nothing sent.
        if (mProjection == null || mFilterRulesBase64 == null) {
            return;
        }

        LatLngBounds bounds = getRegionBounds(null/*visibleBounds*/);
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;

        // The old call is cancelled even when the new request is skipped below, so a stale answer
        // can't overwrite the view.
        if (mRegionSummaryCall != null) {
            mRegionSummaryCall.cancel();
            mRegionSummaryCall = null;
        }

        // A region whose southwest latitude is below 1 is not queried, and the summary keeps what
        // it last showed.
        if (sw.latitude < 1) {
            return;
        }

        mRegionSummaryView.setLoading(true);
        BackendApi backendApi = RetrofitHelper.getClient(TAG, BackendApi.class);
        // The bounds are sent as southwest then northeast coordinates, the same corners
        // RegionAnalysisActivity gets from the summary's click handler.
        mRegionSummaryCall = backendApi.queryRegionSummary(mFilterRulesBase64, sw.latitude, sw.longitude, ne.latitude, ne.longitude);
        mRegionSummaryCall.enqueue(new Callback<RegionSummary>() {
            @Override
            public void onResponse(Call<RegionSummary> call, Response<RegionSummary> response) {
                // On a non-200 response, the summary keeps what it showed and stops loading.
                if (HttpURLConnection.HTTP_OK != response.code()) {
                    LogUtils.d(TAG, "errCode", response.code());
                    mRegionSummaryCall = null;
                    mRegionSummaryView.setLoading(false);
                    return;
                }

                // A 200 response with an empty body leaves the old summary but still stops loading
                // and logs the view event.
                mRegionSummaryCall = null;
                RegionSummary regionSummary = response.body();
                if (regionSummary != null) {
                    mRegionSummaryView.setRegionSummary(regionSummary);
                }

                mRegionSummaryView.setLoading(false);
                LogEvent.onViewRegionSummary(MainActivity.this);
            }

            @Override
            public void onFailure(Call<RegionSummary> call, Throwable t) {
                // A cancelled call was replaced by a newer request, which owns the loading state.
                if (!call.isCanceled()) {
                    mRegionSummaryCall = null;
                    mRegionSummaryView.setLoading(false);
                }
            }
        });
    }

    /**
     * Drops every cached dot tile so the map requests them again from DotTileProvider; does
     * nothing before onMapReady has added the overlay.
     */
    private void clearTileCache() {
        if (mDotOverlay == null) {
            return;
        }

        mDotOverlay.clearTileCache();
    }
}
