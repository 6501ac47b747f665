/*
 * Binds a list of projects to rows that show the name, presale and new-transaction labels, and the
 * distance from a given point. Each row can send the project's location back to the host activity
 * or open its transaction list. In interested mode a row can also delete the project from the
 * saved projects. The constructor fixes the data once, dropping duplicates, and later changes come
 * only from the delete button.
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
import com.bririlia.realprice.tx.TxListActivity;
import com.bririlia.realprice.utils.LocationUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;

class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ProjectViewHolder> {
    private final Activity mHost;
    private final ArrayList<ProjectData.Project> mData;
    private final LatLng mLatLng;
    private final boolean mInterestedProjects;

    ProjectAdapter(Activity host, LatLng latLng, ArrayList<ProjectData.Project> projects, boolean isInterestedProjects) {
        mHost = host;
        mLatLng = latLng;
        mInterestedProjects = isInterestedProjects;

        // Skip projects with the same name and latitude
        HashSet<String> keySet = new HashSet<>();
        ArrayList<ProjectData.Project> list = new ArrayList<>();
        for (ProjectData.Project pjt : projects) {
            // The key is name and lat as strings, e.g. "Tower" with 25.03 gives "Tower25.03"; the
            // first occurrence wins and later ones are dropped.
            String key = pjt.name + pjt.lat;
            if (keySet.contains(key)) continue;
            keySet.add(key);
            list.add(pjt);
        }
        mData = list;
    }

    @NonNull
    @Override
    public ProjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mHost.getLayoutInflater().inflate(R.layout.list_item_project, parent, false);
        return new ProjectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProjectViewHolder holder, int position) {
        ProjectData.Project project = mData.get(position);
        holder.name.setText(project.name);
        holder.presaleLabel.setVisibility(project.presale ? View.VISIBLE : View.GONE);
        holder.hasLatestTxsLabel.setVisibility(ProjectManager.hasNewTxs(project.id) ? View.VISIBLE : View.GONE);
        if (mLatLng != null) {
            // Shown as metres and truncated by the cast: 1530.9 becomes 1530, shown as "1.5公里",
            // while 850 shows as "850公尺".
            long distance = (long) LocationUtils.getDistance(mLatLng.latitude, mLatLng.longitude, project.lat, project.lng);
            if (distance < 1000) {
                holder.distance.setText(distance + "公尺");
            } else {
                holder.distance.setText(String.format("%.1f公里", distance / 1000f));
            }
        } else {
            // Cleared so a recycled row shows no stale distance when no position was given.
            holder.distance.setText("");
        }
        holder.btnDelete.setVisibility(mInterestedProjects ? View.VISIBLE : View.GONE);
        // Delete removes the project from saved storage and from mData, then redraws the whole
        // list since the row's position is not tracked.
        if (mInterestedProjects) {
            holder.btnDelete.setOnClickListener(view -> {
                ProjectManager.deleteInterestedProject(view.getContext(), project);
                mData.remove(project);
                notifyDataSetChanged();
            });
        }

        // Hands the coordinates back to whatever started the host activity and closes it.
        holder.btnMap.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("lat", project.lat);
            intent.putExtra("lng", project.lng);
            mHost.setResult(Activity.RESULT_OK, intent);
            mHost.finish();
        });
        holder.itemView.setOnClickListener(view -> {
            // A project marked newbie that is not presale has no transaction records yet, so
            // tapping it only shows a notice and saves it as interested instead of opening
            // TxListActivity.
            if (project.newbie && !project.presale) {
                Snackbar.make(view, "【" + project.name + "】還沒有實價交易記錄", Snackbar.LENGTH_SHORT).show();
                ProjectManager.addInterestedProject(view.getContext(), project);
                return;
            }
            Intent intent = new Intent(view.getContext(), TxListActivity.class);
            intent.putExtra("lat", project.lat);
            intent.putExtra("lng", project.lng);
            // The project travels as Gson JSON alongside its coordinates.
            intent.putExtra("project", new Gson().toJson(project));
            view.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        if (mData == null) return 0;
        return mData.size();
    }

    /**
     * Looks up every child view once per holder; the delete button's visibility is then set on
     * each bind.
     */
    static class ProjectViewHolder extends RecyclerView.ViewHolder {
        final TextView name, distance;
        final View presaleLabel, hasLatestTxsLabel, btnMap, btnDelete;

        ProjectViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            presaleLabel = itemView.findViewById(R.id.presale_label);
            hasLatestTxsLabel = itemView.findViewById(R.id.has_latest_txs_label);
            distance = itemView.findViewById(R.id.distance);
            btnMap = itemView.findViewById(R.id.btn_map);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
