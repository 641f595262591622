package com.telvolix.eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.telvolix.eng.object.ImageCache;

import org.junit.Test;

import java.io.File;

import standin.SiteServer;

public class RowImagesTest extends AppTest {

    /** The image the first row of LEVEL ONE shows, drawn anew when asked to. */
    private static Drawable firstRowImage(MainActivity main, boolean redraw) {
        rows(main, 0);
        ListView list = (ListView) main.adapter.getItem(0).getView().findViewById(R.id.articleList);
        return ((ImageView) (redraw ? list.getAdapter().getView(0, null, list) : list.getChildAt(0))
                .findViewById(R.id.list_singleImage)).getDrawable();
    }

    @Test
    public void rowImageIsDownloadedShownAndThenTakenFromTheCache() throws Exception {
        int before = SiteServer.requests("/img/walking.jpg");
        final MainActivity main = startMain(false);
        until(() -> firstRowImage(main, false) instanceof BitmapDrawable);
        int fetched = SiteServer.requests("/img/walking.jpg");
        assertTrue(fetched > before);
        assertSame(ImageCache.getBitmapCache("walking.jpg"),
                ((BitmapDrawable) firstRowImage(main, true)).getBitmap());
        assertEquals(fetched, SiteServer.requests("/img/walking.jpg"));
    }

    @Test
    public void imagesSurviveARestartInTheDiskCache() throws Exception {
        MainActivity main = startMain(true);
        final File thumbnails = new File(main.getExternalCacheDir(), "thumbnails");
        until(() -> thumbnails.list() != null && thumbnails.list().length >= 2);
        int fetched = SiteServer.requests("/img/walking.jpg");

        final MainActivity restarted = startMain(true);
        until(() -> firstRowImage(restarted, false) instanceof BitmapDrawable);
        assertEquals(fetched, SiteServer.requests("/img/walking.jpg"));
    }
}
