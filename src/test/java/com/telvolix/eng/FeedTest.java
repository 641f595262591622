/*
 * Robolectric tests of the article feed. Each test starts the main screen, reads the rows of a
 * tab's list, and checks titles, the row count in the Download table and how a row is drawn. The
 * titles and storedArticles helpers turn what the app holds into values that compare directly with
 * expected lists and counts. The last test writes the feed configuration into Firebase and clears
 * it in a finally block, so later tests start from the built-in configuration.
 */
package com.telvolix.eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.telvolix.eng.DB.DatabaseHelper;
import com.telvolix.eng.object.ArticleItem;
import com.telvolix.eng.object.IConstants;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FeedTest extends AppTest {

    /**
     * Keeps list order, so comparing against an expected list also checks that rows come newest
     * first.
     */
    private static List<String> titles(List<ArticleItem> rows) {
        List<String> titles = new ArrayList<>();
        for (ArticleItem item : rows) titles.add(item.title);
        return titles;
    }

    /**
     * Counts every row of the app's Download table, whatever its level or saved flag, so the
     * result is the total number of articles the refresh stored.
     */
    private static long storedArticles(MainActivity main) {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getDb(main), "Download");
    }

    @Test
    public void refreshStoresEachArticleOnceAndEveryTabListsItsLevelNewestFirst() throws Exception {
        // Two rows in each of four tabs gives the eight stored articles asserted below.
        MainActivity main = startMain(true);
        List<ArticleItem> levelOne = rows(main, 0);
        assertEquals(Arrays.asList("Walking Every Day Helps Your Heart", "A Small Town Library Opens at Night"),
                titles(levelOne));
        assertEquals(Arrays.asList("Students Build a Robot to Clean the River", "Farmers Try New Ways to Save Water"),
                titles(rows(main, 1)));
        assertEquals(Arrays.asList("Why Birds Sing in the Morning", "The Moon Is Slowly Moving Away From Earth"),
                titles(rows(main, 2)));
        assertEquals(Arrays.asList("How to Ask for Directions", "Making Friends at a New School"),
                titles(rows(main, 3)));
        // The Photos item is dropped; of two enclosures the image one is kept.
        assertEquals(8, storedArticles(main));
        assertEquals(SITE + "/img/library.jpg", levelOne.get(1).enclosure);
        assertTrue(levelOne.get(0).isNewArticle);

        // A second refresh of the first tab must not add rows. The count stays at 8, so articles
        // already stored are matched, not inserted again.
        main.updateArticles((ArticlesFragment) main.adapter.getItem(0));
        // Waits until the activity's task list is empty, so the refresh has finished before the
        // rows are counted.
        until(() -> main.tasks.isEmpty());
        assertEquals(8, storedArticles(main));
    }

    @Test
    public void rowShowsDateAndDescriptionCutToTheSentenceEnd() throws Exception {
        MainActivity main = startMain(true);
        rows(main, 0);
        // The summary is set by the list adapter's getView, so a fresh view is requested for
        // position 0 instead of reading a laid-out child.
        ListView list = (ListView) main.adapter.getItem(0).getView().findViewById(R.id.articleList);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Doctors say a short walk every day is good for your heart. "
                + "A new study followed 2,000 adults for five years.",
                ((TextView) row.findViewById(R.id.list_singleSummary)).getText().toString());
        // The hour and the day are matched loosely because the shown time depends on the JVM's
        // time zone; only the minutes and seconds are fixed.
        assertTrue(((TextView) row.findViewById(R.id.list_singleDate)).getText().toString()
                .matches("2026-12-1[56] \\d\\d:00:00"));
        // The delete button is visible on the newest row, which was asserted above to be a new
        // article.
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_deleteBtn).getVisibility());

        // A period right after the cut ends the text there.
        ((ArticleItem) list.getItemAtPosition(1)).description = "Volunteers in the Great Smoky Mountains cleaned"
                + " the trails after a big storm brought down many trees. The work took three weekends.";
        // The item's description is changed in place and then a new view is asked for, which shows
        // the cut is made when the row is bound, not when the article is stored.
        row = list.getAdapter().getView(1, null, list);
        assertEquals("Volunteers in the Great Smoky Mountains cleaned the trails after a big storm brought down"
                + " many trees.", ((TextView) row.findViewById(R.id.list_singleSummary)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onlyTheOwnersPublishedFeedListReplacesTheLocalOne() throws Exception {
        // The articleAndroid node is where the published feed list is read from; writing to it
        // drives the app's listener.
        DatabaseReference remote = FirebaseDatabase.getInstance()
                .getReferenceFromUrl("https://feed-config.example/").child("articleAndroid");
        try {
            Map<String, Object> other = IConstants.buildParseWords();
            other.put("author", "someone");
            remote.setValue(other);
            // With any author other than the owner, the published map is ignored and parseWords
            // still equals the built-in defaults.
            assertEquals(IConstants.buildParseWords(), IConstants.parseWords);

            Map<String, Object> owner = IConstants.buildParseWords();
            owner.put("author", "appowner");
            owner.put("audio", new ArrayList<>(Collections.singletonList(SITE + "/api/zkm-qem$-o")));
            owner.put("video", new ArrayList<String>());
            remote.setValue(owner);
            // assertSame shows that the owner's map object itself becomes parseWords.
            assertSame(owner, IConstants.parseWords);

            MainActivity main = startMain(true);
            // With one audio source and no video source, the refresh stores just two articles,
            // both listed on tab index 1.
            assertEquals(2, storedArticles(main));
            assertEquals(2, rows(main, 1).size());
        } finally {
            // Clearing the node in finally means later tests do not run against the owner's list,
            // even when an assertion fails.
            remote.setValue(null);
        }
    }
}
