/*
 * Renders one map tile as a 1024-pixel PNG overlay for Google Maps. The tile's x/y/z is turned
 * into latitude/longitude bounds, which are cached per tile. Each station, address and project is
 * then mapped to a fraction of those bounds and painted in a fixed layer order: station lines and
 * dots, favourite halos, address dots, project dots, labels, and finally highlighted projects. Dot
 * sizes, label sizes and address opacity grow linearly with zoom between 13 and 17. The class also
 * keeps a selected address/project pair that callers set and read.
 */
package com.bririlia.realprice.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.bririlia.realprice.address.VisitedAddressManager;
import com.bririlia.realprice.api.Address;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.assets.TransportStations;
import com.bririlia.realprice.projects.ProjectManager;
import com.bririlia.realprice.utils.FavoriteUtils;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.utils.theme.ThemeUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class TileOverlayProvider {
    /**
     * Every fraction-to-pixel conversion below multiplies by this size, and the returned Tile
     * reports the same width and height.
     */
    private static final int TILE_SIZE = 1024; // high res
    /**
     * Bounds per tile are keyed as "x-y-z", e.g. "3-5-4". getTile fills this lazily and entries
     * stay for the life of the provider, so each tile's bounds are computed once.
     */
    private final HashMap<String, LatLngBounds> mTileBounds = new HashMap<>();

    /**
     * This field and the next are written only together, through setSelected.
     */
    private Address mSelectedAddress;
    private ProjectData.Project mSelectedProject;

    /**
     * Inverse Web Mercator, where y is the projected axis in degrees: 180 is the top of the world
     * and 0 the equator. For y=0, atan(e^0)*2 is 90°, minus 90 gives 0. For y=180 the result is
     * about 85.05, the Mercator latitude limit.
     */
    private static double toLatitude(double y) {
        return Math.toDegrees(Math.atan(Math.exp(Math.toRadians(y))) * 2) - 90;
    }

    public Address getSelectedAddress() {
        return mSelectedAddress;
    }

    public ProjectData.Project getSelectedProject() {
        return mSelectedProject;
    }

    /**
     * Replaces both values at once; passing nulls clears the selection.
     */
    public void setSelected(Address addr, ProjectData.Project p) {
        mSelectedAddress = addr;
        mSelectedProject = p;
    }

    /**
     * Returns null when addrs is null, so no tile is made even if stations or projects exist.
     * Passing a null projects list only skips the project layers.
     */
    public Tile getTile(Context context, int x, int y, int z, ArrayList<Address> addrs, ArrayList<ProjectData.Project> projects){
        if (addrs == null) {
            return null;
        }
        LatLngBounds bounds = null;
        // Zoom is part of the key, so the same x/y at different zooms are cached separately.
        final String tileKey = x + "-" + y + "-" + z;
        if (mTileBounds.containsKey(tileKey)) {
            bounds = mTileBounds.get(tileKey);
        } else {
            bounds = getTileBounds(x, y, z);
            mTileBounds.put(tileKey, bounds);
        }

        // Every position below is a fraction of the tile, 0 to 1. y is flipped with 1 - ...
        // because pixel rows grow downward while latitude grows northward.
        final double south = bounds.southwest.latitude;
        final double west = bounds.southwest.longitude;
        final double north = bounds.northeast.latitude;
        final double east = bounds.northeast.longitude;
        // These spans divide every position below. latRange differs between tile rows at the same
        // zoom because Mercator rows are not evenly spaced in latitude.
        final double latRange = north - south;
        final double lonRange = east - west;
        final float dotRadius = getDotRadius(z);
        // Runs from 0 at zoom 13 to 1 at zoom 17 and is not clamped, so zoom 18 gives 1.25.
        final float z_f = (z - 13.f) / (17.f - 13.f);
        // Zoom 15 gives z_f 0.5, so 32 + (int)7.5 = 39 px text; zoom 17 gives 47. The same size is
        // used for both station and project labels.
        final float projectLabelSize = 32 * 1 + (int)(15 * z_f);
        // Zoom 15 gives 60 + 90 = 150 and zoom 17 gives 240. Only unvisited address dots use this
        // alpha.
        final float dotAlpha = 60 * 1 + (int)(180 * z_f);
        final Bitmap bmp = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);

        Rect text_bounds = new Rect();
        // Three region names are folded into one shared key, so they all load the same station
        // set.
        String currentCountry = SettingUtils.getCountryRule(context);
        if(currentCountry.equals("台北市") || currentCountry.equals("新北市") || currentCountry.equals("桃園市")){
            currentCountry = "北部";
        }

        // A null list skips the whole station layer.
        ArrayList<JSONObject> stationList = TransportStations.getStations(currentCountry);
        if(stationList != null){
            try {
                ArrayList<JSONObject> labelStationList = new ArrayList<>();
                Paint dotPaint = new Paint();
                Paint linePaint = new Paint();
                linePaint.setStrokeWidth(6);
                // This paint has two jobs: a 14-px translucent underlay for each line, and the
                // outer disc behind each station dot. Both are drawn at alpha 64.
                Paint dotBackPaint = new Paint();
                dotBackPaint.setStrokeWidth(14);
                dotBackPaint.setColor(

                    ThemeUtils.getColor("tile_transport_station_border_color")
                );
                dotBackPaint.setAlpha(64);
                for (JSONObject station : stationList) {
                    double lat = station.getDouble("lat");
                    double lng = station.getDouble("lng");
                    float nx = (float) ((lng - west) / lonRange);
                    float ny = (float) (1d - (lat - south) / latRange);
                    // Stations up to two tile widths outside are kept so their edges can still
                    // cross this tile. The canvas clips anything drawn past the bitmap.
                    if(nx < -2 || nx > 3){
                        continue;
                    }
                    if(ny < -2 || ny > 3){
                        continue;
                    }

                    // Each edge is drawn twice: first the wide translucent border, then the edge's
                    // own colour at alpha 128 on top.
                    if(ThemeUtils.drawMRTLines()){
                        for(TransportStations.Edge e : TransportStations.getEdge(currentCountry, station.getString("code"))){
                            float startPixelX = (float) ((e.startLng - west) / lonRange) * TILE_SIZE;
                            float startPixelY = (float) (1d - (e.startLat - south) / latRange) * TILE_SIZE;
                            float endPixelX = (float) ((e.endLng - west) / lonRange) * TILE_SIZE;
                            float endPixelY = (float) (1d - (e.endLat - south) / latRange) * TILE_SIZE;
                            linePaint.setColor(Color.parseColor(e.color));
                            linePaint.setAlpha(128);
                            canvas.drawLine(startPixelX, startPixelY, endPixelX, endPixelY, dotBackPaint);
                            canvas.drawLine(startPixelX, startPixelY, endPixelX, endPixelY, linePaint);
                        }
                    }
                    // A missing JSON key or an unparsable colour throws here. The catch below then
                    // skips all remaining stations and labels, but the tile still gets addresses
                    // and projects.
                    dotPaint.setColor(Color.parseColor(station.getString("color")));
                    dotPaint.setAlpha(164);
                    float pixelX = nx * TILE_SIZE;
                    float pixelY = ny * TILE_SIZE;
                    // At zoom 15 (dotRadius 7) this is a 35-px backing disc with a 28-px coloured
                    // dot over it.
                    canvas.drawCircle(pixelX, pixelY, dotRadius * 5, dotBackPaint);
                    canvas.drawCircle(pixelX, pixelY, dotRadius * 4, dotPaint);
                    labelStationList.add(station);
                }
                // station names are only drawn when zoomed in
                if (z >= 15 && !labelStationList.isEmpty()) {
                    Paint stationLabelPaint = new Paint();
                    stationLabelPaint.setTextSize(projectLabelSize);
                    stationLabelPaint.setColor(
                            ThemeUtils.getColor("tile_transport_station_label_color")
                    );
                    stationLabelPaint.setShadowLayer(10, 0, 0,
                            ThemeUtils.getColor("tile_transport_station_label_shadow_color")
                    );
                    stationLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                    // Labels are drawn only after every station dot, so no later dot covers a
                    // name.
                    Iterator<JSONObject> iter = labelStationList.iterator();
                    while (iter.hasNext()) {
                        JSONObject station = iter.next();
                        String stationName = station.getString("name");
                        double lat = station.getDouble("lat");
                        double lng = station.getDouble("lng");
                        float nx = (float) ((lng - west) / lonRange);
                        float ny = (float)(1d - (lat - south) / latRange);
                        stationLabelPaint.getTextBounds(stationName, 0, stationName.length(), text_bounds);
                        // drawText places y on the text baseline. Adding half the text height
                        // centres the name on the dot, and the 0.005 then lifts it by about 5 px.
                        ny += text_bounds.height() / 2.f / TILE_SIZE - 0.005f;
                        // Works out to the dot's pixel x plus 4×dotRadius, so the name starts at
                        // the coloured dot's edge.
                        canvas.drawText(stationName, (nx + (dotRadius * 4) / TILE_SIZE) * TILE_SIZE, ny * TILE_SIZE, stationLabelPaint);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Paint addressPaint = new Paint();
        addressPaint.setStyle(Paint.Style.FILL);
        addressPaint.setColor(
            ThemeUtils.getColor("tile_address_dot_color")
        );
        // setAlpha overrides whatever alpha the theme colour carries.
        addressPaint.setAlpha((int)dotAlpha);

        Paint visitedPaint = new Paint();
        visitedPaint.setStyle(Paint.Style.FILL);
        visitedPaint.setColor(ThemeUtils.getColor("tile_visited_address_dot_color"));

        Paint favoritePaint = new Paint();
        favoritePaint.setStyle(Paint.Style.FILL);
        favoritePaint.setColor(ThemeUtils.getColor("tile_favorite_dot_color"));
        favoritePaint.setAlpha(128);
        // Favourite halos, 6×dotRadius wide, are painted before the ordinary dots so those sit on
        // top. Addresses whose p is not 0 are skipped here and in the next loop.
        for (Address a : addrs) {
            if (a.p != 0) {
                continue;
            }
            if(!FavoriteUtils.isFavorite(a.addr)){
                continue;
            }
            final float nx_in_tile = (float) ((a.lng - west) / lonRange);
            // A 5% margin keeps dots whose centre lies just past an edge, so their overlapping
            // part is still drawn.
            if (nx_in_tile < -0.05 || nx_in_tile > 1.05) {
                continue;
            }
            final float ny_in_tile = (float) (1d - (a.lat - south) / latRange);
            if (ny_in_tile < -0.05 || ny_in_tile > 1.05) {
                continue;
            }
            canvas.drawCircle(nx_in_tile * TILE_SIZE, ny_in_tile * TILE_SIZE, dotRadius * 6, favoritePaint);
        }

        for (Address a : addrs) {
            if (a.p != 0) {
                continue;
            }
            // A coarse rejection by distance from the southwest corner, done before the exact
            // fraction test below.
            if (Math.abs(a.lat - south) > latRange * 1.05
                    || Math.abs(a.lng - west) > lonRange * 1.05) {
                continue;
            }

            final float nx_in_tile = (float) ((a.lng - west) / lonRange);
            if (nx_in_tile < -0.05 || nx_in_tile > 1.05) {
                continue;
            }
            final float ny_in_tile = (float) (1d - (a.lat - south) / latRange);
            if (ny_in_tile < -0.05 || ny_in_tile > 1.05) {
                continue;
            }
            // Visited dots keep the theme colour's own alpha, while unvisited ones use the
            // zoom-based dotAlpha.
            if(VisitedAddressManager.isVisited(context, a)){
                canvas.drawCircle(nx_in_tile * TILE_SIZE, ny_in_tile * TILE_SIZE, dotRadius, visitedPaint);
            } else {
                canvas.drawCircle(nx_in_tile * TILE_SIZE, ny_in_tile * TILE_SIZE, dotRadius, addressPaint);
            }
        }
        if (projects != null) {
            Paint fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(
                    ThemeUtils.getColor("tile_project_dot_color")
            );
            fillPaint.setShadowLayer(10, 0, 0,
                    ThemeUtils.getColor("tile_project_dot_shadow_color")
            );

            Paint fillPaintPresale = new Paint();
            fillPaintPresale.setStyle(Paint.Style.FILL);
            fillPaintPresale.setColor(
                    ThemeUtils.getColor("tile_presale_project_dot_color")
            );
            fillPaintPresale.setShadowLayer(10, 0, 0,
                    ThemeUtils.getColor("tile_project_dot_shadow_color")
            );


            Paint projectLabelPaint = new Paint();
            projectLabelPaint.setColor(
                    ThemeUtils.getColor("tile_project_label_color")
            );
            projectLabelPaint.setShadowLayer(10, 0, 0,
                    ThemeUtils.getColor("tile_project_label_shadow_color")
            );
            projectLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            projectLabelPaint.setTextSize(projectLabelSize);
            // At zoom 17 this is 12×1.5 + 0.5×12×1 = 24 px; at zoom 15 it is 10.5 + 1.75 = 12.25
            // px.
            final float fillRadius = dotRadius * 1.5f + 0.5f * dotRadius * z_f;

            Rect labelBounds = new Rect();
            ArrayList<ProjectData.Project> labels = new ArrayList<>();
            ArrayList<ProjectData.Project> hots = new ArrayList<>();
            // Favourite project halos use a wider horizontal margin (-0.3 to 1.3) than the
            // vertical one.
            for (ProjectData.Project p : projects) {
                if(!FavoriteUtils.isFavorite(p)){
                    continue;
                }
                float nx = (float) ((p.lng - west) / lonRange);
                if (nx < -0.3 || nx > 1.3) {
                    continue;
                }
                float ny = (float) (1f - (p.lat - south) / latRange);
                if (ny < -0.05 || ny > 1.05) {
                    continue;
                }
                canvas.drawCircle(nx * TILE_SIZE, ny * TILE_SIZE, dotRadius * 6, favoritePaint);
            }

            for (ProjectData.Project p : projects) {
                // Popular, newly traded or VIP projects are set aside for the final layer. They
                // skip the plain dot and its bounds test here.
                if(ProjectManager.isPopularProject(p.id) || ProjectManager.hasNewTxs(p.id) || ProjectManager.isVipProject(p.id)){
                    hots.add(p);
                } else {
                    // Projects join the label list before the bounds test, so from zoom 17 every
                    // non-highlighted project is labelled, even when its dot lies off the tile.
                    if (z >= 17) {
                        labels.add(p);
                    }
                    Paint usePaint = fillPaint;
                    // A presale or newbie project takes the presale colour, both here and in the
                    // highlight layer.
                    if (p.presale || p.newbie) {
                        usePaint = fillPaintPresale;
                    }
                    float nx = (float) ((p.lng - west) / lonRange);
                    if (nx < -0.3 || nx > 1.3) {
                        continue;
                    }
                    float ny = (float) (1f - (p.lat - south) / latRange);
                    if (ny < -0.05 || ny > 1.05) {
                        continue;
                    }
                    canvas.drawCircle(nx * TILE_SIZE, ny * TILE_SIZE, fillRadius, usePaint);
                }
            }
            // Labels come after all plain dots so that later dots cannot hide them.
            if (!labels.isEmpty()) {
                for (ProjectData.Project p : labels) {
                    float nx = (float) ((p.lng - west) / lonRange);
                    float ny = (float) (1f - (p.lat - south) / latRange);
                    projectLabelPaint.getTextBounds(p.name, 0, p.name.length(), labelBounds);
                    ny += labelBounds.height() / 2.f / TILE_SIZE - 0.005f;
                    canvas.drawText(p.name,(nx + fillRadius / TILE_SIZE) * TILE_SIZE, ny * TILE_SIZE, projectLabelPaint);
                }
            }
            if (!hots.isEmpty()) {
                Paint hotPaint = new Paint();
                hotPaint.setStyle(Paint.Style.FILL);
                hotPaint.setColor(
                    ThemeUtils.getColor("tile_project_highlight_color")
                );
                hotPaint.setAlpha(224);
                // A zero-radius shadow turns the shadow off, so inner dots drawn over the
                // highlight disc are flat.
                fillPaint.setShadowLayer(0.f, 0, 0, Color.WHITE);
                fillPaintPresale.setShadowLayer(0.f, 0, 0, Color.WHITE);
                for (ProjectData.Project p : hots) {
                    Paint usePaint = fillPaint;
                    if (p.presale || p.newbie) {
                        usePaint = fillPaintPresale;
                    }
                    float nx = (float) ((p.lng - west) / lonRange);
                    float ny = (float) (1f - (p.lat - south) / latRange);
                    // The highlight disc is 1.6×fillRadius, e.g. 38.4 px at zoom 17, and is drawn
                    // at every zoom. The inner dot and the label appear only from zoom 15.
                    float extra = fillRadius * 1.6f;
                    canvas.drawCircle(nx * TILE_SIZE, ny * TILE_SIZE, extra, hotPaint);
                    if(z >= 15){
                        canvas.drawCircle(nx * TILE_SIZE, ny * TILE_SIZE, fillRadius * 1.2f, usePaint);
                        projectLabelPaint.getTextBounds(p.name, 0, p.name.length(), labelBounds);
                        ny += labelBounds.height() / 2.f / TILE_SIZE - 0.005f;
                        // The name starts at the highlight disc's edge, further right than labels
                        // on plain dots.
                        canvas.drawText(p.name, (nx + extra / TILE_SIZE) * TILE_SIZE, ny * TILE_SIZE, projectLabelPaint);
                    }
                }
            }
        }

        byte[] bitmapByte = null;
        try  {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 is ignored. If an IOException is caught,
            // bitmapByte stays null and the Tile is built with null data.
            bmp.compress(Bitmap.CompressFormat.PNG, 0, stream);
            bitmapByte = stream.toByteArray();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The encoded bytes are already in bitmapByte, so the bitmap's pixel memory can be freed
        // here; bmp must not be used afterwards.
        bmp.recycle();
        return new Tile(TILE_SIZE, TILE_SIZE, bitmapByte);
    }

    /**
     * Slippy-map tile math. For z=1, x=1, y=0: n=2 and w=180, so west=0 and east=180. North is
     * toLatitude(180) ≈ 85.05 and south is toLatitude(0) = 0.
     */
    private LatLngBounds getTileBounds(int x, int y, int z){
        final double n = 1 << z;
        final double w = 360d / n;
        final double west = x * w + -180d;
        final double north = toLatitude(180d - y / n * 360d);
        final double south = toLatitude(180d - (y + 1d) / n * 360d);
        final double east = west + w;
        return new LatLngBounds(
                new LatLng(south, west),
                new LatLng(north, east));
    }

    /**
     * Linear from 2 px at zoom 13 to 12 px at zoom 17, e.g. 7 at zoom 15. It is not clamped, so
     * other zooms follow the same line.
     */
    private float getDotRadius(float zoom) {
        float z_multiplier = 1f - (zoom - 13f) / 4f;
        return 12f - z_multiplier * 10.f;
    }
}
