package com.telvolix.eng.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParseAndCacheRulesTest {
    private static final String SITE = "stubs/site/content/learningenglish.voanews.com";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static class Task extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            return null;
        }
    }

    @Test
    public void anEmbedOnlyPlayerStillGivesTheMp3AndAVideoPageTheVideoTemplate() throws Exception {
        Map<String, String> audio = ParseDownloadData.parseArticle(RuntimeEnvironment.getApplication(), new Task(),
                new FileInputStream(SITE + "/a/farmers-try-new-ways-to-save-water.html"));
        assertEquals("https://learningenglish.voanews.com/media/farm.mp3", audio.get("mp3"));
        assertFalse(audio.get("html").contains("player-and-links"));

        Map<String, String> video = ParseDownloadData.parseArticle(RuntimeEnvironment.getApplication(), new Task(),
                new FileInputStream(SITE + "/a/how-to-ask-for-directions.html"));
        assertNull(video.get("mp3"));
        assertTrue(video.get("html").contains("<video"));

        // A player with neither a link nor an audio tag gives no mp3, and the page still parses.
        Map<String, String> plain = ParseDownloadData.parseArticle(RuntimeEnvironment.getApplication(), new Task(),
                new ByteArrayInputStream(("<div class=\"wysiwyg\"><div class=\"player-and-links\"><video src=\"v.mp4\">"
                        + "</video></div><p>Rivers are rising.</p></div>").getBytes(StandardCharsets.UTF_8)));
        assertNull(plain.get("mp3"));
        assertTrue(plain.get("html").contains("<p>Rivers are rising.</p>"));
    }

    @Test
    public void aCancelledRefreshParsesNoArticles() throws Exception {
        Task task = new Task();
        task.cancel(true);
        assertTrue(ParseDownloadData.parseVoaRss(task, new FileInputStream(SITE + "/api/zkm-qem$-o"), true).isEmpty());
        assertEquals(2, ParseDownloadData.parseVoaRss(new Task(), new FileInputStream(SITE + "/api/zkm-qem$-o"), true).size());
    }

    private static void put(DiskLruCache cache, String key, int bytes) throws Exception {
        DiskLruCache.Editor editor = cache.edit(key);
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(new byte[bytes]);
        }
        editor.commit();
    }

    @Test
    public void diskCacheDropsTheLeastRecentlyUsedImagesPastItsSizeAndKeepsTheRestAcrossOpens() throws Exception {
        File dir = folder.newFolder("thumbnails");
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 250);
        put(cache, "Abc_w800.jpg", 100);
        put(cache, "second.jpg", 100);
        cache.get("Abc_w800.jpg").close();
        put(cache, "third.jpg", 100);
        assertNull(cache.get("second.jpg"));

        DiskLruCache reopened = DiskLruCache.open(dir, 1, 1, 250);
        assertNotNull(reopened.get("Abc_w800.jpg"));
        assertNotNull(reopened.get("third.jpg"));
        assertNull(reopened.get("second.jpg"));
    }
}
