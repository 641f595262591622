/*
 * Drives the article screen in Robolectric. It covers opening a row, the parsed page, loading,
 * playing, pausing and repeating the mp3 player, audio focus and headphone events, the
 * notification's buttons, the word-lookup popup, link handling, full-screen video and quick taps.
 * The helpers at the top read what the shadow WebView was given and which resource a button's
 * drawable came from, and they move the main looper's clock. Every test begins with startMain, so
 * the first refresh has filled the lists and the database, and then picks rows by tab and title.
 * Each source given to a media player lands in the shared played list, and tests poll that list to
 * learn when a load has reached the player.
 */
package com.telvolix.eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telvolix.eng.DB.DatabaseHelper;
import com.telvolix.eng.object.ArticleItem;
import com.telvolix.eng.object.Player;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ArticleScreenTest extends AppTest {
    /**
     * These titles must match the row titles exactly, because tests compare them against rows, the
     * page's h1 and the notification label.
     */
    static final String WALKING = "Walking Every Day Helps Your Heart";
    static final String ROBOT = "Students Build a Robot to Clean the River";

    static ArticleItem titled(List<ArticleItem> rows, String title) {
        // Fails with an AssertionError at the lookup, rather than returning null and failing later
        // somewhere less clear.
        for (ArticleItem item : rows) if (title.equals(item.title)) return item;
        throw new AssertionError("no row " + title);
    }

    static ShadowWebView web(Activity a) {
        // The shadow records what was loaded and registered instead of rendering it, which lets
        // tests read the page, the clients and the JavaScript interfaces.
        return shadowOf((WebView) a.findViewById(R.id.articleWebView));
    }

    static String page(Activity a) {
        // This is null until the screen has called loadDataWithBaseURL, so page returns null while
        // the fetch is still running, and until can poll on it.
        ShadowWebView.LoadDataWithBaseURL load = web(a).getLastLoadDataWithBaseURL();
        return load == null ? null : load.data;
    }

    static int image(Activity a, int id) {
        // getCreatedFromResId gives the drawable resource the button was last set to. This is how
        // tests tell play from pause, and repeat on from repeat off.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Opens the article, waits for its page and, if it has one, for its player to load. */
    ArticleWebActivity read(ArticleItem item) throws Exception {
        // ready also waits until PlayerLoading is gone, so the player is usable on return, or
        // absent for an article without audio.
        return ready(openArticle(item));
    }

    /** Lets the given seconds pass on the main looper (progress updates, bar animations). */
    static void pass(int seconds) {
        // idleFor moves the looper's clock and runs every message due within that time. Delayed
        // progress ticks and bar animations therefore run at once; for example, pass(5) while
        // playing moves the timer from 3:00 into 2:5x.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void tap(ArticleWebActivity a) {
        // The down and up events share one position and timestamp, so the screen sees a touch with
        // no movement and no delay.
        View web = a.findViewById(R.id.articleWebView);
        a.onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        a.onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Clicking a row must clear its new flag both in memory and in the Download table, then start
     * the article screen with that item. The screen shows the parsed page with some markup
     * removed.
     */
    @Test
    public void tappingARowClearsItsNewFlagAndShowsTheParsedArticle() throws Exception {
        MainActivity main = startMain(true);
        List<ArticleItem> rows = rows(main, 1);
        ArticleItem robot = titled(rows, ROBOT);
        assertTrue(robot.isNewArticle);
        ListView list = (ListView) main.adapter.getItem(1).getView().findViewById(R.id.articleList);
        // performItemClick goes through the list's item-click listener, the same path a real tap
        // takes.
        shadowOf(list).performItemClick(rows.indexOf(robot));

        assertFalse(robot.isNewArticle);
        // Reads the row back from the shared database, to prove the flag was written and not only
        // changed on the object.
        try (Cursor c = DatabaseHelper.getDb(main).rawQuery(
                "select isNewArticle from Download where downloadId = ?", new String[]{robot.downloadId})) {
            assertTrue(c.moveToNext());
            assertEquals(0, c.getInt(0));
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleWebActivity.class.getName(), started.getComponent().getClassName());
        ArticleWebActivity a = ready(launch(ArticleWebActivity.class, started));

        assertEquals("As It Is", a.getTitle());
        // The base URL is the site root, so relative links and images in the parsed page resolve
        // against the site.
        assertEquals("https://learningenglish.voanews.com/", web(a).getLastLoadDataWithBaseURL().baseUrl);
        String html = page(a);
        assertTrue(html.contains("<h1>" + ROBOT + "</h1>"));
        assertTrue(html.contains("picks up plastic bags and bottles"));
        // The page's own player block is removed, because the screen has its own player. The row
        // of underscores is dropped too.
        assertFalse(html.contains("player-and-links"));
        assertFalse(html.contains("____"));
        // The closing sentence is kept but its outside link is removed.
        assertTrue(html.contains("Tell us what you think on Facebook."));
        assertFalse(html.contains("facebook.com"));
    }

    /** Opens the screen and leaves it while its page fetch waits behind a held task, then lets the fetch end. */
    private static ArticleWebActivity leaveBeforeThePageLoads(Intent open, boolean collect) throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // AsyncTask's serial executor runs one task at a time, so this latch-held task makes any
        // task queued after it wait until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // The screen is built and fully torn down while its fetch is still held, so the fetch can
        // only finish after the screen is gone.
        ArticleWebActivity left = Robolectric.buildActivity(ArticleWebActivity.class, open).setup().pause().stop().destroy().get();
        WeakReference<ArticleWebActivity> screen = new WeakReference<>(left);
        // When collect is true, the test drops its own reference and runs garbage collection until
        // the weak reference clears. This proves nothing else keeps the destroyed screen alive.
        // The method then returns null.
        if (collect) {
            left = null;
            until(() -> {
                // One gc call need not collect the screen, so the call is repeated on each poll
                // until the timeout.
                System.gc();
                return screen.get() == null;
            });
        }
        held.countDown();
        // Opening the latch lets the queued fetch run. awaitTasks and idle then let it finish and
        // post its result against the dead screen.
        awaitTasks();
        idle();
        return left;
    }

    /**
     * Leaving before the page loads or while the mp3 loads must end quietly. A fresh screen then
     * plays, pauses and toggles repeat, and a player created without a screen still loads its
     * source.
     */
    @Test
    public void audioPlayerLoadsThenPlaysPausesAndRepeats() throws Exception {
        MainActivity main = startMain(true);
        ArticleItem walking = rows(main, 0).get(0);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ArticleWebActivity.class).putExtra("item", walking);
        // Left before its page loads: the late page and its mp3 are dropped, also once the screen is collected.
        assertNull(leaveBeforeThePageLoads(open, false).player);
        // With collection, the helper returns null, and the late result must not fail on the
        // collected screen.
        assertNull(leaveBeforeThePageLoads(open, true));
        // Neither late page got as far as giving its mp3 to a media player.
        assertTrue(played.isEmpty());
        CountDownLatch loaded = new CountDownLatch(1);
        // The provider now blocks until loaded opens, so the mp3 load is frozen partway and the
        // screen can be checked, and left, while loading.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                loaded.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
        // Built directly rather than through launch, so the teardown in closeApp skips it and the
        // test destroys it itself.
        ActivityController<ArticleWebActivity> left = Robolectric.buildActivity(ArticleWebActivity.class, open).setup();
        until(() -> page(left.get()) != null);
        assertEquals(View.VISIBLE, shown(left.get(), R.id.articlePlayer));
        // While the load is frozen, the player bar and its spinner are shown and the play button
        // stays hidden.
        assertEquals(View.VISIBLE, shown(left.get(), R.id.PlayerLoading));
        assertEquals(View.INVISIBLE, shown(left.get(), R.id.ButtonPlayPause));
        // Left while its mp3 loads: the load ends quietly and the next screen plays.
        left.pause().stop().destroy();
        loaded.countDown();
        // The frozen load finishes after the screen is destroyed and still reaches the media
        // player exactly once.
        until(() -> played.size() == 1);
        ArticleWebActivity a = read(walking);
        assertTrue(played(SITE + "/media/walking.mp3"));
        assertEquals(View.VISIBLE, shown(a, R.id.ButtonPlayPause));
        TextView time = (TextView) a.findViewById(R.id.PlayTimerText);
        // The provider's 180000 ms is shown as 3:00 remaining.
        assertEquals("3:00", time.getText().toString());
        assertEquals(R.drawable.mediaplay, image(a, R.id.ButtonPlayPause));

        a.findViewById(R.id.ButtonPlayPause).performClick();
        assertEquals(R.drawable.mediapause, image(a, R.id.ButtonPlayPause));
        pass(5);
        // After five seconds of play, 180 − 5 = 175 s gives "2:55". Matching only "2:5" leaves
        // room for a tick's rounding.
        assertTrue(time.getText().toString().startsWith("2:5"));
        a.findViewById(R.id.ButtonPlayPause).performClick();
        assertEquals(R.drawable.mediaplay, image(a, R.id.ButtonPlayPause));
        String remaining = time.getText().toString();
        pass(5);
        // While paused, progress ticks must leave the time unchanged.
        assertEquals(remaining, time.getText().toString());

        // stop_repeat is the icon for repeat off; each click flips between it and repeat.
        assertEquals(R.drawable.stop_repeat, image(a, R.id.ButtonReload));
        a.findViewById(R.id.ButtonReload).performClick();
        assertEquals(R.drawable.repeat, image(a, R.id.ButtonReload));
        a.findViewById(R.id.ButtonReload).performClick();
        assertEquals(R.drawable.stop_repeat, image(a, R.id.ButtonReload));

        // A player for the list, with no screen, loads its mp3 too.
        new Player(((ArticlesFragment) main.adapter.getItem(0)).adapter, SITE + "/media/robot.mp3");
        // There is no screen to wait on, so the test polls played for the source.
        until(() -> played(SITE + "/media/robot.mp3"));
    }

    @Test
    public void anMp3ThatLoadsNeitherWaySaysSo() throws Exception {
        ArticleItem walking = rows(startMain(true), 0).get(0);
        // addException makes the streaming source fail when prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SITE + "/media/walking.mp3"), new IOException("unsupported"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> null); // nor can its downloaded copy be read
        ArticleWebActivity a = openArticle(walking);
        // Both ways of loading fail, so the screen shows this toast and the play button stays
        // hidden.
        until(() -> "Load mp3 failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, shown(a, R.id.ButtonPlayPause));
    }

    /**
     * With autoPlay on, the track starts as soon as it loads. Losing audio focus and unplugging
     * headphones each pause it.
     */
    @Test
    public void autoPlayStopsOnFocusLossAndUnpluggedHeadphones() throws Exception {
        ArticleItem walking = rows(startMain(true), 0).get(0);
        Player.autoPlay = true;
        ArticleWebActivity a = read(walking);
        assertEquals(R.drawable.mediapause, image(a, R.id.ButtonPlayPause));

        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // The shadow keeps the last focus request. Calling its listener with AUDIOFOCUS_LOSS acts
        // as if another app had taken the audio for good.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(R.drawable.mediaplay, image(a, R.id.ButtonPlayPause));

        a.findViewById(R.id.ButtonPlayPause).performClick();
        assertEquals(R.drawable.mediapause, image(a, R.id.ButtonPlayPause));
        // ACTION_AUDIO_BECOMING_NOISY is the broadcast the platform sends when audio is about to
        // move to the speaker, such as on unplugging headphones. idle delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(R.drawable.mediaplay, image(a, R.id.ButtonPlayPause));
    }

    @Test
    public void notificationShowsTheTitleAndItsButtonsDriveThePlayer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ArticleWebActivity a = read(rows(startMain(true), 0).get(0));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The screen posts the player's notification under id 2.
        Notification n = notifications.getNotification(2);
        assertNotNull(n);
        // contentView is a RemoteViews, and apply inflates it so its label and buttons can be
        // read.
        View panel = n.contentView.apply(app, null);
        assertEquals(WALKING, ((TextView) panel.findViewById(R.id.notificationLabel)).getText().toString());

        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists. Non-null
        // results therefore prove the screen registered both broadcasts, under request codes 0 and
        // 1.
        PendingIntent playPause = PendingIntent.getBroadcast(app, 0,
                new Intent("com.telvolix.voalearningEnglish.playPause"), PendingIntent.FLAG_NO_CREATE);
        PendingIntent repeat = PendingIntent.getBroadcast(app, 1,
                new Intent("com.telvolix.voalearningEnglish.repeat"), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(playPause);
        assertNotNull(repeat);
        // send fires the broadcast and idle delivers it. The screen's receiver must then start
        // playback, just as the on-screen button does.
        playPause.send();
        idle();
        assertEquals(R.drawable.mediapause, image(a, R.id.ButtonPlayPause));
        repeat.send();
        idle();
        assertEquals(R.drawable.repeat, image(a, R.id.ButtonReload));

        // changeImage must update the posted notification, so reading id 2 again shows the new
        // icon.
        a.nPanel.changeImage(R.id.play_pause, R.drawable.mediaplay);
        panel = notifications.getNotification(2).contentView.apply(app, null);
        assertEquals(R.drawable.mediaplay,
                shadowOf(((ImageButton) panel.findViewById(R.id.play_pause)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void selectedWordIsLookedUpAndShownInAPopup() throws Exception {
        ArticleWebActivity a = read(rows(startMain(true), 0).get(0));
        // A touch ending makes the screen load a javascript: URL that passes the page's current
        // selection to the interface named "js".
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("javascript:js.callback(window.getSelection().toString())", web(a).getLastLoadedUrl());
        ArticleWebActivity.WebAppInterface js = (ArticleWebActivity.WebAppInterface) web(a).getJavascriptInterface("js");
        TextView word = (TextView) a.popView.findViewById(R.id.translateSourceText);

        // For an unknown word, the popup still opens with the word, but it hides both examples and
        // the sound button.
        js.callback("xyzzy");
        until(() -> a.popup.isShowing());
        assertEquals("xyzzy", word.getText().toString());
        assertEquals(View.GONE, a.popView.findViewById(R.id.example1).getVisibility());
        assertEquals(View.GONE, a.popView.findViewById(R.id.example2).getVisibility());
        assertEquals(View.INVISIBLE, a.popView.findViewById(R.id.playTranslateSoundBtn).getVisibility());

        // A word the lookup knows fills the first example with its definition and example, and
        // shows the sound button.
        js.callback("water");
        until(() -> "water".equals(word.getText().toString()));
        assertEquals("noun. the clear liquid that falls as rain and is in rivers and seas\n"
                + "Example:Farmers need water for their plants.",
                ((TextView) a.popView.findViewById(R.id.example1)).getText().toString());
        View sound = a.popView.findViewById(R.id.playTranslateSoundBtn);
        assertEquals(View.VISIBLE, sound.getVisibility());
        sound.performClick();
        // The sound button plays the word's pronunciation mp3 through a media player, so the test
        // waits for that source in played.
        until(() -> played("https://api.pearson.com/v2/dictionaries/assets/us_pron/water.mp3"));
    }

    @Test
    public void articleLinksOpenInTheAppOtherLinksInTheWebView() throws Exception {
        ArticleWebActivity a = read(titled(rows(startMain(true), 1), ROBOT));
        assertTrue(played(SITE + "/media/robot.mp3"));
        WebView webView = (WebView) a.findViewById(R.id.articleWebView);
        // Playback of the first track is started so the later checks can show that the new track
        // begins paused.
        a.findViewById(R.id.ButtonPlayPause).performClick();
        // Later loads report 61000 ms, so the new track's time reads 1:01.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(61000, 0);
        });

        // Tapped twice before it loads: the second player keeps its headphones receiver, so the
        // next link (and closing the screen) can finish it.
        String article = SITE + "/a/walking-every-day-helps-your-heart.html";
        // true means the screen handled the article link itself instead of letting the WebView
        // follow it.
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(webView, article));
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(webView, article));
        // awaitTasks lets both fetches from the double tap finish before the page check.
        awaitTasks();
        until(() -> page(a).contains("<h1>" + WALKING + "</h1>") && shown(a, R.id.PlayerLoading) == View.GONE);
        assertNotNull(a.player);
        // The new track is not playing yet and shows its own time, also after the old player's next tick.
        assertEquals(R.drawable.mediaplay, image(a, R.id.ButtonPlayPause));
        // One second passes so any tick left from the old player would run. The time must still
        // show the new track's 1:01.
        pass(1);
        assertEquals("1:01", ((TextView) a.findViewById(R.id.PlayTimerText)).getText().toString());
        assertTrue(played(SITE + "/media/walking.mp3"));

        String contact = SITE + "/p/contact.html";
        // A site link that is not an article is loaded into the WebView as a plain URL, and the
        // app's interface is removed.
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(webView, contact));
        assertEquals(contact, web(a).getLastLoadedUrl());
        assertNull(web(a).getJavascriptInterface("js")); // an outside page gets no way into the app
        // Coming back to an article adds the "js" interface again.
        web(a).getWebViewClient().shouldOverrideUrlLoading(webView, article);
        assertNotNull(web(a).getJavascriptInterface("js"));
    }

    @Test
    public void videoArticleUsesTheVideoTemplateAndGoesFullScreen() throws Exception {
        ArticleWebActivity a = read(titled(rows(startMain(true), 3), "How to Ask for Directions"));
        assertTrue(page(a).contains("<video src=\"" + SITE + "/media/directions.mp4\""));
        // A video article gets no mp3 player, and the player bar is hidden.
        assertNull(a.player);
        assertEquals(View.GONE, shown(a, R.id.articlePlayer));

        View video = new View(a);
        boolean[] hidden = {false};
        // The lambda acts as the CustomViewCallback, and flags when the client reports the video
        // hidden.
        web(a).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        android.view.ViewGroup videoLayout = (android.view.ViewGroup) a.findViewById(R.id.videoLayout);
        assertSame(video, videoLayout.getChildAt(0));
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(View.INVISIBLE, shown(a, R.id.nonVideoLayout));
        // The action bar is hidden while the video is full screen.
        assertFalse(a.getSupportActionBar().isShowing());

        // The first back press leaves full screen, calls the callback and empties the video layout
        // without finishing the screen.
        a.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, shown(a, R.id.nonVideoLayout));
        // The action bar comes back after a short delay, so a second is let pass.
        pass(1);
        assertTrue(a.getSupportActionBar().isShowing());
        assertFalse(a.isFinishing());
        // With no video full screen, back falls through and finishes the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void quickTapTogglesBarAndPlayerOrClosesThePopup() throws Exception {
        ArticleWebActivity a = read(rows(startMain(true), 0).get(0));
        // A first quick tap hides the action bar and the player bar.
        tap(a);
        assertFalse(a.getSupportActionBar().isShowing());
        assertEquals(View.GONE, shown(a, R.id.articlePlayer));
        tap(a);
        // The second tap shows them again, after a delay that pass covers.
        pass(1);
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, shown(a, R.id.articlePlayer));

        ((ArticleWebActivity.WebAppInterface) web(a).getJavascriptInterface("js")).callback("water");
        until(() -> a.popup.isShowing());
        // While the popup is open, a tap only closes it and leaves the bars as they were.
        tap(a);
        assertFalse(a.popup.isShowing());
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, shown(a, R.id.articlePlayer));
    }
}
