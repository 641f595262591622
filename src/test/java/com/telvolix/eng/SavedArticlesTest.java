/*
 * Tests downloading an article for offline reading, and how saved articles are listed, opened and
 * unsaved. visit opens the article screen from an intent, runs a check and always tears the screen
 * down. saveFirst uses visit to press the download item on the first level-one article and waits
 * until the download ends. favorites opens the favorites screen through the main menu. row reads
 * the saved flag, mp3 path and stored page from the Download table. The tests call these in the
 * order start, save, then open favorites.
 */
package com.telvolix.eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvolix.eng.DB.DatabaseHelper;
import com.telvolix.eng.object.ArticleItem;
import com.telvolix.eng.object.IConstants;
import com.telvolix.eng.object.ImageCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.SiteServer;

public class SavedArticlesTest extends AppTest {
    /**
     * Lets a lambda that throws run against the opened article screen.
     */
    interface Check { void on(ArticleWebActivity a) throws Exception; }

    /** Opens the article screen from a tap's intent, runs the check, then leaves it (back). */
    private void visit(Intent tap, Check check) throws Exception {
        // Clears the recorded playback first, so played() only sees what this visit started.
        played.clear();
        ActivityController<ArticleWebActivity> c = Robolectric.buildActivity(ArticleWebActivity.class, tap).setup();
        ArticleWebActivity a = ready(c.get());
        try {
            check.on(a);
        } finally {
            // Pausing, stopping and destroying in finally runs even when a check fails, so the
            // next visit gets a fresh screen.
            c.pause().stop().destroy();
        }
    }

    /** Downloads the first level-1 article through its download item; returns its row. */
    private ArticleItem saveFirst(MainActivity main) throws Exception {
        ArticleItem row = rows(main, 0).get(0);
        visit(new Intent(main, ArticleWebActivity.class).putExtra("item", row), a -> {
            shadowOf(a).clickMenuItem(R.id.action_download);
            until(() -> !a.isDownloading);
        });
        return row;
    }

    private FavoriteActivity favorites(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_favorite);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails early if the favorite menu item starts any screen other than FavoriteActivity.
        assertEquals(FavoriteActivity.class.getName(), next.getComponent().getClassName());
        return launch(FavoriteActivity.class, next);
    }

    private static Cursor row(String downloadId) {
        Cursor c = DatabaseHelper.getDb(RuntimeEnvironment.getApplication()).rawQuery(
                "select saved, mp3DiskLink, content from Download where downloadId = ?", new String[]{downloadId});
        // Asserts that the article has a row and leaves the cursor on it. The caller must close
        // the cursor.
        assertTrue(c.moveToNext());
        return c;
    }

    @Test
    public void downloadAsksForStorageThenSavesMp3ImageAndArticle() throws Exception {
        File mp3 = new File(IConstants.cacheDir, "walking.mp3"), jpg = new File(IConstants.cacheDir, "walking.jpg");
        mp3.delete(); // left by an earlier test in this JVM
        jpg.delete();
        ArticleItem item = rows(startMain(false), 0).get(0);
        until(() -> ImageCache.getBitmapCache("walking.jpg") != null); // the row's image has loaded
        ArticleWebActivity a = ready(openArticle(item));
        int fetched = SiteServer.requests("/media/walking.mp3");

        // The first press, made without the permission, only shows the explanation dialog and
        // requests the permission: nothing downloads and no file appears.
        shadowOf(a).clickMenuItem(R.id.action_download);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Need Write_external_storage Permission.", shadowOf(dialog).getTitle().toString());
        assertEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(a.isDownloading);
        assertFalse(mp3.exists());

        // After the grant, the same press starts the download at once. The menu item title shows
        // progress, from 0.0% at the start to 100% at the end.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        shadowOf(a).clickMenuItem(R.id.action_download);
        assertEquals("0.0%", a.menuItem.getTitle().toString());
        until(() -> !a.isDownloading);
        assertEquals("100%", a.menuItem.getTitle().toString());
        assertEquals("Download Completed.", ShadowToast.getTextOfLatestToast());
        // Exactly one new request for the mp3 shows it was fetched once, and its length equals
        // that of the file the site serves.
        assertEquals(fetched + 1, SiteServer.requests("/media/walking.mp3"));
        assertEquals(new File("stubs/site/content/learningenglish.voanews.com/media/walking.mp3").length(), mp3.length());
        assertTrue(jpg.length() > 0);
        // The existing Download row is updated: saved is 1, mp3DiskLink is the local file path and
        // content holds the article page.
        Cursor c = row(item.downloadId);
        assertEquals(1, c.getInt(0));
        assertEquals(mp3.toString(), c.getString(1));
        assertTrue(c.getString(2).contains("Doctors say a short walk every day is good for your heart."));
        c.close();
    }

    @Test
    public void favoriteListsSavedArticlesWithImagesOpensAndUnsavesThem() throws Exception {
        MainActivity main = startMain(true);
        ArticleItem saved = saveFirst(main);
        ImageCache.buildCache(main, false); // as after a restart: no image in memory
        FavoriteActivity fav = favorites(main);
        ListView list = (ListView) fav.findViewById(R.id.articleList);
        // Only saved articles are listed, so exactly one row appears.
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals(saved.title, ((TextView) row.findViewById(R.id.list_title)).getText().toString());
        ImageView image = (ImageView) row.findViewById(R.id.list_singleImage);
        // the image saved with the article, neither the placeholder nor one fetched again
        assertEquals(new File(IConstants.cacheDir, "walking.jpg").getAbsolutePath(),
                shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath());

        // Tapping the row sends the saved item in the intent's item extra, with saved still set.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Intent tap = shadowOf(fav).getNextStartedActivity();
        assertEquals(ArticleWebActivity.class.getName(), tap.getComponent().getClassName());
        ArticleItem opened = (ArticleItem) tap.getSerializableExtra("item");
        assertEquals(saved.downloadId, opened.downloadId);
        assertTrue(opened.saved);

        // Delete empties the list and its views once the looper runs, but the database row stays,
        // with saved reset to 0.
        row.findViewById(R.id.list_deleteBtn).performClick();
        idle();
        assertEquals(0, list.getCount());
        assertEquals(0, list.getChildCount());
        Cursor c = row(saved.downloadId);
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void savedArticleReadsOfflineInTheTemplateAndOnlineAsStored() throws Exception {
        MainActivity main = startMain(true);
        saveFirst(main);
        FavoriteActivity fav = favorites(main);
        ListView list = (ListView) fav.findViewById(R.id.articleList);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent tap = shadowOf(fav).getNextStartedActivity();
        ArticleItem item = (ArticleItem) tap.getSerializableExtra("item");
        String stored = item.content;
        // Takes the text from <body> through </body>, both tags included (+7 is the length of
        // </body>); this is what the offline page must embed.
        String body = stored.substring(stored.indexOf("<body>"), stored.lastIndexOf("</body>") + 7);
        // The asset template has a ###content### marker, which the body replaces.
        String template = new String(main.getAssets().open("voaSaved.html").readAllBytes(), StandardCharsets.UTF_8);
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();

        // With no active network, the screen loads the asset template with the body put in. The
        // stored head, with its title, is dropped.
        shadowOf(cm).setActiveNetworkInfo(null);
        visit(tap, a -> {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) a.findViewById(R.id.articleWebView)).getLastLoadDataWithBaseURL();
            assertEquals("file:///android_asset/", page.baseUrl);
            assertEquals(template.replace("###content###", body), page.data);
            assertTrue(stored.contains("<title>") && !page.data.contains("<title>"));
            // Offline, the audio is played from the local mp3 path.
            assertTrue(played(item.mp3DiskLink));
        });

        // With the network back, the stored page is loaded unchanged against the site's base URL,
        // and the local mp3 still plays.
        shadowOf(cm).setActiveNetworkInfo(network);
        visit(tap, a -> {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) a.findViewById(R.id.articleWebView)).getLastLoadDataWithBaseURL();
            assertEquals("https://learningenglish.voanews.com/", page.baseUrl);
            assertEquals(stored, page.data);
            assertTrue(played(item.mp3DiskLink));
        });
    }
}
