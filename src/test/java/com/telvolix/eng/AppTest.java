package com.telvolix.eng;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.telvolix.eng.DB.DatabaseHelper;
import com.telvolix.eng.object.ArticleItem;
import com.telvolix.eng.object.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import standin.SiteServer;

/**
 * Runs the app in Robolectric against the stand-in site; the media player gets a three-minute
 * track for any source.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SITE = "https://learningenglish.voanews.com";
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /** Every source the app's media players were given. */
    static final List<DataSource> played = new ArrayList<>();
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startSite() {
        SiteServer.start();
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
    }

    /** Closes the screens, lets their downloads end and closes the shared database handle, so the next test starts afresh. */
    @After
    public void closeApp() throws Exception {
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        awaitTasks();
        new DatabaseHelper(RuntimeEnvironment.getApplication(), null, 1).close();
        Player.autoPlay = false;
    }

    /** Waits until the app's background tasks (downloads, cache writes) have all ended. */
    static void awaitTasks() throws Exception {
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        until(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
    }

    /** Waits until the article screen shows its page and its player, if it has one, has loaded. */
    static ArticleWebActivity ready(final ArticleWebActivity a) throws Exception {
        until(() -> shadowOf((WebView) a.findViewById(R.id.articleWebView)).getLastLoadDataWithBaseURL() != null
                && a.findViewById(R.id.PlayerLoading).getVisibility() == View.GONE);
        return a;
    }

    <T extends android.app.Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        return controller.get();
    }

    static boolean played(String path) {
        return played.contains(DataSource.toDataSource(path));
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
    MainActivity startMain(boolean grant) throws Exception {
        final MainActivity main = launch(MainActivity.class, null);
        if (shadowOf(main).getLastRequestedPermission() != null) {
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            main.onRequestPermissionsResult(1001, new String[]{STORAGE},
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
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
    ArticleWebActivity openArticle(ArticleItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleWebActivity.class);
        intent.putExtra("item", item);
        return launch(ArticleWebActivity.class, intent);
    }
}
