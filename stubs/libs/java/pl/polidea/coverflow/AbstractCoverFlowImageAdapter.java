/*
 * Stand-in for the cover flow adapter pl.polidea.coverflow.AbstractCoverFlowImageAdapter.
 * A plain stand-in, written from the app's calls: each item is an ImageView showing the bitmap
 * that createBitmap gives for its position; the bitmap is kept per position until updateItem
 * replaces it or clearBitmapCache drops them all.
 */
package pl.polidea.coverflow;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

    /**
     * Bitmaps by position. updateItem may be called from a loader thread, so access is
     * synchronized on the map.
     */
    private final Map<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();

    /**
     * The bitmap to show at position; null shows nothing.
     */
    protected abstract Bitmap createBitmap(int position);

    @Override
    public Bitmap getItem(int position) {
        Bitmap bitmap;
        synchronized (bitmaps) {
            bitmap = bitmaps.get(position);
        }
        if (bitmap == null) {
            bitmap = createBitmap(position);
            if (bitmap != null) {
                synchronized (bitmaps) {
                    // A bitmap set by updateItem meanwhile wins.
                    if (!bitmaps.containsKey(position)) {
                        bitmaps.put(position, bitmap);
                    } else {
                        bitmap = bitmaps.get(position);
                    }
                }
            }
        }
        return bitmap;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(parent.getContext());
        }
        imageView.setImageBitmap(getItem(position));
        return imageView;
    }

    /**
     * Replaces the bitmap kept for position; the caller notifies the adapter.
     */
    public void updateItem(int position, Bitmap bitmap) {
        synchronized (bitmaps) {
            bitmaps.put(position, bitmap);
        }
    }

    public void clearBitmapCache() {
        synchronized (bitmaps) {
            bitmaps.clear();
        }
    }
}
