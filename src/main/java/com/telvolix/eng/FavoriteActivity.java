/*
 * Lists the articles marked saved in the Download table and opens a tapped one in
 * ArticleWebActivity. Each saved article's image is read from the disk cache into ImageCache while
 * the list is built, keyed by the last path segment of its enclosure. The list is built once in
 * onCreate and is not reloaded on return to the screen.
 */
package com.telvolix.eng;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvolix.eng.DB.DatabaseHelper;
import com.telvolix.eng.object.ArticleAdapter;
import com.telvolix.eng.object.ArticleItem;
import com.telvolix.eng.object.IConstants;
import com.telvolix.eng.object.ImageCache;

import java.io.File;
import java.util.ArrayList;

public class FavoriteActivity extends BaseActivity {
    ArticleAdapter adapter;
    ArrayList<ArticleItem> articles = new ArrayList<ArticleItem>();
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_favorite);
        initAds(R.id.adView);
        setTitle("Downloaded Articles");
        // The list is reassigned before the adapter is built, so the adapter holds this instance.
        articles =  new ArrayList<ArticleItem>();
        adapter = new ArticleAdapter(this, R.layout.list_single, articles);
        ListView listView = (ListView)findViewById(R.id.articleList);

        // Assign adapter to ListView
        listView.setAdapter(adapter);

        // ListView Item Click Listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                // Position indexes the list shared with the adapter.
                ArticleItem item = articles.get(position);
                try {
                    Intent intent = new Intent(context, ArticleWebActivity.class);
                    intent.putExtra("item", item);
                    startActivity(intent);
                }catch(Exception e) {
                    e.printStackTrace();
                }

            }
        });
        buildFavorite();
    }

    private void buildFavorite() {
        articles.clear();
        Cursor cursor = DatabaseHelper.getDb(this).rawQuery("select * from Download where saved = 1", null);
        while (cursor.moveToNext()) {
            ArticleItem item = ArticleItem.parseArticleItem(cursor);
            String enclosure = item.enclosure;
            if(enclosure != null && !enclosure.equals("")) {
                // For example an enclosure of "a/b/pic.jpg" gives the file name and cache key
                // "pic.jpg".
                String[] separated = enclosure.split("/");
                String fileName = separated[separated.length - 1];
                File imgFile = new File(IConstants.cacheDir, fileName);
                // Only images already on disk are loaded; a missing or undecodable file leaves the
                // cache unchanged.
                if (imgFile.exists()) {
                    Bitmap image = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    if (image != null) {
                        ImageCache.addBitmapToCache(fileName, image );
                    }
                }
            }
            // Articles are listed whether or not an image was found.
            articles.add(item);
        }
        cursor.close();
        adapter.notifyDataSetChanged();
    }
}
