/*
 * Supplies poster bitmaps for on-demand programmes to a cover flow view. createBitmap asks the
 * BitmapLoader for a poster and hands it a runnable built for that position. When the loader runs
 * it, the runnable looks the bitmap up again, updates that cover and posts a refresh to the UI
 * thread. The refresh also asks the fragment to update its details. After destroy, getCount is 0
 * and createBitmap returns null.
 */
package com.lorlerex.otetvgrhd.widget;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.fragments.OnDemandFragment;
import com.lorlerex.otetvgrhd.model.OnDemandProgram;
import com.lorlerex.otetvgrhd.utils.BitmapLoader;

import java.util.ArrayList;

import pl.polidea.coverflow.AbstractCoverFlowImageAdapter;

public class CoverFlowOnDemandAdapter extends AbstractCoverFlowImageAdapter
{
    private ArrayList<OnDemandProgram> programs;

    private BitmapLoader               bitmapLoader;

    private Activity                   activity;

    private OnDemandFragment           demandFragment;

    public CoverFlowOnDemandAdapter(Activity activity, OnDemandFragment onDemandFragment)
    {
        super();
        this.bitmapLoader = new BitmapLoader(activity, R.drawable.empty_poster);
        this.activity = activity;
        this.demandFragment = onDemandFragment;
    }

    public void destroy()
    {
        programs = null;
        bitmapLoader.destroy();
        bitmapLoader = null;
        demandFragment = null;
    }

    @Override
    public int getCount()
    {
        return programs != null ? programs.size() : 0;
    }

    @Override
    protected Bitmap createBitmap(final int $position)
    {
        Bitmap bitmap;

        if (programs != null)
        {
            OnDemandProgram demandProgram = programs.get($position);
            String url = demandProgram.getPosterUrl();
            String fileName = demandProgram.getPosterFileName();
            // The runnable is bound to this position, URL and file name, so it updates the same
            // cover it was made for.
            bitmap = bitmapLoader.getBitmap(url, fileName, getAfterLoadRunnable($position, url, fileName));
        }
        else
        {
            bitmap = null;
        }

        return bitmap;
    }

    public void setPrograms(ArrayList<OnDemandProgram> $programs)
    {
        this.programs = $programs;
        notifyDataSetChanged();
    }

    /**
     * The refresh is posted to the UI thread because the after-load runnable may run on another
     * thread, and adapter changes belong on the UI thread.
     */
    public void notifyDataSetChangedOnUi(final int $position)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                notifyDataSetChanged();
                // destroy clears the fragment, so a refresh that arrives afterwards skips the
                // fragment update.
                if (demandFragment != null)
                {
                    demandFragment.updateMoreInfoFromCoverflow();
                }
            }
        });

    }

    private Runnable getAfterLoadRunnable(final int $position, final String $url, final String $fileName)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                DebugHelper.d("Afterload pos: " + $position);
                // The second lookup passes null as its runnable, so it does not queue another
                // after-load callback.
                Bitmap bitmap = bitmapLoader.getBitmap($url, $fileName, null);
                if (bitmap != null)
                {
                    DebugHelper.d("update bitmap : " + $position);
                    // A cover is replaced only when a bitmap was found; the refresh below runs
                    // either way.
                    updateItem($position, bitmap);
                }
                notifyDataSetChangedOnUi($position);
            }
        };
    }

    public BitmapLoader getBitmapLoader()
    {
        return bitmapLoader;
    }
}
