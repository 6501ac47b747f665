/*
 * Shows offline projects whose id ProjectManager lists as popular, nearest first when the map
 * position is known, with an empty-state text when none match. The list is built once, when the
 * view is created.
 */
package com.bririlia.realprice.projects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.MainActivity;
import com.bririlia.realprice.R;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.utils.LocationUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;

public class PopularProjectsFragment extends Fragment {
    private RecyclerView mList;
    private TextView mEmpty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_projects_popular, container, false);
        mList = view.findViewById(R.id.popular_project_list);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.addItemDecoration(new DividerItemDecoration(getContext(), ((LinearLayoutManager) Objects.requireNonNull(mList.getLayoutManager())).getOrientation()));
        mEmpty = view.findViewById(R.id.empty_popular);
        queryPopularProjects();
        return view;
    }

    private void queryPopularProjects() {
        ArrayList<ProjectData.Project> projects = ProjectManager.getOfflineProjects(getContext(), null);
        // No offline data returns early, before the empty text is touched, so it keeps its layout
        // visibility.
        if (projects == null) return;

        HashSet<String> popularProjects = ProjectManager.getPopularProjectIds();
        ArrayList<ProjectData.Project> filteredList = new ArrayList<>();
        // Keeps the offline order of projects whose id is in the popular set; popular ids with no
        // offline project simply get no row.
        for (ProjectData.Project project : projects) {
            if (popularProjects.contains(project.id)) {
                filteredList.add(project);
            }
        }
        // MainActivity.sMapLatLng is shared static state; null skips sorting and leaves the
        // distance blank in every row.
        LatLng latLng = MainActivity.sMapLatLng;
        if (latLng != null) {
            final double baseLat = latLng.latitude, baseLng = latLng.longitude;
            final Comparator<Double> numCompare = Double::compare;
            // Nearest first; the sort is stable, so equal distances keep the offline order.
            Collections.sort(filteredList, (project1, project2) -> {
                double distance1 = LocationUtils.getDistance(baseLat, baseLng, project1.lat, project1.lng);
                double distance2 = LocationUtils.getDistance(baseLat, baseLng, project2.lat, project2.lng);
                return numCompare.compare(distance1, distance2);
            });
        }
        // ProjectAdapter drops duplicates by name and latitude, so the row count can be below
        // filteredList's size while the empty text still goes by filteredList.
        mList.setAdapter(new ProjectAdapter(requireActivity(), latLng, filteredList, false));
        mEmpty.setVisibility(filteredList.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
