/*
 * Checks start-up. First the application context, parse defaults, loaded interstitial ad and crash
 * handler, then the launcher activity, the main screen's title and its four tabs. A second test
 * checks that thumbnails reach the disk cache only after a start with the flag set.
 */
package com.telvolix.eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.design.widget.TabLayout;

import com.telvolix.eng.object.IConstants;
import com.telvolix.eng.object.ImageCache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class MainScreenTest extends AppTest {

    @Test
    public void appStartsFromItsManifestToTheFourTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, VoaLearningApplication.getAppContext());
        assertEquals(IConstants.buildParseWords(), IConstants.parseWords);
        assertTrue(IConstants.mInterstitialAd.isLoaded());
        // The default handler's class name starts with the application class name, so the handler
        // is that class or one nested in it.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()
                .startsWith(VoaLearningApplication.class.getName()));
        assertEquals(MainActivity.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());

        MainActivity main = startMain(true);
        assertEquals("VOA Learning English", main.getTitle());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        String[] titles = {"LEVEL ONE", "TWO", "THREE", "VIDEO"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], tabs.getTabAt(i).getText());
    }

    @Test
    public void imagesGoToDiskOnlyWithTheStoragePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final File thumbnails = new File(app.getExternalCacheDir(), "thumbnails");
        startMain(false);
        // Waits for the first row image to reach the memory cache and then for every background
        // task, so a missing thumbnails folder cannot come from a race.
        until(() -> ImageCache.getBitmapCache("walking.jpg") != null);
        awaitTasks();
        assertFalse(thumbnails.exists());

        // Starting again with the flag set makes images appear under thumbnails.
        startMain(true);
        until(() -> thumbnails.list() != null && thumbnails.list().length > 0);
    }
}
