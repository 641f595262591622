/*
 * Hosts the tabbed article pages and fetches the feeds. On start it reads prefs, records whether
 * this is the first launch and asks for storage permission; buildCache then creates ImageCache
 * once and sets up the view pager. A page calls firstRun or updateArticles, which cancels any
 * running RetrieveFeedTask and starts one per audio and video URL in IConstants.parseWords. Each
 * task feeds parsed items into tempArticles through parseContent and reports back through
 * CompletionRetrieveFeedTask. When the last task reports, the items are saved and the pages end
 * their refresh and reload. Fetching does nothing until buildCache has run.
 */
package com.telvolix.eng;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.telvolix.eng.object.ArticleItem;
import com.telvolix.eng.object.ArticlesFragmentPagerAdapter;
import com.telvolix.eng.object.IConstants;
import com.telvolix.eng.object.ImageCache;
import com.telvolix.eng.object.ParseDownloadData;
import com.telvolix.eng.object.Player;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class MainActivity extends BaseActivity {
    /**
     * Guards firstRun so two pages cannot both start the first fetch.
     */
    Object lockObject = new Object();
    /**
     * Filled from the tasks' background threads by parseContent and saved when the last task
     * completes.
     */
    ArrayList<ArticleItem> tempArticles = new ArrayList<>();
    /**
     * Tasks still running; an empty list means the refresh is finished.
     */
    ArrayList<RetrieveFeedTask> tasks = new ArrayList<>();
    /**
     * Set by buildCache; until then updateArticles ignores requests.
     */
    Boolean cacheBuilt = false;
    Context context;
    /**
     * True only on the first launch of the install; firstRun clears it so the network fetch on
     * open happens once.
     */
    Boolean isFirstRun = true;
    ArticlesFragment currentFragment;
    ArticlesFragmentPagerAdapter adapter;
    CountDownTimer mCountDownTimer;
    /**
     * 240000 ms is four minutes between interstitial ads.
     */
    public long AD_INTERVAL_MILLISECONDS = 240000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_main);
        initAds(R.id.adView);
        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        // Autoplay setting, off when never stored.
        Player.autoPlay = prefs.getBoolean(IConstants.autoPlay, false);
        setTitle("VOA Learning English");
        isFirstRun = checkFirstRun();
        getPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_favorite:
                favorite();
                break;
            case R.id.action_about:
                about();
                break;
        }
        // Returns true for every item, handled or not.
        return true;
    }

    private void favorite() {
        Intent intent = new Intent(this, FavoriteActivity.class);
        startActivity(intent);
    }

    private void about() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void updateArticles(ArticlesFragment fragment) {
        currentFragment = fragment;
        // Before buildCache has run no task starts, so no completion callback follows either.
        if (cacheBuilt == true) {

            try {
                tempArticles.clear();
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so these tasks
                // never report completion; clearing the list keeps the count right.
                for (RetrieveFeedTask t : tasks)
                    t.cancel(true);
                tasks.clear();
                // The second parameter is the isAudio flag as a string, read by RetrieveFeedTask.
                for (String url : (ArrayList<String>) IConstants.parseWords.get("audio")) {
                    URL theUrl = new URL(url);
                    RetrieveFeedTask task = new RetrieveFeedTask(this);
                    task.execute(theUrl, "true");
                    tasks.add(task);
                }

                for (String url : (ArrayList<String>) IConstants.parseWords.get("video")) {
                    URL theUrl = new URL(url);
                    RetrieveFeedTask task = new RetrieveFeedTask(this);
                    task.execute(theUrl, "false");
                    tasks.add(task);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // With no task started, nothing else would end the refresh.
                if (tasks.isEmpty())
                    CompletionRetrieveFeedTask(null);
            }
        }
    }

    @Override
    void CompletionRetrieveFeedTask(RetrieveFeedTask task) {
        // A null task from the error path removes nothing, and the list is already empty then.
        if(tasks != null) {
            tasks.remove(task);
            if (tasks.isEmpty()) {
                // Items are saved only once every task has finished, in one pass.
                for (ArticleItem item : tempArticles) {
                    item.saveDatabase();
                }
                // The pager adapter relays the end of the refresh and the reload.
                adapter.completedRefresh();
                adapter.updateListView();
            } else {
                System.out.println("tasks number =" + tasks.size());
            }
        }
    }

    @Override
    void parseContent(RetrieveFeedTask task, InputStream stream) {
        try {
            // Runs on the task's background thread; a feed that fails to parse adds nothing but
            // its task still completes.
            tempArticles.addAll(ParseDownloadData.parseVoaRss(task, stream, task.getisAudio()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void firstRun(ArticlesFragment fragment) {
        synchronized (lockObject) {
            currentFragment = fragment;
            // A first launch starts the network fetch; later calls only reload from the database.
            if (isFirstRun) {
                isFirstRun = false;
                if (currentFragment != null)
                    currentFragment.startShowRefresh();

                updateArticles(currentFragment);
            } else {
                currentFragment.updateListView();
            }
        }
    }

    public void getPermission() {
        // From Android 6 on, storage is a runtime permission; with a rationale due, the app goes
        // on without disk caching and does not ask again here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    buildCache(false);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            1001);
                }

            } else {
                buildCache(true);
            }
        } else {
            buildCache(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1001: {

                // An empty result, as when the request is cancelled, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    buildCache(true);
                } else {
                    buildCache(false);
                }
                return;
            }
        }
    }

    private void buildCache(boolean diskPermission) {
        // The image cache is built once, but the view pager is set up on every call.
        if (cacheBuilt == false) {
            ImageCache.buildCache(this, diskPermission);
            cacheBuilt = true;
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            setupViewPager(viewPager);
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new ArticlesFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private boolean checkFirstRun() {
        boolean firstTime = false;

        // The empty-string default means the key was never written, so this is the first launch;
        // "No" is stored so later launches return false.
        if (this.getSharedPreferences("firstRun", Context.MODE_PRIVATE).getString("firstRun", "").equals("")) {
            SharedPreferences.Editor editor = this.
                    getSharedPreferences("firstRun", Context.MODE_PRIVATE).edit();
            editor.putString("firstRun", "No");
            editor.apply();
            firstTime = true;
        }
        return firstTime;
    }


    /**
     * Starts the ads SDK and the display timer and loads the first interstitial into the shared
     * IConstants field; closing an ad clears needDisplayAds, loads the next and restarts the
     * timer.
     */
    private void initAds() {
        MobileAds.initialize(getApplicationContext(), getString(R.string.adMobId));
        createTimer(AD_INTERVAL_MILLISECONDS);
        IConstants.mInterstitialAd = new InterstitialAd(this);
        IConstants.mInterstitialAd.setAdUnitId(getString(R.string.interstitial_unit_id));
        IConstants.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                IConstants.needDisplayAds = false;
                requestNewInterstitial();
                createTimer(AD_INTERVAL_MILLISECONDS);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdLoaded() {
                Log.d("ADMOB", "Loaded");
            }

        });
        requestNewInterstitial();
    }

    /**
     * Starts the timer after which an interstitial ad may be displayed, cancelling any running one.
     */
    public void createTimer(long milliseconds) {

        // Cancel the existing timer
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        // Ticks every 10 seconds do nothing; only onFinish matters, so with 240000 ms ads become
        // due after four minutes.
        mCountDownTimer = new CountDownTimer(milliseconds, 10000) {
            @Override
            public void onTick(long millisUnitFinished) {

            }

            public void onFinish() {
                IConstants.needDisplayAds = true; // set true to display an ad
            }
        };

        // Start the new timer
        mCountDownTimer.start();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        IConstants.mInterstitialAd.loadAd(adRequest);
    }
}
