/*
 * Lists offline projects near the map position and narrows them as the user types a keyword or
 * toggles the presale and latest-transaction filter chips. Every change stores the new keyword or
 * flag in a field and reruns queryNearbyProjects. That method reloads the full list, applies the
 * active filters in turn, sorts by distance and replaces the adapter. The keyword and flags live
 * only in this fragment's fields, starting empty and off.
 */
package com.bririlia.realprice.projects;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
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

public class NearbyProjectsFragment extends Fragment {
    private RecyclerView mList;
    private TextView mEmpty;

    /**
     * Last text seen by the watcher: null until the first edit, an empty string after the field is
     * cleared, and both mean no keyword filter.
     */
    private String mKeyword;
    private CardView mFilterPresale, mFilterLatest;
    private TextView mFilterPresaleText, mFilterLatestText;
    private boolean mFilterPresaleChecked, mFilterLatestChecked;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_projects_nearby, container, false);
        mList = view.findViewById(R.id.nearby_project_list);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.addItemDecoration(new DividerItemDecoration(getContext(), ((LinearLayoutManager) Objects.requireNonNull(mList.getLayoutManager())).getOrientation()));
        mEmpty = view.findViewById(R.id.empty_nearby);

        EditText editKeyword = view.findViewById(R.id.edittext_keyword);
        editKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, so each keystroke rebuilds the whole list.
                mKeyword = editable.toString();
                queryNearbyProjects();
            }
        });

        mFilterPresale = view.findViewById(R.id.filter_presale);
        mFilterPresaleText = view.findViewById(R.id.filter_presale_text);
        mFilterLatest = view.findViewById(R.id.filter_latest);
        mFilterLatestText = view.findViewById(R.id.filter_latest_text);
        // Each tap flips the flag, restyles the chip to match, then requeries; both chips work the
        // same way and their filters combine.
        mFilterPresale.setOnClickListener(v -> {
            mFilterPresaleChecked = !mFilterPresaleChecked;
            updateFilterChipStyle(mFilterPresale, mFilterPresaleText, mFilterPresaleChecked);
            queryNearbyProjects();
        });
        mFilterLatest.setOnClickListener(v -> {
            mFilterLatestChecked = !mFilterLatestChecked;
            updateFilterChipStyle(mFilterLatest, mFilterLatestText, mFilterLatestChecked);
            queryNearbyProjects();
        });

        queryNearbyProjects();
        return view;
    }

    private void queryNearbyProjects() {
        // An empty keyword becomes null so the keyword filter below is skipped.
        String keyword = TextUtils.isEmpty(mKeyword) ? null : mKeyword;
        ArrayList<ProjectData.Project> projects = ProjectManager.getOfflineProjects(getContext(), null);
        // With no offline data the method returns early, leaving the list and the empty text as
        // they were.
        if (projects == null) return;

        // Case-insensitive substring match on the name: "park" matches "Central Park Tower".
        if (!TextUtils.isEmpty(keyword)) {
            ArrayList<ProjectData.Project> filteredList = new ArrayList<>();
            for (ProjectData.Project project : projects) {
                if (project.name.toLowerCase().contains(keyword.toLowerCase())) {
                    filteredList.add(project);
                }
            }
            projects = filteredList;
        }
        // Filters apply one after another, each to the previous result, so checking both chips
        // keeps only presale projects that also have new transactions.
        if (mFilterPresaleChecked) {
            ArrayList<ProjectData.Project> filteredList = new ArrayList<>();
            for (ProjectData.Project project : projects) {
                if (project.presale) {
                    filteredList.add(project);
                }
            }
            projects = filteredList;
        }
        if (mFilterLatestChecked) {
            ArrayList<ProjectData.Project> filteredList = new ArrayList<>();
            for (ProjectData.Project project : projects) {
                if (ProjectManager.hasNewTxs(project.id)) {
                    filteredList.add(project);
                }
            }
            projects = filteredList;
        }

        // Without a map position the filtered order is kept. With one, nearest comes first, and
        // equal distances keep their relative order because Collections.sort is stable.
        LatLng latLng = MainActivity.sMapLatLng;
        if (latLng != null) {
            final double baseLat = latLng.latitude, baseLng = latLng.longitude;
            final Comparator<Double> numCompare = Double::compare;
            Collections.sort(projects, (project1, project2) -> {
                double distance1 = LocationUtils.getDistance(baseLat, baseLng, project1.lat, project1.lng);
                double distance2 = LocationUtils.getDistance(baseLat, baseLng, project2.lat, project2.lng);
                return numCompare.compare(distance1, distance2);
            });
        }
        // A new non-interested adapter is built on each query, so rows have no delete button.
        mList.setAdapter(new ProjectAdapter(requireActivity(), latLng, projects, false));
        mEmpty.setVisibility(projects.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Active chips use the theme accent background; every other colour here is a fixed literal.
     */
    private void updateFilterChipStyle(CardView view, TextView text, boolean active) {
        view.setCardBackgroundColor(active ? getResources().getColor(R.color.colorAccent) : 0xffe0e0e0);
        text.setTextColor(active ? 0xffffffff : 0xff333333);
    }
}
