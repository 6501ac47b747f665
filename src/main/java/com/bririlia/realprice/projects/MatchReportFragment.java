/*
 * Loads the project match report asynchronously and shows it through MatchReportAdapter, or shows
 * the empty text when nothing comes back. The callback may outlive the view, so onDestroyView
 * clears the view fields, and every UI update first checks isAdded() and those fields.
 */
package com.bririlia.realprice.projects;

import android.app.Activity;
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

import com.bririlia.realprice.R;

import java.util.Objects;

public class MatchReportFragment extends Fragment {
    private RecyclerView mList;
    private TextView mEmpty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_projects_match_report, container, false);
        mList = view.findViewById(R.id.match_report_list);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.addItemDecoration(new DividerItemDecoration(getContext(), ((LinearLayoutManager) Objects.requireNonNull(mList.getLayoutManager())).getOrientation()));
        mEmpty = view.findViewById(R.id.empty_match_report);

        // Captured before the call so the callback never needs requireActivity(), which throws
        // once the fragment is detached.
        Activity host = requireActivity();
        ProjectManager.loadProjectMatchReport(host, report -> {
            if (report == null || report.isEmpty()) {
                // The callback's thread is not assumed, so all view work is posted to the UI
                // thread.
                host.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    if (mEmpty != null) mEmpty.setVisibility(View.VISIBLE);
                });
                return;
            }
            host.runOnUiThread(() -> {
                if (!isAdded()) return;
                if (mList == null) return;
                // Passing report.size() as count keeps every merged entry, since merging never
                // adds entries.
                mList.setAdapter(new MatchReportAdapter(host, report, report.size()));
            });
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        mEmpty = null;
        super.onDestroyView();
    }
}
