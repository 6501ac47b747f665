/*
 * Lists construction projects in three tabs: nearby projects filtered by a keyword and sorted by
 * distance, a match report of projects ranked by disclosed transaction count, and the user's
 * interested projects with delete buttons. onCreate wires the tab buttons, builds each
 * RecyclerView and fills the lists through ProjectManager, and the keyword box rebuilds the nearby
 * list on every change. Tapping a row opens TxListActivity with the project as JSON. A row's map
 * button instead returns the project's coordinates to the caller as a RESULT_OK intent and
 * finishes. All distances are measured from the MainActivity location captured when this activity
 * object is created.
 */
package com.bririlia.realprice.projects;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.MainActivity;
import com.bririlia.realprice.R;
import com.bririlia.realprice.api.ProjectData.Project;
import com.bririlia.realprice.api.ProjectMatchReport;
import com.bririlia.realprice.tx.TxListActivity;
import com.bririlia.realprice.utils.LocationUtils;
import com.bririlia.realprice.utils.LogEvent;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.views.BannerRotation;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

public class ProjectsActivity extends Activity {

    /**
     * Intent extra naming the tab to open at start; only "match-report" is acted on in onCreate,
     * and any other value leaves the tab the layout shows first.
     */
    public static final String EXTRA_TAB = "tab";

    /**
     * Keys for the coordinates, put both in the result intent from a row's map button and in the
     * intent that starts TxListActivity.
     */
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";

    /**
     * Read once from the static field when this instance is constructed, so later changes to
     * MainActivity.sMapLatLng are not seen here; null means distances are neither shown nor used
     * for sorting.
     */
    private final LatLng mLatLng = MainActivity.sMapLatLng;

    private ViewGroup mNearbyProjects;
    private ViewGroup mMatchReport;
    private RecyclerView mNearbyProjectList;
    private RecyclerView mMatchReportList;
    private RecyclerView mInterestedProjectList;
    private BannerRotation mBannerRotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_projects);

        // Only the listed cities get the supported layout; any other rule shows the not-supported
        // notice, but the lists below are still built; no saved rule counts as another.
        String rule = SettingUtils.getCountryRule(this);
        switch (rule == null ? "" : rule) {
            case "桃園市":
            case "台北市":
            case "新北市":
            case "新竹縣":
            case "新竹市":
            case "台中市":
            case "台南市":
            case "高雄市":
                break;
            default:
                findViewById(R.id.projects_not_supported).setVisibility(View.VISIBLE);
                break;
        }

        TextView btnNearbyProjects = findViewById(R.id.btn_nearby_projects);
        LinearLayout btnMatchReport = findViewById(R.id.btn_match_report);
        TextView btnInterestedProjects = findViewById(R.id.btn_interested_projects);
        // One listener serves all three tabs: it shows the chosen section, hides the other two,
        // and sets the chosen button to full opacity and the rest to 0.6. For the match report
        // button only its second child is faded, not the whole layout. The lambda reads
        // mNearbyProjects and the other section fields, which are assigned further down, so it
        // must not run before those assignments.
        View.OnClickListener tabsClick = view -> {
            if (view.getId() == R.id.btn_nearby_projects) {
                mNearbyProjects.setVisibility(View.VISIBLE);
                mMatchReport.setVisibility(View.GONE);
                mInterestedProjectList.setVisibility(View.GONE);

                btnNearbyProjects.setAlpha(1f);
                btnMatchReport.getChildAt(1).setAlpha(0.6f);
                btnInterestedProjects.setAlpha(0.6f);

            } else if (view.getId() == R.id.btn_match_report) {
                mNearbyProjects.setVisibility(View.GONE);
                mMatchReport.setVisibility(View.VISIBLE);
                mInterestedProjectList.setVisibility(View.GONE);

                btnNearbyProjects.setAlpha(0.6f);
                btnMatchReport.getChildAt(1).setAlpha(1f);
                btnInterestedProjects.setAlpha(0.6f);

                // Opening the match report tab clears its unread marker and logs the view; the
                // interested tab only logs.
                SettingUtils.unsetUnreadIndicator(view.getContext(), "unread_ind_projects:match_report");

                LogEvent.onViewMatchReport(this);

            } else if (view.getId() == R.id.btn_interested_projects) {
                mNearbyProjects.setVisibility(View.GONE);
                mMatchReport.setVisibility(View.GONE);
                mInterestedProjectList.setVisibility(View.VISIBLE);

                btnNearbyProjects.setAlpha(0.6f);
                btnMatchReport.getChildAt(1).setAlpha(0.6f);
                btnInterestedProjects.setAlpha(1f);

                LogEvent.onViewInterestedProjects(this);
            }
        };
        btnNearbyProjects.setOnClickListener(tabsClick);
        btnMatchReport.setOnClickListener(tabsClick);
        btnInterestedProjects.setOnClickListener(tabsClick);

        mNearbyProjects = findViewById(R.id.nearby_projects);
        mNearbyProjectList = mNearbyProjects.findViewById(R.id.nearby_project_list);
        mNearbyProjectList.setLayoutManager(new LinearLayoutManager(this));
        mNearbyProjectList.addItemDecoration(new DividerItemDecoration(this,
                ((LinearLayoutManager) mNearbyProjectList.getLayoutManager()).getOrientation()));

        mMatchReport = findViewById(R.id.match_report);
        mMatchReportList = mMatchReport.findViewById(R.id.match_report_list);
        mMatchReportList.setLayoutManager(new LinearLayoutManager(this));
        mMatchReportList.addItemDecoration(new DividerItemDecoration(this,
                ((LinearLayoutManager) mMatchReportList.getLayoutManager()).getOrientation()));

        mInterestedProjectList = findViewById(R.id.interested_projects);
        mInterestedProjectList.setLayoutManager(new LinearLayoutManager(this));
        mInterestedProjectList.addItemDecoration(new DividerItemDecoration(this,
                ((LinearLayoutManager) mInterestedProjectList.getLayoutManager()).getOrientation()));

        TextFieldBoxes boxKeyword = findViewById(R.id.box_keyword);
        // Each text change re-runs the whole query and replaces the nearby adapter with a fresh
        // one.
        boxKeyword.setSimpleTextChangeWatcher((text, tfb) -> {
            queryNearbyProjects(text);
        });

        mBannerRotation = findViewById(R.id.banner_rotation_container);

        // A null keyword lists all projects unfiltered.
        queryNearbyProjects(null);

        queryInterestedProjects();

        // The callback is moved onto the UI thread before the adapter is set; a null report leaves
        // the match report list with no adapter.
        ProjectManager.loadProjectMatchReport(this, report -> {
            if (report != null) {
                runOnUiThread(() -> mMatchReportList.setAdapter(new MatchReportAdapter(report, report.size())));
            }
        });

        // This comes after every view field is assigned, because performClick runs the tab
        // listener at once, which also clears the unread marker and logs the view.
        String tab = getIntent().getStringExtra(EXTRA_TAB);
        if (tab != null) {
            switch (tab) {
                case "match-report":
                    btnMatchReport.performClick();
                    break;
            }
        }

        LogEvent.onViewProjects(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The banner rotates under the "project_rotation" key from resume until onPause stops it,
        // so it runs only while the screen is in front.
        mBannerRotation.onResume("project_rotation");
    }

    @Override
    public void onPause() {
        super.onPause();

        mBannerRotation.onPause();
    }

    /**
     * Adapter shared by the nearby and interested lists; the flag chosen at construction decides
     * whether rows can be deleted, and the adapter keeps its own deduplicated copy of the list.
     */
    private class ProjectAdapter extends RecyclerView.Adapter<ProjectViewHolder> {

        private final ArrayList<Project> mData;
        private final boolean mInterestedProjects;

        /**
         * When interestedProjects is true, rows show a delete button that removes the project
         * from the interested list.
         */
        ProjectAdapter(ArrayList<Project> data, boolean interestedProjects) {
            mInterestedProjects = interestedProjects;

            // avoid duplicate projects
            HashSet<String> addedProjects = new HashSet<>();
            ArrayList<Project> uniqData = new ArrayList<>();
            for (Project project : data) {
                // Projects count as the same when name and latitude concatenate to the same
                // string, e.g. "Sky Garden" at 25.04 gives "Sky Garden25.04"; the first one seen
                // is kept, so the caller's distance order survives, and longitude is not compared.
                String id = project.name + project.lat;
                if (addedProjects.contains(id)) {
                    continue;
                }
                addedProjects.add(id);
                uniqData.add(project);
            }

            mData = uniqData;
        }

        @NonNull
        @Override
        public ProjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.list_item_project, parent, false);
            return new ProjectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ProjectViewHolder holder, int position) {
            Project project = mData.get(position);

            if (project.presale) {
                holder.name.setText(project.name);
            } else {
                holder.name.setText(project.name);
            }
            holder.presaleLabel.setVisibility(project.presale ? View.VISIBLE : View.GONE);

            // The new-transactions badge depends only on ProjectManager's answer for this
            // project's id.
            boolean hasNewTxs = ProjectManager.hasNewTxs(project.id);
            holder.hasLatestTxsLabel.setVisibility(hasNewTxs ? View.VISIBLE : View.GONE);

            holder.company.setText(project.getCompany());

            if (mLatLng != null) {
                // The distance is cast to whole metres before formatting: 742.9 m shows as
                // "742公尺", while 1534 m is divided by 1000f and printed with one decimal as
                // "1.5公里".
                long distance = (long) LocationUtils.getDistance(mLatLng.latitude, mLatLng.longitude, project.lat, project.lng);
                if (distance < 1000) {
                    holder.distance.setText(distance + "公尺");
                } else {
                    holder.distance.setText(String.format("%.1f公里", distance / 1000f));
                }
            } else {
                // Without a location the text is cleared, so a recycled holder does not keep an
                // earlier row's distance.
                holder.distance.setText("");
            }
            holder.btnDelete.setVisibility(mInterestedProjects ? View.VISIBLE : View.GONE);

            // The delete listener is set only on interested rows: the project goes to
            // ProjectManager for deletion, is then dropped from this adapter's list, and the row
            // is animated out at the holder's current layout position.
            if (mInterestedProjects) {
                holder.btnDelete.setOnClickListener(view -> {
                    ProjectManager.deleteInterestedProject(view.getContext(), project);
                    mData.remove(project);
                    notifyItemRemoved(holder.getLayoutPosition());
                });
            }
            // Sends the coordinates back to whichever activity started this one for a result, then
            // closes this screen.
            holder.btnMap.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LAT, project.lat);
                intent.putExtra(EXTRA_LNG, project.lng);
                setResult(RESULT_OK, intent);
                finish();
            });
            holder.itemView.setOnClickListener(view -> {
                // Logs which tab the tap came from by checking which section is visible; a tap
                // from neither is not logged.
                if (mNearbyProjects.getVisibility() == View.VISIBLE) {
                    LogEvent.onTapNearbyProject(view.getContext());

                } else if (mInterestedProjectList.getVisibility() == View.VISIBLE) {
                    LogEvent.onTapInterestedProject(view.getContext());
                }

                // A new project that is not presale has no transactions to list, so instead of
                // opening TxListActivity it is added to the interested list. That list is then
                // re-queried so the row appears there at once.
                if (project.newbie && !project.presale) {
                    Snackbar.make(view, "【" + project.name + "】還沒有實價交易記錄", Snackbar.LENGTH_SHORT).show();
                    ProjectManager.addInterestedProject(view.getContext(), project);
                    queryInterestedProjects();

                } else {
                    // TxListActivity gets the coordinates separately and the whole project
                    // serialized with Gson under "project".
                    Intent intent = new Intent(view.getContext(), TxListActivity.class);
                    intent.putExtra(EXTRA_LAT, project.lat);
                    intent.putExtra(EXTRA_LNG, project.lng);
                    intent.putExtra("project", new Gson().toJson(project));
                    view.getContext().startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 : mData.size();
        }

    }

    static class ProjectViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final View presaleLabel;
        final View hasLatestTxsLabel;
        final TextView company;
        final TextView distance;
        final View btnMap;
        final View btnDelete;

        ProjectViewHolder(View view) {
            super(view);
            this.name = view.findViewById(R.id.name);
            this.presaleLabel = view.findViewById(R.id.presale_label);
            this.hasLatestTxsLabel = view.findViewById(R.id.has_latest_txs_label);
            this.company = view.findViewById(R.id.company);
            this.distance = view.findViewById(R.id.distance);
            this.btnMap = view.findViewById(R.id.btn_map);
            this.btnDelete = view.findViewById(R.id.btn_delete);
        }
    }

    /**
     * Adapter for the match report: entries sharing a key are merged with their n summed, sorted
     * by n with the largest first, then cut to at most count rows.
     */
    private class MatchReportAdapter extends RecyclerView.Adapter<MatchReportViewHolder> {

        private final ArrayList<ProjectMatchReport.Project> mReport;

        MatchReportAdapter(ArrayList<ProjectMatchReport.Project> data, final int count) {

            HashMap<String, ProjectMatchReport.Project> uniqData = new HashMap<>();
            for (ProjectMatchReport.Project project : data) {
                // Same key rule as ProjectAdapter, p plus lat as a string. For two entries with
                // key "A25.0" and n of 3 and 5, the stored clone of the first ends with n = 8 and
                // the second is dropped.
                String key = project.p + project.lat;

                if (uniqData.containsKey(key)) {
                    ProjectMatchReport.Project matchedProject = uniqData.get(key);
                    matchedProject.n += project.n;

                } else {
                    uniqData.put(key, project.clone());
                }
            }

            // sorting, n DESC
            ArrayList<ProjectMatchReport.Project> sortedData = new ArrayList<>(uniqData.values());
            // Descending by n; among equal n the order follows the HashMap's iteration order,
            // which is not fixed.
            Collections.sort(sortedData, (left, right) -> right.n - left.n);

            mReport = sortedData;

            // Keeps the first count entries by copying them out, clearing the list, and adding
            // them back into the same list.
            if (mReport.size() > count) {
                ArrayList<ProjectMatchReport.Project> subList = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    subList.add(mReport.get(i));
                }

                mReport.clear();
                mReport.addAll(subList);
            }
        }

        @NonNull
        @Override
        public MatchReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.list_item_project_match_report, parent, false);
            return new MatchReportViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MatchReportViewHolder holder, int position) {
            ProjectMatchReport.Project report = mReport.get(position);
            // Each bind converts the report entry into a full Project through ProjectManager.
            Project project = ProjectManager.fromMatchReportProject(ProjectsActivity.this, report);
            // No matching project gives an empty row with no actions, so a recycled holder keeps
            // nothing of the project it showed before.
            if (project == null) {
                holder.name.setText("");
                holder.presaleLabel.setVisibility(View.GONE);
                holder.num.setText("");
                holder.btnMap.setOnClickListener(null);
                holder.itemView.setOnClickListener(null);
                return;
            }

            if (project.presale) {
                holder.name.setText(project.name);
            } else {
                holder.name.setText(project.name);
            }
            holder.presaleLabel.setVisibility(project.presale ? View.VISIBLE : View.GONE);
            // The row shows the merged count n, e.g. "本期揭露 8 筆交易" for the example above.
            holder.num.setText("本期揭露 " + report.n + " 筆交易");
            holder.btnMap.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LAT, project.lat);
                intent.putExtra(EXTRA_LNG, project.lng);
                setResult(RESULT_OK, intent);
                finish();
            });
            holder.itemView.setOnClickListener(view -> {
                LogEvent.onTapMatchReport(view.getContext());

                Intent intent = new Intent(view.getContext(), TxListActivity.class);
                intent.putExtra(EXTRA_LAT, project.lat);
                intent.putExtra(EXTRA_LNG, project.lng);
                intent.putExtra("project", new Gson().toJson(project));
                view.getContext().startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return mReport == null ? 0 : mReport.size();
        }

    }

    static class MatchReportViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final View presaleLabel;
        final TextView num;
        final View btnMap;

        MatchReportViewHolder(View view) {
            super(view);
            this.name = view.findViewById(R.id.name);
            this.presaleLabel = view.findViewById(R.id.presale_label);
            this.num = view.findViewById(R.id.num);
            this.btnMap = view.findViewById(R.id.btn_map);
            // The map button is made visible on every match report row when the holder is created.
            this.btnMap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the nearby list from all of ProjectManager's projects, optionally filtered by
     * keyword, then sorted nearest first.
     */
    private void queryNearbyProjects(String keyword) {
        // An empty keyword is treated as no keyword, so clearing the box shows all projects again.
        if (TextUtils.isEmpty(keyword)) {
            keyword = null;
        }

        ArrayList<Project> data = ProjectManager.getAll(this, null);
        // With no data the old adapter stays, so the list keeps showing its previous results.
        if (data == null) {
            return;
        }

        // filter by keyword
        if (!TextUtils.isEmpty(keyword)) {
            ArrayList<Project> filterData = new ArrayList<>();
            for (Project p : data) {
                // Case-insensitive substring match on the name only; "PARK" matches "Central
                // Park".
                if (p.name.toLowerCase().contains(keyword.toLowerCase())) {
                    filterData.add(p);
                }
            }
            data = filterData;
        }

        // sort by distance
        LatLng ll = mLatLng;
        // With no known location the list keeps ProjectManager's order; the comparator recomputes
        // both distances for each pair it compares.
        if (ll != null) {
            double lat = ll.latitude;
            double lng = ll.longitude;
            Collections.sort(data, (p1, p2) -> {
                double d1 = LocationUtils.getDistance(lat, lng, p1.lat, p1.lng);
                double d2 = LocationUtils.getDistance(lat, lng, p2.lat, p2.lng);
                return Double.compare(d1, d2);
            });
        }

        mNearbyProjectList.setAdapter(new ProjectAdapter(data, false));
    }

    /**
     * Loads the saved interested projects, sorts them nearest first when a location is known, and
     * shows them with delete buttons. It also runs after a tap adds a project, so the tab stays
     * current.
     */
    private void queryInterestedProjects() {
        ArrayList<Project> data = ProjectManager.getInterestedProjects(this);
        LatLng ll = mLatLng;
        if (ll != null) {
            double lat = ll.latitude;
            double lng = ll.longitude;
            Collections.sort(data, (p1, p2) -> {
                double d1 = LocationUtils.getDistance(lat, lng, p1.lat, p1.lng);
                double d2 = LocationUtils.getDistance(lat, lng, p2.lat, p2.lng);
                return Double.compare(d1, d2);
            });
        }

        mInterestedProjectList.setAdapter(new ProjectAdapter(data, true));
    }
}
