package com.telvolix.eng;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.telvolix.eng.object.ArticleItem;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.SiteServer;

/**
 * Runs the app in Robolectric against the stand-in site; the media player gets a three-minute
 * track for any source.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SITE = "https://learningenglish.voanews.com";
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Before
    public void startSite() {
        SiteServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    /** Runs the main looper, while background tasks go on, until the condition holds. */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the main screen, answers the storage permission and waits for the first refresh. */
    static MainActivity startMain(boolean grant) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(1001, new String[]{STORAGE},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        until(() -> main.tasks.isEmpty());
        return main;
    }

    /** The rows the given tab lists, after it is selected. */
    static List<ArticleItem> rows(MainActivity main, int tab) {
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        idle();
        ListView list = (ListView) main.adapter.getItem(tab).getView().findViewById(R.id.articleList);
        List<ArticleItem> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add((ArticleItem) list.getItemAtPosition(i));
        return items;
    }

    /** Opens the article screen for the item the way a tap on its row does. */
    static ArticleWebActivity openArticle(final ArticleItem item) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleWebActivity.class);
        intent.putExtra("item", item);
        final ArticleWebActivity article = Robolectric.buildActivity(ArticleWebActivity.class, intent).setup().get();
        return article;
    }
}
