/*
 * Shows the projects the user saved as interested in a divided vertical list with an empty-state
 * text, nearest to the map's last position first. The list is read once, in onCreateView, and
 * handed to ProjectAdapter in interested mode, so each row gets a delete button. Removing rows
 * later happens inside the adapter, not here.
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
import java.util.Objects;

public class InterestedProjectsFragment extends Fragment {
    private RecyclerView mList;
    private TextView mEmpty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_projects_interested, container, false);
        mList = view.findViewById(R.id.interested_projects);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The divider follows the layout manager's orientation, vertical here, so lines fall
        // between rows.
        mList.addItemDecoration(new DividerItemDecoration(getContext(), ((LinearLayoutManager) Objects.requireNonNull(mList.getLayoutManager())).getOrientation()));
        mEmpty = view.findViewById(R.id.empty_interested);
        queryInterestedProjects();
        return view;
    }

    private void queryInterestedProjects() {
        ArrayList<ProjectData.Project> interestedProjects = ProjectManager.getInterestedProjects(getContext());

        // MainActivity.sMapLatLng is shared static state; when it is null the list keeps
        // ProjectManager's order and the adapter shows no distances.
        LatLng latLng = MainActivity.sMapLatLng;
        if (latLng != null) {
            final double baseLat = latLng.latitude, baseLng = latLng.longitude;
            final Comparator<Double> numCompare = Double::compare;
            // Nearest first; Collections.sort is stable, so projects at equal distance keep their
            // stored order.
            Collections.sort(interestedProjects, (project1, project2) -> {
                double distance1 = LocationUtils.getDistance(baseLat, baseLng, project1.lat, project1.lng);
                double distance2 = LocationUtils.getDistance(baseLat, baseLng, project2.lat, project2.lng);
                return numCompare.compare(distance1, distance2);
            });
        }
        mList.setAdapter(new ProjectAdapter(requireActivity(), latLng, interestedProjects, true));
        mEmpty.setVisibility(interestedProjects.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
