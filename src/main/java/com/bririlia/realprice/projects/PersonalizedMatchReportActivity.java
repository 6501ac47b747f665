/*
 * Shows a list of projects passed in as a JSON intent extra, merging repeated entries of a project
 * and ordering them by count, with each row opening that project's transaction list. onCreate
 * parses the extra, sets up the list and a button to the projects screen, and may start loading an
 * interstitial ad. onResume attaches a fresh adapter and shows any ad that has finished loading.
 * The loaded ad lives in a field shared by the load callback and onResume, and the banner rotation
 * is resumed in onResume and paused in onPause.
 */
package com.bririlia.realprice.projects;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.tx.TxListActivity;
import com.bririlia.realprice.utils.AdUtils;
import com.bririlia.realprice.utils.LogEvent;
import com.bririlia.realprice.utils.vip.VipFeatures;
import com.bririlia.realprice.views.BannerRotation;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PersonalizedMatchReportActivity extends Activity {

    /**
     * Stays null when the extra is missing or empty, and onResume then skips building the adapter.
     */
    private ArrayList<ProjectData.Project> mPersonalizedMatchReport;

    private BannerRotation mBannerRotation;

    private RecyclerView mMatchReportList;

    /**
     * Set by the load callback once an ad arrives, shown at the next onResume, and cleared on
     * dismissal so each loaded ad is shown once.
     */
    private InterstitialAd mAdmobInterstitialAd;
    private final InterstitialAdLoadCallback mAdmobInterstitialCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            mAdmobInterstitialAd = interstitialAd;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalized_match_report);
        String personalizedMatchReportJson = getIntent().getStringExtra("notification_personalized_match_report");
        // Returning here leaves the report, list and banner fields null; onResume checks the
        // report and the banner before using them, and only touches the list inside the report
        // check.
        if (TextUtils.isEmpty(personalizedMatchReportJson)) return;
        // The TypeToken keeps the element type, so Gson decodes each element as a
        // ProjectData.Project rather than a generic map.
        mPersonalizedMatchReport = new Gson().fromJson(personalizedMatchReportJson, new TypeToken<List<ProjectData.Project>>(){}.getType());

        mMatchReportList = findViewById(R.id.match_report_list);
        mMatchReportList.setLayoutManager(new LinearLayoutManager(this));
        // The divider takes its orientation from the layout manager set just above, so it matches
        // the list direction.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                ((LinearLayoutManager) mMatchReportList.getLayoutManager()).getOrientation());
        mMatchReportList.addItemDecoration(dividerItemDecoration);

        mBannerRotation = findViewById(R.id.banner_rotation_container);

        findViewById(R.id.btn_match_report).setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), ProjectsActivity.class);
            intent.putExtra("tab", "match-report");
            startActivity(intent);
        });

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // An ad is only requested when the remote flag is on and the VIP check reports a non-VIP
        // user. Loading is asynchronous, so an ad that arrives after the first onResume waits for
        // a later resume.
        if (firebaseRemoteConfig.getBoolean("enable_interstitial_ads")) {
            VipFeatures.checkVIP(this, isVip -> {
                if (isVip) return;
                AdUtils.loadAdmobInterstitialAd(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", mAdmobInterstitialCallback);
            });
        }

        LogEvent.onViewPersonalizedMatchReport(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPersonalizedMatchReport != null) {
            // A new adapter on each resume rebuilds the merged, sorted rows from the parsed list.
            mMatchReportList.setAdapter(new PersonalizedMatchReportAdapter(mPersonalizedMatchReport));
        }
        if (mAdmobInterstitialAd != null) {
            mAdmobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // Clearing the field stops later resumes from showing the same ad again.
                    mAdmobInterstitialAd = null;
                    AdUtils.unmuteSound(PersonalizedMatchReportActivity.this);
                }
            });
            // Sound is muted just before the ad shows and restored in the dismiss callback above.
            AdUtils.muteSound(this);
            mAdmobInterstitialAd.show(this);
        }
        // Null only when onCreate returned early on an empty extra.
        if (mBannerRotation != null) {
            mBannerRotation.onResume("personalized_match_report");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBannerRotation != null) {
            mBannerRotation.onPause();
        }
    }

    /**
     * Kept as an inner class because it inflates rows with the activity's getLayoutInflater.
     */
    private class PersonalizedMatchReportAdapter extends RecyclerView.Adapter<PersonalizedMatchReportAdapterViewHolder> {

        private final ArrayList<ProjectData.Project> mReport;

        /**
         * Entries with the same id collapse into a copy of the first one seen, whose n is
         * increased. For example, id 7 with n=3 and id 7 with n=2 become one id 7 entry with n=5.
         */
        PersonalizedMatchReportAdapter(ArrayList<ProjectData.Project> report) {
            // Merge entries of the same project, then sort by transaction count, highest first
            HashMap<String, ProjectData.Project> reportMap = new HashMap<>();
            for (ProjectData.Project project : report) {
                // Keying by the string form of the id makes equal ids land in the same map slot.
                String id = String.valueOf(project.id);
                if (reportMap.containsKey(id)) {
                    ProjectData.Project projectData = reportMap.get(id);
                    projectData.n += project.n;
                } else {
                    reportMap.put(id, project.clone());
                }
            }
            ArrayList<ProjectData.Project> newReport = new ArrayList<>(reportMap.values());
            // Subtracting p1.n from p2.n sorts by n, highest first. For n=5 and n=2 the result is
            // 2-5=-3, so the 5 comes first. Ties keep the HashMap's iteration order, which is
            // unspecified.
            Collections.sort(newReport, (p1, p2) -> p2.n - p1.n);
            mReport = newReport;
        }

        @NonNull
        @Override
        public PersonalizedMatchReportAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.list_item_project_match_report, parent, false);
            return new PersonalizedMatchReportAdapterViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull PersonalizedMatchReportAdapterViewHolder holder, int position) {
            ProjectData.Project project = mReport.get(position);
            holder.name.setText(project.name);
            holder.num.setText("本期揭露 " + project.n +" 筆交易");
            holder.itemView.setOnClickListener(v -> {
                LogEvent.onTapPersonalizedMatchReport(v.getContext());
                Intent intent = new Intent(v.getContext(), TxListActivity.class);
                intent.putExtra("lat", project.lat);
                intent.putExtra("lng", project.lng);
                // The row's merged entry is passed on, so the receiving screen sees the summed n
                // together with the coordinates.
                intent.putExtra("project", new Gson().toJson(project));
                v.getContext().startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return mReport == null? 0 : mReport.size();
        }
    }

    /**
     * Looks up the two text views once per inflated row, so binding only has to set their text.
     */
    static class PersonalizedMatchReportAdapterViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView num;

        PersonalizedMatchReportAdapterViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            num = itemView.findViewById(R.id.num);
        }
    }

}
