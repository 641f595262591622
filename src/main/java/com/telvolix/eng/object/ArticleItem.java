/*
 * Represents one feed article and converts it to and from a row of the Download table.
 * parseArticleItem reads a cursor row into a new item, and saveDatabase inserts the item unless a
 * row with the same link already exists. Categories are stored as one string in which each entry
 * ends with "###", and the reader splits that string back into a list.
 */
package com.telvolix.eng.object;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvolix.eng.DB.DatabaseHelper;
import com.telvolix.eng.VoaLearningApplication;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ArticleItem implements Serializable {

    public String title, link, description, pubDate, enclosure, guid, content, mp3, comments;

    public boolean saved, isNewArticle, isAudio;

    public ArrayList<String> category = new ArrayList<String>();

    public String downloadId;

    public long dataTime;
    public String mp3DiskLink;

    public int level;

    /**
     * The cursor must already point at a row; guid, isAudio and comments are not read, so they
     * keep their default values.
     */
    public static ArticleItem parseArticleItem(Cursor cursor) {
        ArticleItem article = new ArticleItem();
        article.downloadId = cursor.getString(cursor.getColumnIndex("downloadId"));
        article.title = cursor.getString(cursor.getColumnIndex("title"));
        article.link = cursor.getString(cursor.getColumnIndex("link"));
        article.description = cursor.getString(cursor.getColumnIndex("description"));
        article.pubDate = cursor.getString(cursor.getColumnIndex("pubDate"));
        article.enclosure = cursor.getString(cursor.getColumnIndex("enclosure"));
        article.mp3DiskLink = cursor.getString(cursor.getColumnIndex("mp3DiskLink"));
        article.content = cursor.getString(cursor.getColumnIndex("content"));
        article.mp3 = cursor.getString(cursor.getColumnIndex("mp3"));
        article.saved = cursor.getInt(cursor.getColumnIndex("saved")) > 0;
        article.dataTime = cursor.getLong(cursor.getColumnIndex("dateTime"));
        article.level = cursor.getInt(cursor.getColumnIndex("level"));
        article.isNewArticle = cursor.getInt(cursor.getColumnIndex("isNewArticle")) > 0;
        String cats = cursor.getString(cursor.getColumnIndex("category"));
        // Example: "A###B###" splits into [A, B] because split drops trailing empty strings, while
        // an empty string gives a list holding one empty entry.
        article.category = new ArrayList<String>(Arrays.asList(cats.split("###")));
        return article;
    }

    public void saveDatabase() {
        final SQLiteDatabase db = DatabaseHelper.getDb(VoaLearningApplication.getAppContext());
        // The link is the deduplication key, so saving the same feed item again changes nothing.
        Cursor cursor = db.rawQuery("SELECT downloadId from Download where link = ?",
                new String[] { link });
        if (!cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("description", description);
            values.put("link", link);
            values.put("guid", guid);
            values.put("pubDate", pubDate);
            values.put("enclosure", enclosure);
            values.put("saved", 0);
            // A new row starts as unsaved and marked new.
            values.put("isNewArticle", 1);
            values.put("isAudio", isAudio);
            DateFormat df = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z",
                    Locale.ENGLISH);
            try {
                Date result = df.parse(pubDate);
                // dateTime holds epoch milliseconds taken from pubDate, which the adapter's date
                // parsing uses as well; if parsing fails, the current time is used.
                values.put("dateTime", result.getTime());
            } catch (Exception e) {
                values.put("dateTime", new Date().getTime());
                e.printStackTrace();
            }
            StringBuilder cat_sb = new StringBuilder();
            int audioLevel = 0;
            // The last category that matches sets the level, and within one category "level 2"
            // wins over "level 1". Example: [Level 1, Level 2] gives 2, and a list with neither
            // gives 3.
            for (String item : category) {
                if (item.toLowerCase().contains("level 1")) {
                    audioLevel = 1;
                }
                if (item.toLowerCase().contains("level 2")) {
                    audioLevel = 2;
                }
                item += "###";
                cat_sb.append(item);
            }
            if (audioLevel == 0) {
                audioLevel = 3;
            }
            values.put("level", audioLevel);
            values.put("category", cat_sb.toString());

            db.insert("Download", null, values);

        }

        cursor.close();
    }

}
