/*
 * Shows the articles of one level, read from the local Download table, and lets the user open one
 * or pull to refresh. The host activity drives fetching: onCreateView either hands the level-1
 * page to MainActivity.firstRun or reloads from the database at once, and a pull calls
 * MainActivity.updateArticles. The activity later calls completedRefresh and updateListView when
 * its downloads finish. The articles list is shared with the adapter, so it is refilled in place
 * and never replaced. Both casts of context assume the host is a MainActivity.
 */
package com.telvolix.eng;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvolix.eng.DB.DatabaseHelper;
import com.telvolix.eng.object.ArticleAdapter;
import com.telvolix.eng.object.ArticleItem;

import java.util.ArrayList;

public class ArticlesFragment extends Fragment {
    ArticleAdapter adapter;
    SwipeRefreshLayout pullToRefresh;

    /**
     * Reference to this fragment, so the anonymous refresh listener can pass it to updateArticles.
     */
    ArticlesFragment fragment;
    Context context;
    /**
     * Page level from the arguments; 4 selects video rows instead of audio rows of one level.
     */
    private int level = 1;
    public static final String Level = "level";
    /**
     * The adapter reads this same list, so it must be cleared and refilled rather than reassigned.
     */
    ArrayList<ArticleItem> articles = new ArrayList<ArticleItem>();

    public ArticlesFragment() {
        // Required empty public constructor

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Stays null until attach, which is why completedRefresh, startShowRefresh and
        // updateListView check it first.
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment = this;
        View rootView = inflater.inflate(R.layout.fragment_articlelist, container, false);

        Bundle args = getArguments();
        // The fragment must be created with an arguments bundle holding this key.
        level = args.getInt(Level);

        adapter = new ArticleAdapter(context , R.layout.list_single, articles);
        ListView listView = (ListView) rootView.findViewById(R.id.articleList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                // Position indexes articles directly, which matches the adapter because both use
                // the same list.
                ArticleItem item = articles.get(position);
                try {
                    Intent intent = new Intent(context, ArticleWebActivity.class);
                    intent.putExtra("item", item);
                    startActivity(intent);
                    // Marks the row as read in the database and clears the in-memory flag too, so
                    // the list redraws without a reload.
                    SQLiteDatabase db = DatabaseHelper.getDb(context);
                    ContentValues values = new ContentValues();
                    values.put("isNewArticle", 0);
                    db.update("Download", values, "downloadId = ?", new String[]{item.downloadId});
                    item.isNewArticle = false;

                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }catch(Exception e) {
                    e.printStackTrace();
                }

            }
        });

        pullToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MainActivity)context).updateArticles(fragment);
            }
        });

        // Only the level-1 page goes through firstRun, which starts a network fetch on the first
        // launch and otherwise just reloads.
        if(level == 1) {
            ((MainActivity)context).firstRun(this);
        }
        else {
            updateListView();
        }

        return rootView;
    }

    /**
     * Posted to the UI thread, so any caller can use it; it does nothing before attach or before
     * the view exists.
     */
    public void completedRefresh() {
        if(context != null)
        ((BaseActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pullToRefresh != null)
                    pullToRefresh.setRefreshing(false);
            }

        });
    }

    public void startShowRefresh() {
        if(context != null)
        ((BaseActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pullToRefresh != null)
                    pullToRefresh.setRefreshing(true);
            }
        });
    }

    public void updateListView() {
        if(context != null)
        {
            final ArrayList<ArticleItem> arr = new ArrayList<ArticleItem>();
            SQLiteDatabase db = DatabaseHelper.getDb(context);
            Cursor cursor = null;
            // For example, level 2 binds "2" and lists audio rows of that level, while level 4
            // lists every video row regardless of level.
            if(level != 4)
                cursor = db.rawQuery("select * from download where level = ? and isAudio = '1' order by datetime DESC", new String[]{"" + level});
            else
                cursor = db.rawQuery("SELECT * from Download where isAudio = '0' order by datetime DESC", null);
            while (cursor.moveToNext()) {
                ArticleItem article = ArticleItem.parseArticleItem(cursor);
                // Rows without a link are left out of the list.
                if (article.link != null) {
                    arr.add(article);
                }
            }
            cursor.close();
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list is refilled on the UI thread, just before the adapter is told.
                    articles.clear();
                    articles.addAll(arr);
                    // updateListView can run before onCreateView has built the adapter, so the
                    // null check is needed.
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
