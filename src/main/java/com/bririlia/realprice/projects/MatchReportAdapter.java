/*
 * Lists the projects of a match report, most transactions first. Each row either opens the
 * project's transaction list or sends its location back to the host activity. The constructor
 * merges report entries that share a key, sorts them by their summed count and keeps at most count
 * of them. onBindViewHolder then resolves each entry to a full project through ProjectManager
 * before filling the row.
 */
package com.bririlia.realprice.projects;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.api.ProjectMatchReport;
import com.bririlia.realprice.tx.TxListActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

class MatchReportAdapter extends RecyclerView.Adapter<MatchReportAdapter.MatchReportViewHolder> {
    private final Activity mHost;
    private final ArrayList<ProjectMatchReport.Project> mReport;

    MatchReportAdapter(Activity host, ArrayList<ProjectMatchReport.Project> report, int count) {
        mHost = host;

        // Merge entries of the same project, summing their transaction counts
        HashMap<String, ProjectMatchReport.Project> projectMap = new HashMap<>();
        for (ProjectMatchReport.Project project : report) {
            // The key is p and lat concatenated as strings, e.g. p "A" with lat 25.03 gives
            // "A25.03"; entries matching on both are summed.
            final String key = project.p + project.lat;
            if (projectMap.containsKey(key)) {
                projectMap.get(key).n += project.n;
            } else {
                // The first entry of a key is stored through clone(), and later entries add their
                // n onto that stored one.
                projectMap.put(key, project.clone());
            }
        }

        // Keep the top entries by transaction count
        ArrayList<ProjectMatchReport.Project> projectList = new ArrayList<>(projectMap.values());
        // Descending by n, e.g. n of 3, 9, 5 orders as 9, 5, 3; ties keep the HashMap's iteration
        // order, which is unspecified.
        Collections.sort(projectList, (project1, project2) -> project2.n - project1.n);
        // With count 2 and five merged entries only the first two survive; a count of zero or
        // below leaves the list empty.
        if (projectList.size() > count) {
            ArrayList<ProjectMatchReport.Project> temp = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                temp.add(projectList.get(i));
            }
            projectList = temp;
        }
        mReport = projectList;
    }

    @NonNull
    @Override
    public MatchReportAdapter.MatchReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mHost.getLayoutInflater().inflate(R.layout.list_item_project_match_report, parent, false);
        return new MatchReportAdapter.MatchReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MatchReportViewHolder holder, int position) {
        ProjectMatchReport.Project reportProject = mReport.get(position);
        ProjectData.Project project = ProjectManager.fromMatchReportProject(mHost, reportProject);
        // A report entry that resolves to no project gets an empty row with no actions, so a
        // recycled row keeps nothing of the project it showed before.
        if (project == null) {
            holder.name.setText("");
            holder.presaleLabel.setVisibility(View.GONE);
            holder.num.setText("");
            holder.btnMap.setOnClickListener(null);
            holder.itemView.setOnClickListener(null);
            return;
        }

        holder.name.setText(project.name);
        holder.presaleLabel.setVisibility(project.presale ? View.VISIBLE : View.GONE);
        // Shows reportProject.n, the merged sum, not a count taken from the resolved project.
        holder.num.setText("本期揭露 " + reportProject.n + " 筆交易");

        // Returns the project's coordinates to the activity that started the host, then closes the
        // host.
        holder.btnMap.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("lat", project.lat);
            intent.putExtra("lng", project.lng);
            mHost.setResult(Activity.RESULT_OK, intent);
            mHost.finish();
        });
        // Opens TxListActivity with the coordinates and the whole project as Gson JSON.
        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(view.getContext(), TxListActivity.class);
            intent.putExtra("lat", project.lat);
            intent.putExtra("lng", project.lng);
            intent.putExtra("project", new Gson().toJson(project));
            view.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        if (mReport == null) return 0;
        return mReport.size();
    }

    static class MatchReportViewHolder extends RecyclerView.ViewHolder {
        final TextView name, num;
        final View presaleLabel, btnMap;

        MatchReportViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            presaleLabel = itemView.findViewById(R.id.presale_label);
            num = itemView.findViewById(R.id.num);
            btnMap = itemView.findViewById(R.id.btn_map);
            // Forced visible on every row of this adapter, whatever the layout sets.
            btnMap.setVisibility(View.VISIBLE);
        }
    }
}
