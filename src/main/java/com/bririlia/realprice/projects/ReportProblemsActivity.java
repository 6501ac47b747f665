/*
 * Collects a problem report about one project: the form is prefilled from the project passed as
 * JSON in the "project" extra, and tapping the map moves the reported location. Submitting asks
 * for confirmation, saves the reporter's name and email for next time, then posts everything
 * through the backend API. Only an HTTP 200 reply shows a toast and disables both buttons. reset
 * fills the form and map and needs both the parsed project and the ready map, so it runs from
 * onMapReady and does nothing without a project.
 */
package com.bririlia.realprice.projects;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.BackendApi;
import com.bririlia.realprice.api.ProjectData.Project;
import com.bririlia.realprice.api.RetrofitHelper;
import com.bririlia.realprice.common.MapBaseActivity;
import com.bririlia.realprice.common.utils.LogUtils;
import com.bririlia.realprice.utils.PrefUtils;
import com.bririlia.realprice.utils.SettingUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportProblemsActivity extends MapBaseActivity {

    private static final String TAG = "ReportProblemsActivity";

    /**
     * Preference keys under which the last reporter name and email are stored on OK and read back
     * by reset.
     */
    private static final String PREF_REPORTER_NAME = "reporter_name";
    private static final String PREF_REPORTER_EMAIL = "reporter_email";

    private Project mProject;
    /**
     * The reported location: reset sets it to the project's position and each map tap changes it;
     * both stay 0.0 until one of these runs.
     */
    private double lat;
    private double lng;

    private EditText mProjectName;
    private EditText mProjectCompany;
    private EditText mComment;
    private EditText mReporterName;
    private EditText mReporterEmail;
    private View mBtnReset;
    private View mBtnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_report_problems);

        mProjectName = findViewById(R.id.edt_project_name);
        mProjectCompany = findViewById(R.id.edt_project_company);
        mComment = findViewById(R.id.edt_comment);
        mReporterName = findViewById(R.id.edt_reporter_name);
        mReporterEmail = findViewById(R.id.edt_reporter_email);

        mBtnReset = findViewById(R.id.btn_reset);
        mBtnReset.setOnClickListener(view -> {
            reset();
        });

        mBtnSubmit = findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(view -> {
            // Form values are read when submit is tapped, but lat and lng are read when OK is
            // pressed, so a map tap while the dialog is open still counts.
            // Without a project extra there is no id; the report is sent without one.
            String projectId = mProject == null ? null : mProject.id;
            String projectName = mProjectName.getText().toString();
            String projectCompany = mProjectCompany.getText().toString();
            String comment = mComment.getText().toString();
            String reporterName = mReporterName.getText().toString();
            String reporterEmail = mReporterEmail.getText().toString();
            String fcmToken = SettingUtils.getFcmToken(view.getContext());

            // confirm
            new AlertDialog.Builder(view.getContext())
                    .setTitle("是否要送出表單?")
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        dialog.cancel();
                    })
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // The name and email are saved before the request is sent, so they are
                        // kept even if the report fails.
                        PrefUtils.setString(view.getContext(), null, PREF_REPORTER_NAME, reporterName);
                        PrefUtils.setString(view.getContext(), null, PREF_REPORTER_EMAIL, reporterEmail);

                        RetrofitHelper.getClient(TAG, BackendApi.class)
                                .reportProblems(projectId, projectName, projectCompany, comment, lat, lng, reporterName, reporterEmail, fcmToken)
                                .enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        // Any status other than 200 is only logged; the buttons
                                        // stay enabled so the user can submit again.
                                        if (HttpURLConnection.HTTP_OK != response.code()) {
                                            LogUtils.d(TAG, "reportProblems", "errCode", response.code());
                                            return;
                                        }

                                        LogUtils.d(TAG, "reportProblems", "done");

                                        Toast.makeText(view.getContext(), "已收到您回報的問題，我們會盡快處理。", Toast.LENGTH_SHORT).show();

                                        // disable the buttons
                                        mBtnReset.setEnabled(false);
                                        mBtnReset.setAlpha(0.5f);
                                        mBtnSubmit.setEnabled(false);
                                        mBtnSubmit.setAlpha(0.5f);
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        // A network failure is only logged; the user sees no
                                        // message and the buttons stay enabled.
                                        LogUtils.d(TAG, "reportProblems", "onFailure", t);
                                    }
                                });
                    })
                    .show();
        });

        mMapView = findViewById(R.id.map_view);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        // Without the extra, mProject stays null, so reset leaves the form empty and the map
        // without a marker.
        String projectJson = getIntent().getStringExtra("project");
        if (projectJson == null) {
            return;
        }
        mProject = new Gson().fromJson(projectJson, Project.class);
    }

    /**
     * Puts the form and map back to the project's state. Name and company come from the project,
     * the comment is emptied, and the reporter fields come from preferences. lat and lng return to
     * the project's coordinates, with the camera at zoom 19 on a single marker.
     */
    private void reset() {
        final Project project = mProject;
        final GoogleMap map = mMap;
        if (project == null || map == null) {
            return;
        }
        mProjectName.setText(project.name);
        mProjectCompany.setText(project.getCompany());
        mComment.setText("");
        mReporterName.setText(PrefUtils.getString(this, null, PREF_REPORTER_NAME, ""));
        mReporterEmail.setText(PrefUtils.getString(this, null, PREF_REPORTER_EMAIL, ""));

        lat = project.lat;
        lng = project.lng;

        LatLng ll = new LatLng(lat, lng);
        // clear removes any marker from an earlier map tap, so only one marker is shown.
        map.clear();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 19f));
        map.addMarker(new MarkerOptions().position(ll));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setBuildingsEnabled(false);
        mMap.setIndoorEnabled(false);
        mMap.setTrafficEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        // Each tap replaces the single marker and becomes the location sent on submit.
        mMap.setOnMapClickListener(latLng -> {
            ReportProblemsActivity.this.lat = latLng.latitude;
            ReportProblemsActivity.this.lng = latLng.longitude;

            mMap.clear();
            map.addMarker(new MarkerOptions().position(latLng));
        });
        mMap.setOnMarkerClickListener(marker -> {
            // consume marker clicks so the default marker behavior is skipped
            return true;
        });

        // Called here because reset needs the map, which is only known from this point.
        reset();
    }

    /**
     * Camera events need no handling on this screen.
     */
    @Override
    public void onCameraIdle() {
        // nothing to do
    }

    @Override
    public void onCameraMove() {
        // nothing to do
    }
}
