/*
 * Binds ArticleItem rows into list item views, showing a title, a short description, a formatted
 * date and a thumbnail. The row button shows a disabled new-article badge when the list sits in
 * MainActivity, and in other screens it works as a button that un-saves the article. The click
 * listener depends on the listView that getView records and on DatabaseHelper's shared connection.
 * The Player callbacks are left empty.
 */
package com.telvolix.eng.object;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvolix.eng.DB.DatabaseHelper;
import com.telvolix.eng.MainActivity;
import com.telvolix.eng.R;
import com.telvolix.eng.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class ArticleAdapter extends ArrayAdapter<ArticleItem> implements
        Player.OnPlayerPrepared {

    private int resourceId;

    Context context;
    ListView listView;

    public ArticleAdapter(Context context, int textViewResourceId,
            ArrayList<ArticleItem> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        this.context = context;
        adapter = this;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArticleItem article = getItem(position);
        // This parent is remembered so the click listener can later turn a clicked row view back
        // into an adapter position.
        listView = (ListView) parent;
        // A new row is inflated on each call and convertView is ignored, so no earlier state
        // carries over between rows.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);

        ImageView articleImage = (ImageView) view
                .findViewById(R.id.list_singleImage);

        TextView articleTitle = (TextView) view.findViewById(R.id.list_title);
        TextView articlePostDate = (TextView) view
                .findViewById(R.id.list_singleDate);

        TextView articlePostDesc = (TextView) view
                .findViewById(R.id.list_singleSummary);

        ImageButton btn = (ImageButton) view
                .findViewById(R.id.list_deleteBtn);

        // Only an exact MainActivity context turns the button into a disabled badge; in any other
        // activity it keeps its delete listener and stays enabled.
        if (context.getClass() == MainActivity.class) {
            if (article.isNewArticle) {
                btn.setVisibility(View.VISIBLE);
                btn.setImageResource(R.drawable.new_article);
            } else {
                btn.setVisibility(View.INVISIBLE);
            }
            btn.setEnabled(false);
        }

        btn.setOnClickListener(deleteClickListener);

        articleTitle.setText(article.title);

        // Show at most 100 characters, extended to the end of the sentence
        int maxLength = 100;
        int length = maxLength;
        // Example: for a 150-character description, the text is first cut to 100 characters; if
        // the remaining 50 characters are "ly here. More.", then "ly here." is appended. A
        // description shorter than 100 characters is shown as it is.
        if (article.description.length() < maxLength) {
            length = article.description.length();
        }
        String str = article.description.substring(0, length);
        if (article.description.length() > length) {
            String left = article.description.substring(length,
                    article.description.length());
            // A leading period is handled here, because StringTokenizer would skip it and take
            // text from the next sentence instead.
            if (left.startsWith(".")) {
                str += ".";
            } else {
                try {
                    // If there is no period in the rest of the text, the whole rest is appended
                    // followed by a period.
                    String s = new StringTokenizer(left, ".").nextToken();
                    if (s != null) {
                        str += s + ".";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        articlePostDesc.setText(str);

        // pubDate must be in the RSS form, for example "Tue, 5 Mar 2019 14:00:00 -0500"; it is
        // shown in the form yyyy-MM-dd HH:mm:ss, and if parsing fails the date field is left
        // blank.
        DateFormat df = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z",
                Locale.ENGLISH);
        try {
            Date result = df.parse(article.pubDate);
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            String dat = sdf.format(result);

            articlePostDate.setText(dat);
        } catch (Exception e) {
            articlePostDate.setText("");
            e.printStackTrace();
        }

        String imgUrl = article.enclosure;

        // The placeholder stays visible until the downloader task fills in the image.
        articleImage.setImageResource(R.drawable.placeholder);

        // The cache key is the last path segment of the enclosure URL; when that key is null, only
        // the placeholder is shown.
        String imgName = Util.pathLastString(imgUrl);
        if (imgName != null) {
            Bitmap bmp = ImageCache.getBitmapCache(imgName);
            if (bmp != null) {
                articleImage.setImageBitmap(bmp);
            } else {
                new ImageDownloaderTask(articleImage).execute(imgUrl);
            }
        }
        return view;
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The button's parent is the row view, which the ListView can map back to a position.
            int index = listView.getPositionForView((View) v.getParent());
            ArticleItem article = getItem(index);
            SQLiteDatabase db = DatabaseHelper.getDb(context);
            ContentValues values = new ContentValues();
            // The row is not deleted; its saved flag is only cleared, so the article stays in the
            // table but is removed from this list.
            values.put("saved", 0);
            db.update("Download", values, "downloadId = ?",
                    new String[] { article.downloadId });

            remove(article);
            adapter.notifyDataSetChanged();
            Log.v("ddd", "vd clicked, row " + index);
        }
    };

    /**
     * This is set to the adapter itself in the constructor.
     */
    ArticleAdapter adapter;

    @Override
    public void onPrepared(MediaPlayer player) {

    }

    @Override
    public void onPlayerStatusChanged(boolean currentStatus, boolean isLoading) {

    }
}
