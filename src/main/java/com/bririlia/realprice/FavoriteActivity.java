/*
 * Lists the saved favourites of the directory picked in a spinner, and lets the user delete
 * favourites or delete any directory other than the first. The spinner's selection sets
 * mDirectoryIndex, and refresh uses that index to reload mFavorites and redraw the adapter.
 * Tapping a row opens TxListActivity for that place. The map button sends the favourite's lat/lng
 * back to the caller with RESULT_OK and finishes. A deletion, or a clear-tiles flag returned from
 * TxListActivity, sets mClearTiles and a canceled result carrying that flag, so the caller sees
 * the flag whether or not the map button is used.
 */
package com.bririlia.realprice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.tx.TxListActivity;
import com.bririlia.realprice.utils.FavoriteUtils;
import com.bririlia.realprice.utils.SettingUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;

public class FavoriteActivity extends Activity {
    /**
     * Rows of the current directory. refresh replaces the whole list, while a row deletion removes
     * one entry in place. The adapter reads this list directly.
     */
    private ArrayList<FavoriteUtils.Favorite> mFavorites;
    private FavoriteAdapter mAdapter;

    private View mEmpty;
    private View mBtnDeleteDirectory;

    /**
     * Spinner position, used as the directory index. At 0 the delete-directory button is hidden,
     * so the first directory cannot be deleted here.
     */
    private int mDirectoryIndex;
    /**
     * Once set, it stays true and is copied into the map button's result, because RESULT_OK there
     * replaces the canceled result set by clearTiles.
     */
    private boolean mClearTiles;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        refreshDirectories();

        RecyclerView list = findViewById(R.id.list);

        list.setLayoutManager(new LinearLayoutManager(this));

        list.addItemDecoration(
                new DividerItemDecoration(this,
                        ((LinearLayoutManager)list.getLayoutManager()).getOrientation()));

        list.setAdapter(mAdapter = new FavoriteAdapter());

        mEmpty = findViewById(R.id.empty);

        mBtnDeleteDirectory = findViewById(R.id.btn_delete_directory);
        mBtnDeleteDirectory.setOnClickListener(v -> new AlertDialog.Builder(v.getContext())
                .setTitle("是否要刪除目錄?")
                .setMessage("目錄中的收藏會被移動到預設的目錄")
                .setNegativeButton(android.R.string.cancel, (d,w) -> {})
                .setPositiveButton(android.R.string.ok, (d,w) -> {
                    // After the delete, refreshDirectories gives the spinner a new adapter, and
                    // the list is reloaded when the spinner reports its new selection.
                    FavoriteUtils.deleteDir(v.getContext(), mDirectoryIndex);
                    refreshDirectories();
                    Snackbar.make(v, R.string.favorite_directory_deleted, Snackbar.LENGTH_SHORT).show();
                }).show()
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so changes made in TxListActivity appear here.
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TxListActivity's clear_tiles is handed on to the map.
        if (data != null && data.getBooleanExtra(TxListActivity.EXTRA_CLEAR_TILES, false)) {
            clearTiles();
        }
    }

    /**
     * Asks the map to redraw its tiles (favourite halos); the map button's result carries it too.
     */
    private void clearTiles() {
        mClearTiles = true;
        // RESULT_CANCELED means the caller receives only the tile flag and no location to move to.
        setResult(RESULT_CANCELED, new Intent().putExtra(TxListActivity.EXTRA_CLEAR_TILES, true));
    }

    private void refreshDirectories() {
        ArrayList<String> directories = FavoriteUtils.getDirectories();
        // The names stay in the order returned, so a spinner position is the same index passed to
        // getAll and deleteDir.
        String[] directoryNames = new String[directories.size()];
        directories.toArray(directoryNames);
        Spinner directorySpinner = findViewById(R.id.directories);
        directorySpinner.setAdapter(new ArrayAdapter<>(this, R.layout.list_item_spinner, directoryNames));
        directorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mDirectoryIndex = position;
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void refresh() {
        mFavorites = FavoriteUtils.getAll(mDirectoryIndex);
        mAdapter.notifyDataSetChanged();

        // The placeholder shows when the directory has no favourites.
        mEmpty.setVisibility(mFavorites.isEmpty() ? View.VISIBLE : View.GONE);
        mBtnDeleteDirectory.setVisibility(mDirectoryIndex == 0 ? View.GONE : View.VISIBLE);
    }

    static class FavoriteHolder extends RecyclerView.ViewHolder {
        final View project;
        final TextView projectName;
        final TextView address;
        final View btnMap;
        final View btnDelete;

        FavoriteHolder(View itemView) {
            super(itemView);
            project = itemView.findViewById(R.id.project);
            projectName = itemView.findViewById(R.id.project_name);
            address = itemView.findViewById(R.id.address);
            btnMap = itemView.findViewById(R.id.btn_map);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }

    class FavoriteAdapter extends RecyclerView.Adapter<FavoriteHolder> {
        @Override
        public FavoriteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.list_item_favorite, parent, false);
            return new FavoriteHolder(view);
        }

        @Override
        public void onBindViewHolder(FavoriteActivity.FavoriteHolder holder, int position) {
            FavoriteUtils.Favorite favorite = mFavorites.get(position);

            if (favorite.project != null) {
                holder.project.setVisibility(View.VISIBLE);
                holder.projectName.setText(favorite.project.name);
            } else {
                holder.project.setVisibility(View.GONE);
            }

            // A favourite without a project shows the first of its addresses instead and hides the
            // map button. The lat check below can show that button again.
            if (favorite.project == null) {
                holder.address.setVisibility(View.VISIBLE);
                holder.address.setText(favorite.addresses[0]);
                holder.btnMap.setVisibility(View.GONE);
            } else {
                holder.address.setVisibility(View.GONE);
            }

            // A lat of exactly 0 is treated as having no location, so the button is hidden.
            if (favorite.lat != 0) {
                holder.btnMap.setVisibility(View.VISIBLE);
                holder.btnMap.setOnClickListener(v -> {
                    Intent intent = new Intent();
                    intent.putExtra("lat", favorite.lat);
                    intent.putExtra("lng", favorite.lng);
                    // Passes on any earlier clear-tiles request, so jumping to the map after a
                    // deletion still asks for a redraw.
                    intent.putExtra(TxListActivity.EXTRA_CLEAR_TILES, mClearTiles);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                });
            } else {
                holder.btnMap.setVisibility(View.GONE);
            }

            // Deletes by project when there is one, otherwise by the first address, which is the
            // same key the row displays.
            holder.btnDelete.setOnClickListener(v -> {
                if (favorite.project != null) {
                    FavoriteUtils.delete(v.getContext(), favorite.project);
                } else {
                    FavoriteUtils.delete(v.getContext(), favorite.addresses[0]);
                }
                clearTiles();
                mFavorites.remove(favorite);
                // Uses the holder's current layout position rather than the bound position,
                // because earlier removals shift rows without rebinding them.
                notifyItemRemoved(holder.getLayoutPosition());
                mEmpty.setVisibility(mFavorites.isEmpty() ? View.VISIBLE : View.GONE);
            });

            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(v.getContext(), TxListActivity.class);
                intent.putExtra("lat", favorite.lat);
                intent.putExtra("lng", favorite.lng);
                intent.putExtra("addr_list", favorite.addresses);
                String country = favorite.country;
                // A non-empty stored country wins. Otherwise the country comes from the
                // favourite's own filter rules through SettingUtils.
                intent.putExtra("country", TextUtils.isEmpty(country) ? SettingUtils.getFilterRule(v.getContext(), "country", favorite.filterRules) : country);
                if (favorite.project != null) {
                    intent.putExtra("project", new Gson().toJson(favorite.project));
                }
                // onActivityResult ignores the request code and checks only the returned data for
                // the clear-tiles flag.
                startActivityForResult(intent, MainActivity.REQUEST_CODE_CLEAR_TILE_CACHE);
            });
        }

        @Override
        public int getItemCount() {
            // The null check is needed because the adapter is attached in onCreate before any
            // refresh has filled mFavorites.
            return mFavorites == null ? 0 : mFavorites.size();
        }
    }

}
