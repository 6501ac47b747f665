/*
 * Holds the app's project list and project match report, each cached in a file through
 * ConfusionUtils and refreshed from the backend when the server's version string differs from the
 * one stored in settings. Each refresh follows the same chain: a version check, a zip download
 * into the files directory, extraction, a JSON read, Gson parsing, then saving and recording the
 * version. All state is static and shared: the loaded data, the highlight sets filled by
 * queryProjectHighlight, and a cache of projects by id. loadProjects must run before project
 * lookups return anything. The interested-projects list lives separately in preferences as JSON.
 */
package com.bririlia.realprice.projects;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bririlia.realprice.api.BackendApi;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.api.ProjectMatchReport;
import com.bririlia.realprice.api.ProjectMatchReportVersion;
import com.bririlia.realprice.api.ProjectVersion;
import com.bririlia.realprice.api.RetrofitHelper;
import com.bririlia.realprice.common.utils.ConfusionUtils;
import com.bririlia.realprice.common.utils.LogUtils;
import com.bririlia.realprice.utils.PrefUtils;
import com.bririlia.realprice.utils.LogEvent;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.utils.UserUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProjectManager {
    /**
     * Used both as the log tag and as the tag passed to RetrofitHelper.getClient for every backend
     * call here.
     */
    private static final String TAG = ProjectManager.class.getSimpleName();
    /**
     * Upper bound on the interested list; addInterestedProject drops the oldest entry when adding
     * one goes past it.
     */
    private static final int MAX_INTERESTED_PROJECTS = 100;
    /**
     * The name handed to ConfusionUtils.save; getProjectConfusionFile resolves the same name in
     * the files directory, which is where loadProjects reads it.
     */
    private static final String PROJECT_CONFUSION_FILE = "projects.cx";
    private static final String PROJECT_MATCH_REPORT_CONFUSION_FILE = "project-match-report.cx";

    /**
     * Set by loadProjects or by a finished download; until then getVersion returns -1 and getAll
     * and queryBounds return null.
     */
    private static ProjectData sProjects;
    /**
     * Assigned only inside a lock on the class, both by the file loader and by the downloader, so
     * the two never overwrite each other unchecked.
     */
    private static ProjectMatchReport sMatchReport;
    /**
     * These highlight collections are cleared and refilled together on each successful highlight
     * response; they stay empty until the first one.
     */
    private static final HashSet<String> sPopularProjects = new HashSet<>();
    private static final HashSet<String> sNewTxsProjects = new HashSet<>();
    private static final HashSet<String> sVipProjects = new HashSet<>();
    private static final ArrayList<ProjectData.AdPlacement> sBannerPlacements = new ArrayList<>();
    /**
     * Keyed by project id string. getProjectInfo fills it from the loaded list only on a miss, and
     * no shown code removes entries.
     */
    private static final HashMap<String, ProjectData.Project> sProjectInfoCache = new HashMap<>();

    private static final String PREF_INTERESTED_PROJECTS = "interested-projects";

    /**
     * Temporary copy of the downloaded archive, deleted once its JSON has been read.
     */
    private static File getProjectZipFile(Context context) {
        return new File(context.getFilesDir(), "projects.zip");
    }

    /**
     * Expected to be one of the archive's entries; it is deleted right after being read.
     */
    private static File getProjectJsonFile(Context context) {
        return new File(context.getFilesDir(), "projects.json");
    }

    private static File getProjectConfusionFile(Context context) {
        return new File(context.getFilesDir(), PROJECT_CONFUSION_FILE);
    }

    private static File getProjectMatchReportZipFile(Context context) {
        return new File(context.getFilesDir(), "project-match-report.zip");
    }

    private static File getProjectMatchReportJsonFile(Context context) {
        return new File(context.getFilesDir(), "project-match-report.json");
    }

    private static File getProjectMatchReportConfusionFile(Context context) {
        return new File(context.getFilesDir(), PROJECT_MATCH_REPORT_CONFUSION_FILE);
    }

    public static int getVersion() {
        return sProjects == null ? -1 : sProjects.version;
    }

    /**
     * Passes extra through to the loaded data's getAll; null while nothing is loaded.
     */
    static ArrayList<ProjectData.Project> getAll(Context context, String extra) {
        return sProjects == null ? null : sProjects.getAll(context, extra);
    }

    /**
     * A copy of the loaded project list, so callers may filter and sort it; null when no project
     * data is loaded.
     */
    public static ArrayList<ProjectData.Project> getOfflineProjects(Context context, String extra) {
        ArrayList<ProjectData.Project> projects = getAll(context, extra);
        return projects == null ? null : new ArrayList<>(projects);
    }

    /**
     * Linear scan of the loaded list by id; returns null when no data is loaded or no id matches.
     * matchReportProject.id must be non-null, since equals is called on it.
     */
    static ProjectData.Project fromMatchReportProject(Context context, ProjectMatchReport.Project matchReportProject) {
        ArrayList<ProjectData.Project> projects = getAll(context, null);
        if (projects == null) {
            return null;
        }
        for (int i = 0, size = projects.size(); i < size; i++) {
            ProjectData.Project project = projects.get(i);
            if (matchReportProject.id.equals(project.id)) {
                return project;
            }
        }
        return null;
    }

    /**
     * Reads the cached file on the calling thread so data is usable at once. A read failure is
     * only logged and leaves sProjects unchanged. The version check then always starts, so a stale
     * copy is replaced once a newer download finishes.
     */
    public static void loadProjects(Context context) {
        File confusionFile = getProjectConfusionFile(context);
        if (confusionFile.exists()) {
            try {
                long t0 = System.currentTimeMillis();
                sProjects = (ProjectData) ConfusionUtils.load(new DataInputStream(new FileInputStream(confusionFile)),
                        new TypeToken<ProjectData>() {}.getType());
                long t1 = System.currentTimeMillis();
                LogUtils.d(TAG, "load projects", (t1 - t0) + "ms");
            } catch (Exception e) {
                LogUtils.e(TAG, "exception", e);
            }
        }
        updateProjectsIfNeeded(context);
    }

    /**
     * onReport may run on the caller's thread or on a background thread, depending on where the
     * report comes from.
     */
    public interface ProjectMatchReportCallback {
        void onReport(ArrayList<ProjectMatchReport.Project> projects);
    }

    /**
     * Three paths. A report already in memory is delivered synchronously. A cached file is read on
     * a new thread and delivered from there. With neither, null is delivered synchronously.
     */
    public static void loadProjectMatchReport(Context context, ProjectMatchReportCallback callback) {
        if (sMatchReport != null) {
            callback.onReport(sMatchReport.getReport(context));
            return;
        }
        File confusionFile = getProjectMatchReportConfusionFile(context);
        if (confusionFile.exists()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        ProjectMatchReport matchReport = (ProjectMatchReport) ConfusionUtils.load(new DataInputStream(new FileInputStream(confusionFile)),
                                new TypeToken<ProjectMatchReport>() {}.getType());
                        // A report that an update set while the file was read is newer; it stays.
                        synchronized (ProjectManager.class) {
                            if (sMatchReport == null) {
                                sMatchReport = matchReport;
                            }
                        }
                        // Reads the field, not the local, so a newer report set during the read is
                        // what gets delivered; the field is non-null after the block above.
                        callback.onReport(sMatchReport.getReport(context));
                    } catch (Exception e) {
                        LogUtils.e(TAG, "exception", e);
                        // Any read or parse failure reaches the caller as a null report.
                        callback.onReport(null);
                    }
                }
            }.start();
        } else {
            callback.onReport(null);
        }
    }

    /**
     * Persists under the name that loadProjects later reads back from the files directory.
     */
    private static void saveProjects(Context context, ProjectData input) {
        ConfusionUtils.save(context, PROJECT_CONFUSION_FILE, input, null);
    }

    private static void saveProjectMatchReport(Context context, ProjectMatchReport input) {
        ConfusionUtils.save(context, PROJECT_MATCH_REPORT_CONFUSION_FILE, input, null);
    }

    /**
     * Two chained asynchronous calls. Nothing is downloaded unless the server version differs from
     * the stored one, and every failure is only logged. The stored version changes only at the
     * very end, so any earlier failure leaves the next check free to download again.
     */
    public static void updateProjectsIfNeeded(Context context) {
        BackendApi backendApi = RetrofitHelper.getClient(TAG, BackendApi.class);
        Call<ProjectVersion> versionCall = backendApi.getProjectVersion();
        versionCall.enqueue(new Callback<ProjectVersion>() {
            @Override
            public void onResponse(Call<ProjectVersion> call, Response<ProjectVersion> response) {
                // Any status other than 200 stops the refresh without changing anything.
                if (HttpURLConnection.HTTP_OK != response.code()) {
                    LogUtils.d(TAG, "check project version", "errCode", response.code());
                    return;
                }
                ProjectVersion pv = response.body();
                if (pv == null || pv.version == null) {
                    LogUtils.d(TAG, "check project version", "pv.version = null");
                    return;
                }
                LogUtils.d(TAG, "check project version", pv.version, SettingUtils.getProjectVersion(context));
                // Plain string comparison, so the stored version must be non-null. For example, a
                // stored "12" against a server "12" stops here, while "13" goes on to download.
                if (SettingUtils.getProjectVersion(context).equals(pv.version)) {
                    return;
                }
                LogUtils.d(TAG, "download project zip...");
                String appVersion = SettingUtils.getAppVersion(context);
                BackendApi backendApi = RetrofitHelper.getClient(TAG, BackendApi.class);
                // The app version is sent along with the request for the archive.
                Call<ResponseBody> zipCall = backendApi.getProjects(appVersion);
                zipCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (HttpURLConnection.HTTP_OK != response.code()) {
                            LogUtils.d(TAG, "download project zip", "errCode", response.code());
                            return;
                        }
                        // A null body makes byteStream throw below; the outer catch logs it.
                        ResponseBody zipFile = response.body();
                        File projectZipFile = getProjectZipFile(context);
                        try {
                            byte[] buffer = new byte[4096];
                            int read;
                            // The whole body is copied to a file first, because the zip reader
                            // below reads from that file, not from the network stream.
                            try (InputStream is = zipFile.byteStream(); OutputStream os = new FileOutputStream(projectZipFile)) {
                                while (-1 != (read = is.read(buffer))) {
                                    os.write(buffer, 0, read);
                                }
                                os.flush();
                            }
                            // Entries are read in archive order; a later entry with the same name
                            // overwrites an earlier one.
                            try (ZipInputStream zipis = new ZipInputStream(new BufferedInputStream(new FileInputStream(projectZipFile)))) {
                                for (ZipEntry ze; (ze = zipis.getNextEntry()) != null; ) {
                                    // Every entry is written into the files directory, overwriting
                                    // files of the same name. The JSON read below must be one of
                                    // those entries; if it is absent, the read throws, the
                                    // exception is only logged and the version is not stored, so
                                    // the next check downloads again.
                                    File outputFile = getZipEntryOutputFile(context.getFilesDir(), ze);
                                    try (OutputStream os = new FileOutputStream(outputFile)) {
                                        while (-1 != (read = zipis.read(buffer))) {
                                            os.write(buffer, 0, read);
                                        }
                                    }
                                }
                            }
                            LogUtils.d(TAG, "download project zip...done");
                            File jsonFile = getProjectJsonFile(context);
                            // The JSON is read before the temporary files are deleted; if this
                            // read throws, neither file is deleted in this pass.
                            String json = readJsonFile(jsonFile);
                            projectZipFile.delete();
                            jsonFile.delete();
                            // Replaces the in-memory data before it is persisted, so readers see
                            // the new list even if saving fails.
                            sProjects = new Gson().fromJson(json, ProjectData.class);
                            saveProjects(context, sProjects);
                            // Done last, so a parse or save failure leaves the old version and the
                            // next check retries.
                            SettingUtils.setProjectVersion(context, pv.version);
                        } catch (Exception e) {
                            LogUtils.e(TAG, "exception", e);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network failure is only logged; nothing retries until the next call.
                        LogUtils.e(TAG, "onFailure", t);
                    }
                });
            }

            @Override
            public void onFailure(Call<ProjectVersion> call, Throwable t) {
                LogUtils.d(TAG, "onFailure", t);
            }
        });
    }

    /**
     * Called with false when the stored version already matches and with true after a new report
     * is installed; the error paths never call it.
     */
    public interface UpdateProjectMatchReportCallback {
        void onUpdated(boolean updated);
    }

    /**
     * Follows the same chain as updateProjectsIfNeeded, but keeps the downloaded report in
     * sMatchReport and reports the outcome through the optional callback.
     */
    public static void updateProjectMatchReportIfNeeded(Context context, UpdateProjectMatchReportCallback callback) {
        BackendApi backendApi = RetrofitHelper.getClient(TAG, BackendApi.class);
        Call<ProjectMatchReportVersion> versionCall = backendApi.getProjectMatchReportVersion();
        versionCall.enqueue(new Callback<ProjectMatchReportVersion>() {
            @Override
            public void onResponse(Call<ProjectMatchReportVersion> call, Response<ProjectMatchReportVersion> response) {
                // A status other than 200, like a null version below, returns without calling the
                // callback.
                if (HttpURLConnection.HTTP_OK != response.code()) {
                    LogUtils.d(TAG, "check project match report version", "errCode", response.code());
                    return;
                }
                ProjectMatchReportVersion pv = response.body();
                if (pv == null || pv.version == null) {
                    LogUtils.d(TAG, "check project match report version", "pv.version = null");
                    return;
                }
                LogUtils.d(TAG, "check project match report version", pv.version, SettingUtils.getProjectMatchReportVersion(context));
                // When the versions match, the callback gets false; for example, a stored "5"
                // against a server "5".
                if (SettingUtils.getProjectMatchReportVersion(context).equals(pv.version)) {
                    if (callback != null) {
                        callback.onUpdated(false);
                    }
                    return;
                }
                LogUtils.d(TAG, "download project match report zip...");
                String appVersion = SettingUtils.getAppVersion(context);
                BackendApi backendApi = RetrofitHelper.getClient(TAG, BackendApi.class);
                Call<ResponseBody> zipCall = backendApi.getProjectMatchReport(appVersion);
                zipCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (HttpURLConnection.HTTP_OK != response.code()) {
                            LogUtils.d(TAG, "download project match report zip", "errCode", response.code());
                            return;
                        }
                        // A null body throws below and ends in the catch, so the callback is not
                        // called.
                        ResponseBody zipFile = response.body();
                        File projectMatchReportZipFile = getProjectMatchReportZipFile(context);
                        try {
                            byte[] buffer = new byte[4096];
                            int read;
                            try (InputStream is = zipFile.byteStream(); OutputStream os = new FileOutputStream(projectMatchReportZipFile)) {
                                while (-1 != (read = is.read(buffer))) {
                                    os.write(buffer, 0, read);
                                }
                                os.flush();
                            }
                            try (ZipInputStream zipis = new ZipInputStream(new BufferedInputStream(new FileInputStream(projectMatchReportZipFile)))) {
                                for (ZipEntry ze; (ze = zipis.getNextEntry()) != null; ) {
                                    File outputFile = getZipEntryOutputFile(context.getFilesDir(), ze);
                                    try (OutputStream os = new FileOutputStream(outputFile)) {
                                        // Reading from the zip stream returns -1 at the end of the
                                        // current entry, so each output file gets only its own
                                        // entry's bytes.
                                        while (-1 != (read = zipis.read(buffer))) {
                                            os.write(buffer, 0, read);
                                        }
                                    }
                                }
                            }
                            LogUtils.d(TAG, "download project match report zip...done");
                            File jsonFile = getProjectMatchReportJsonFile(context);
                            String json = readJsonFile(jsonFile);
                            projectMatchReportZipFile.delete();
                            jsonFile.delete();
                            ProjectMatchReport matchReport = new Gson().fromJson(json, ProjectMatchReport.class);
                            // The report is persisted before it replaces the in-memory copy, and
                            // only then is its version stored. The unread indicator is set and the
                            // callback then gets true.
                            saveProjectMatchReport(context, matchReport);
                            synchronized (ProjectManager.class) {
                                sMatchReport = matchReport;
                            }
                            SettingUtils.setProjectMatchReportVersion(context, pv.version);
                            SettingUtils.setUnreadIndicator(context, "unread_ind_projects:match_report");
                            if (callback != null) {
                                callback.onUpdated(true);
                            }
                        } catch (Exception e) {
                            // Every failure after the download ends here without calling the
                            // callback and without storing the version.
                            LogUtils.e(TAG, "exception", e);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Download failure is only logged; the callback is not called.
                        LogUtils.e(TAG, "onFailure", t);
                    }
                });
            }

            @Override
            public void onFailure(Call<ProjectMatchReportVersion> call, Throwable t) {
                LogUtils.d(TAG, "onFailure", t);
            }
        });
    }

    /**
     * Resolves the entry name under baseDir and compares canonical paths, so ".." parts and
     * symbolic links are resolved first. The result must start with the base path plus a
     * separator, or IOException is thrown and the extraction loop ends. Example: with base
     * /data/files, "projects.json" passes, while "../x.json" resolves to /data/x.json and is
     * rejected.
     */
    private static File getZipEntryOutputFile(File baseDir, ZipEntry ze) throws IOException {
        File outputFile = new File(baseDir, ze.getName());
        String basePath = baseDir.getCanonicalPath();
        String outputPath = outputFile.getCanonicalPath();
        if (!outputPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + ze.getName());
        }
        return outputFile;
    }

    /**
     * Joins the lines with their terminators dropped, which leaves JSON parseable because line
     * breaks between tokens are only whitespace. Bytes are decoded with the platform default
     * charset.
     */
    private static String readJsonFile(File jsonFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        FileInputStream fin = new FileInputStream(jsonFile);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
        String inputLine;
        while (null != (inputLine = reader.readLine())) {
            sb.append(inputLine);
        }
        reader.close();
        fin.close();
        return sb.toString();
    }

    /**
     * Returns null when there is no list or it is empty, and also when a building-type filter is
     * set to anything but the one value compared below. With null bounds the list comes back
     * unfiltered. Otherwise only projects strictly inside the bounds are kept. Example: bounds
     * with latitude 25.0 to 25.1 and longitude 121.5 to 121.6 keep a project at (25.05, 121.55),
     * but drop one at latitude exactly 25.1.
     */
    public static ArrayList<ProjectData.Project> queryBounds(Context context, LatLngBounds bounds, ArrayList<ProjectData.Project> projects) {
        if (projects == null) {
            // A null list means every loaded project, with no extra argument.
            projects = sProjects == null ? null : sProjects.getAll(context, null);
        }
        if (projects == null || projects.isEmpty()) {
            return null;
        }
        String filter = SettingUtils.getFilterRule(context, "building_type");
        // An empty filter means no restriction, so projects are still shown.
        if (!TextUtils.isEmpty(filter) && !filter.equals("住宅大樓華廈")) {
            return null;
        }
        if (bounds == null) {
            return projects;
        }
        ArrayList<ProjectData.Project> result;
        int p, l = projects.size();
        final double mapBoundsSouth = bounds.southwest.latitude;
        final double mapBoundsNorth = bounds.northeast.latitude;
        final double mapBoundsWest = bounds.southwest.longitude;
        final double mapBoundsEast = bounds.northeast.longitude;
        result = new ArrayList<>();
        for (p = 0; p < l; ++p) {
            ProjectData.Project project = projects.get(p);
            double latitude = project.lat;
            double longitude = project.lng;
            // Strict comparisons, so a project lying exactly on an edge is left out.
            if (mapBoundsSouth < latitude && latitude < mapBoundsNorth && mapBoundsWest < longitude && longitude < mapBoundsEast) {
                result.add(project);
            }
        }
        return result;
    }

    public static boolean isPopularProject(String id) {
        return sPopularProjects.contains(id);
    }

    /**
     * A copy of the popular ids from the last highlight query.
     */
    public static HashSet<String> getPopularProjectIds() {
        return new HashSet<>(sPopularProjects);
    }

    public static boolean hasNewTxs(String id) {
        return sNewTxsProjects.contains(id);
    }

    public static boolean isVipProject(String id) {
        return sVipProjects.contains(id);
    }

    /**
     * Gives the first placement, in highlight order, that has never been marked reached; once all
     * are reached, it picks one at random. Returns null when no banner placements are loaded.
     */
    public static ProjectData.AdPlacement getNextBannerPlacement(Context context) {
        if (sBannerPlacements.isEmpty()) {
            return null;
        }
        for (ProjectData.AdPlacement p : sBannerPlacements) {
            if (!isAdPlacementReached(context, p.placement_id)) {
                return p;
            }
        }
        double dice = Math.random();
        // Math.random is in [0, 1), so the index stays within range; for 3 placements and a dice
        // of 0.7, 0.7 × 3 = 2.1 truncates to index 2.
        return sBannerPlacements.get((int) (dice * sBannerPlacements.size()));
    }

    public interface OnPlacementLoadSuccess {
        void onSuccess();
    }

    /**
     * Does nothing when the placement or the view is null. The image loads asynchronously. Only a
     * successful load marks the placement reached, reports an impression, makes the view clickable
     * and calls the callback. A failed load does none of these.
     */
    public static void showBannerPlacement(final Context context, final ProjectData.AdPlacement placement, final String position, ImageView imageView, OnPlacementLoadSuccess callback) {
        if (placement == null || imageView == null) {
            return;
        }
        Picasso.get().load(placement.image_url).into(imageView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                setAdPlacementReached(context, placement.placement_id);
                onAdPlacementEvent(context, placement.placement_id, position, "impression");
                LogEvent.onAdPlacementImpression(context);
                imageView.setOnClickListener(view -> {
                    onAdPlacementEvent(context, placement.placement_id, position, "click");
                    LogEvent.onAdPlacementClick(context);
                    // An id of "0" skips the project lookup. Any other id is parsed as an int, so
                    // a non-numeric id throws NumberFormatException inside the click handler.
                    if (!placement.id.equals("0")) {
                        ProjectData.Project project = getProjectInfo(context, null, Integer.parseInt(placement.id));
                        if (project != null) {
                            // A clicked banner's project goes to the front of the interested list,
                            // as if the user had added it.
                            addInterestedProject(context, project);
                        }
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(placement.link));
                    // Opens the link with whatever activity handles ACTION_VIEW for that URI.
                    context.startActivity(intent);
                });
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * The flag is keyed by placement id under a shared prefix and is never cleared here;
     * getNextBannerPlacement uses it to prefer unseen banners.
     */
    public static void setAdPlacementReached(Context context, String id) {
        PrefUtils.setBoolean(context, null, "placement_reached_" + id, true);
    }

    /**
     * Defaults to false for placements never shown.
     */
    public static boolean isAdPlacementReached(Context context, String id) {
        return PrefUtils.getBoolean(context, null, "placement_reached_" + id, false);
    }

    /**
     * Fire-and-forget report through the VIP project event endpoint; both the response and any
     * failure are ignored.
     */
    public static void onAdPlacementEvent(Context context, String id, String position, String event) {
        String fcmToken = SettingUtils.getFcmToken(context);
        BackendApi backendApi = RetrofitHelper.getClient(TAG, BackendApi.class);
        Call<ResponseBody> call = backendApi.onVipProjectEvent(id, position, event, fcmToken);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    public interface QueryProjectHighlightCallback {
        void onResult();

        void onError(Throwable throwable);
    }

    /**
     * With a null callback no request is sent at all. A status other than 200, or a null body,
     * calls neither onResult nor onError, and the existing sets are kept.
     */
    public static void queryProjectHighlight(String token, QueryProjectHighlightCallback callback) {
        if (callback == null) {
            return;
        }
        BackendApi backendApi = RetrofitHelper.getClient(TAG, BackendApi.class);
        Call<ProjectData.Highlight> call = backendApi.queryProjectHighlight(token);
        call.enqueue(new Callback<ProjectData.Highlight>() {
            @Override
            public void onResponse(Call<ProjectData.Highlight> call, Response<ProjectData.Highlight> response) {
                if (HttpURLConnection.HTTP_OK != response.code()) {
                    LogUtils.d(TAG, "errCode", response.code());
                    return;
                }
                ProjectData.Highlight highlight = response.body();
                if (highlight == null) {
                    return;
                }
                sPopularProjects.clear();
                Collections.addAll(sPopularProjects, highlight.popular);
                sNewTxsProjects.clear();
                Collections.addAll(sNewTxsProjects, highlight.new_txs);
                sVipProjects.clear();
                sBannerPlacements.clear();
                // Every placement id is marked VIP, but only placements of type 2 become banners.
                for (ProjectData.AdPlacement d : highlight.placements) {
                    sVipProjects.add(d.id);
                    if (d.type == 2) {
                        sBannerPlacements.add(d);
                    }
                }
                callback.onResult();
            }

            @Override
            public void onFailure(Call<ProjectData.Highlight> call, Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * Any entry with the same id is removed first, then the project is prepended, so adding it
     * again moves it to the front without a duplicate. The loop breaks right after remove to avoid
     * a ConcurrentModificationException. With 100 entries and a new project the list reaches 101,
     * and the last, oldest entry is dropped.
     */
    public static void addInterestedProject(Context context, ProjectData.Project project) {
        ArrayList<ProjectData.Project> projects = getInterestedProjects(context);
        for (ProjectData.Project p : projects) {
            if (p.id != null && p.id.equals(project.id)) {
                projects.remove(p);
                break;
            }
        }
        projects.add(0, project);
        if (projects.size() > MAX_INTERESTED_PROJECTS) {
            projects.remove(projects.size() - 1);
        }
        String json = new Gson().toJson(projects);
        PrefUtils.setString(context, null, PREF_INTERESTED_PROJECTS, json);
        // The whole list is saved back before the user info update runs.
        UserUtils.updateUserInfo(context);
    }

    /**
     * Removes at most one entry with a matching id; when none matches, the unchanged list is still
     * saved and the user info still updated.
     */
    public static void deleteInterestedProject(Context context, ProjectData.Project project) {
        ArrayList<ProjectData.Project> projects = getInterestedProjects(context);
        for (ProjectData.Project p : projects) {
            if (p.id != null && p.id.equals(project.id)) {
                projects.remove(p);
                break;
            }
        }
        String json = new Gson().toJson(projects);
        PrefUtils.setString(context, null, PREF_INTERESTED_PROJECTS, json);
        UserUtils.updateUserInfo(context);
    }

    /**
     * An empty preference gives "[]" and so an empty list. Each call parses a fresh list, so
     * changes made to it are kept only if written back as the add and delete methods do.
     */
    public static ArrayList<ProjectData.Project> getInterestedProjects(Context context) {
        String json = PrefUtils.getString(context, null, PREF_INTERESTED_PROJECTS, "[]");
        return new Gson().fromJson(json, new TypeToken<List<ProjectData.Project>>() {}.getType());
    }

    /**
     * Looks in the id cache first. On a miss it adds every loaded project to the cache and looks
     * again, so the extra argument matters only on a miss. Returns null when no data is loaded or
     * no project has that id, for example projectId 42 when no project's id is "42".
     */
    public static ProjectData.Project getProjectInfo(Context context, String projectManagerExtra, int projectId) {
        ProjectData.Project project = sProjectInfoCache.get(String.valueOf(projectId));
        if (project != null) {
            return project;
        }
        ArrayList<ProjectData.Project> projects = ProjectManager.getAll(context, projectManagerExtra);
        if (projects != null) {
            for (ProjectData.Project p : projects) {
                sProjectInfoCache.put(p.id, p);
            }
        }
        return sProjectInfoCache.get(String.valueOf(projectId));
    }
}
