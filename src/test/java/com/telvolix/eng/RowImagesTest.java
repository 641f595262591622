/*
 * Tests that row images are fetched from the site once and then shown from the cache, both on the
 * same screen and after a restart. SiteServer request counts taken before and after show that no
 * second fetch happens.
 */
package com.telvolix.eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.telvolix.eng.object.ImageCache;

import org.junit.Test;

import java.io.File;

import standin.SiteServer;

public class RowImagesTest extends AppTest {

    /** Whether the first row of LEVEL ONE, as laid out or drawn anew, shows the cached walking.jpg. */
    private static boolean showsCachedImage(MainActivity main, boolean redraw) {
        rows(main, 0);
        ListView list = (ListView) main.adapter.getItem(0).getView().findViewById(R.id.articleList);
        Drawable image = ((ImageView) (redraw ? list.getAdapter().getView(0, null, list) : list.getChildAt(0))
                .findViewById(R.id.list_singleImage)).getDrawable();
        Bitmap cached = ImageCache.getBitmapCache("walking.jpg");
        // Comparing by identity with the cached bitmap proves the view got the cache's object, not
        // a decoded copy or the placeholder.
        return cached != null && image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() == cached;
    }

    @Test
    public void rowImageIsDownloadedShownAndThenTakenFromTheCache() throws Exception {
        int before = SiteServer.requests("/img/walking.jpg");
        final MainActivity main = startMain(false);
        // Polls the laid-out row, because the image arrives asynchronously after the list is
        // shown.
        until(() -> showsCachedImage(main, false));
        int fetched = SiteServer.requests("/img/walking.jpg");
        assertTrue(fetched > before);
        // Binding the row again must reuse the cached bitmap and, as the next line checks, make no
        // new request.
        assertTrue(showsCachedImage(main, true));
        assertEquals(fetched, SiteServer.requests("/img/walking.jpg"));
    }

    @Test
    public void imagesSurviveARestartInTheDiskCache() throws Exception {
        MainActivity main = startMain(true);
        final File thumbnails = new File(main.getExternalCacheDir(), "thumbnails");
        // Waits until files are written to the thumbnails folder, so the disk cache holds the
        // images before the restart.
        until(() -> thumbnails.list() != null && thumbnails.list().length >= 2);
        int fetched = SiteServer.requests("/img/walking.jpg");

        final MainActivity restarted = startMain(true);
        until(() -> showsCachedImage(restarted, false));
        // The restarted screen shows the cached bitmap while the request count stays the same, so
        // the image was not fetched again.
        assertEquals(fetched, SiteServer.requests("/img/walking.jpg"));
    }
}
