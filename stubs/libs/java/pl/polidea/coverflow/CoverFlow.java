/*
 * Stand-in for the cover flow widget pl.polidea.coverflow.CoverFlow.
 * A plain stand-in, written from the app's calls: an ordinary Gallery, without the 3D turn of the
 * side items; adapter, selection and item-selected listener are the Gallery's own.
 */
package pl.polidea.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Items move into place at once: the host's clock stands still while the main looper
        // runs, so an animated scroll, which posts itself until its time is up, would never end.
        setAnimationDuration(0);
    }
}
