// Stand-in for Google Maps TileOverlay: fetches its provider's tiles off the main thread, caches and draws them.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TileOverlay {
    /** A null tile means "not available yet"; Maps asks again later. */
    private static final long RETRY_MS = 1000;

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TileOverlay");
        thread.setDaemon(true);
        return thread;
    });

    private final View mView;
    private final TileProvider mProvider;
    /** Tiles on screen, by "x,y,z"; a null value is an empty tile. Main thread only. */
    private final HashMap<String, Bitmap> mCache = new HashMap<>();
    private final HashSet<String> mPending = new HashSet<>();
    private int mGeneration;
    private final RectF mRect = new RectF();

    public TileOverlay(View view, TileProvider provider) {
        mView = view;
        mProvider = provider;
    }

    public void clearTileCache() {
        mCache.clear();
        mPending.clear();
        mGeneration++;
        mView.invalidate();
    }

    /**
     * Draws the tiles of zoom level z that cover a width x height screen whose top-left corner is
     * at world pixel (left, top), with tiles tileSize pixels wide.
     */
    public void draw(Canvas canvas, int z, double left, double top, float tileSize, int width, int height) {
        int n = 1 << z;
        int x0 = (int) Math.floor(left / tileSize);
        int x1 = (int) Math.floor((left + width) / tileSize);
        int y0 = Math.max(0, (int) Math.floor(top / tileSize));
        int y1 = Math.min(n - 1, (int) Math.floor((top + height) / tileSize));
        HashSet<String> visible = new HashSet<>();
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                int tx = ((x % n) + n) % n;
                String key = tx + "," + y + "," + z;
                visible.add(key);
                if (!mCache.containsKey(key)) {
                    request(key, tx, y, z);
                    continue;
                }
                Bitmap bitmap = mCache.get(key);
                if (bitmap != null) {
                    float l = (float) (x * (double) tileSize - left);
                    float t = (float) (y * (double) tileSize - top);
                    mRect.set(l, t, l + tileSize, t + tileSize);
                    canvas.drawBitmap(bitmap, null, mRect, null);
                }
            }
        }
        mCache.keySet().retainAll(visible);
    }

    private void request(String key, int x, int y, int z) {
        if (!mPending.add(key)) {
            return;
        }
        final int generation = mGeneration;
        sExecutor.execute(() -> {
            Tile tile = mProvider.getTile(x, y, z);
            Bitmap bitmap = null;
            if (tile != null && tile != TileProvider.NO_TILE && tile.data != null) {
                bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
            }
            final Bitmap result = bitmap;
            mView.post(() -> {
                if (generation != mGeneration) {
                    return;
                }
                mPending.remove(key);
                if (tile == null) {
                    mView.postInvalidateDelayed(RETRY_MS);
                    return;
                }
                mCache.put(key, result);
                mView.invalidate();
            });
        });
    }
}
