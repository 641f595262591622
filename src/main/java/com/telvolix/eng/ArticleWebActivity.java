/*
 * Shows one article in a WebView, either fetched from the network through RetrieveFeedTask or
 * rebuilt from a saved record, and offers its audio through a Player panel and an optional
 * download. Each RetrieveFeedTask stream goes to parseContent, which picks parseDownload or
 * parseArticle by isDownloading. CompletionRetrieveFeedTask then either reports the download
 * result or renders the parsed html and sets up the player, and it refreshes the menu through
 * needShowMenuItem. A quick tap toggles the action bar, and selected text comes back from the page
 * through the "js" bridge, is looked up off the main thread and is shown in a PopupWindow.
 * Notification broadcasts for repeat and play/pause are forwarded to the player's buttons.
 */
package com.telvolix.eng;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.telvolix.eng.DB.DatabaseHelper;
import com.telvolix.eng.Video.VideoEnabledWebChromeClient;
import com.telvolix.eng.Video.VideoEnabledWebView;
import com.telvolix.eng.object.ArticleItem;
import com.telvolix.eng.object.IConstants;
import com.telvolix.eng.object.ImageCache;
import com.telvolix.eng.object.NotificationPanel;
import com.telvolix.eng.object.ParseDownloadData;
import com.telvolix.eng.object.Player;
import com.telvolix.eng.object.Word;
import com.telvolix.eng.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ArticleWebActivity extends BaseActivity  implements View.OnTouchListener, View.OnClickListener, Player.OnPlayerPrepared {

    /**
     * Set to the activity itself at the start of onCreate, before setupPopView, the receiver
     * registration and any task use it.
     */
    Context context;
    String link;
    /**
     * Parsed article markup, rendered when not null and written to the database by saveDatabase.
     */
    String htmlStr = "";
    /**
     * Remote audio URL from parsing, or empty; empty means no player and no download menu. Its
     * last path segment also names the downloaded file.
     */
    String mp3="";
    String category="";
    ArticleItem item;
    Player player = null;
    /**
     * Whether a Player exists, so a tap that shows the action bar also brings the player panel
     * back.
     */
    boolean playerShowing =false;
    /**
     * Set by download and cleared in CompletionRetrieveFeedTask. While true, parseContent saves
     * the stream to disk, and article link taps and a second download are ignored.
     */
    Boolean isDownloading = false;
    /**
     * The download menu entry captured on tap; during a download its title shows the progress
     * percent.
     */
    MenuItem menuItem;



    RemoteControlReceiver myReceiver;
    NotificationPanel nPanel;
    /**
     * Read only by onCreateOptionsMenu, so each change needs invalidateOptionsMenu to take effect.
     */
    Boolean needShowMenuItem;
    ActionBar actionBar;

    PopupWindow popup;
    View    popView;
    /**
     * Voice URL of the last looked-up word, played by onClick.
     */
    String soundUrl;
    boolean isPopViewVisible;
    /**
     * Time in milliseconds of the last ACTION_DOWN on the web view, compared with the following
     * ACTION_UP.
     */
    long tapTime;

    /**
     * Builds the popup once; showPopView refills these same views for every lookup, so this must
     * run before any lookup finishes.
     */
    private void setupPopView() {
        popView= LayoutInflater.from(context).inflate(R.layout.pop_view,null);
        popup = new PopupWindow(context);
        popup.setContentView(popView);

        Drawable cover=ContextCompat.getDrawable(context,R.drawable.cover_border_background);
        popup.setBackgroundDrawable(cover);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acticle_web);
        // Must come first: the popup, the receiver registration and the tasks below all use
        // context.
        context =this;
        setupPopView();

        initAds(R.id.adView);

        actionBar=getSupportActionBar();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        isDownloading = false;
        // The launching intent must carry an ArticleItem under "item"; the next line and
        // setupTitle read it.
        item = (ArticleItem)getIntent().getSerializableExtra("item");
        link = item.link;
        needShowMenuItem = false;

        // One receiver instance serves both actions, so the single unregisterReceiver in onDestroy
        // removes it for both filters.
        myReceiver = new RemoteControlReceiver();
        IntentFilter filterRepeat = new IntentFilter("com.telvolix.voalearningEnglish.repeat");
        IntentFilter filterPlayPause = new IntentFilter("com.telvolix.voalearningEnglish.playPause");
        context.registerReceiver(myReceiver,filterRepeat);
        context.registerReceiver(myReceiver,filterPlayPause);



        setupTitle();
        setupWebView();




        // A saved article is rebuilt from its record; otherwise the link is fetched, and a
        // malformed link is only logged.
        if(item.saved)
            showDownloadedData();
        else {
            try {
                URL url = new URL(link);
                new RetrieveFeedTask(ArticleWebActivity.this).execute(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * An ACTION_UP within 100 ms of the ACTION_DOWN counts as a tap. Example: down at 1000 and up
     * at 1080 gives 80, so a tap dismisses a shown popup or else toggles the action bar and player
     * panel; up at 1250 only dismisses the popup. Returning false lets the WebView still scroll
     * and select text.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if( v.getId()==R.id.articleWebView && event.getAction() == MotionEvent.ACTION_UP  ){
            long upTime = new Date().getTime();

            if( upTime - tapTime <100 ){
                if(isPopViewVisible){
                    popup.dismiss();
                    // Inside this branch the flag is true, so this always sets it to false.
                    isPopViewVisible=isPopViewVisible?false:true;
                }else {
                        if (actionBar != null) {
                            if( actionBar.isShowing() ) {
                                actionBar.hide();
                                findViewById(R.id.articlePlayer).setVisibility(View.GONE);
                            }else{
                                actionBar.show();
                                // The player panel only comes back if setupPlayer has run.
                                if( playerShowing )
                                    findViewById(R.id.articlePlayer).setVisibility(View.VISIBLE);
                            }
                        }
                }
            }else{
                if(isPopViewVisible){
                    popup.dismiss();
                    isPopViewVisible=isPopViewVisible?false:true;
                }
            }
        }

        // Checked after the ACTION_UP branch, so each release is measured against the press that
        // began it.
        if( v.getId()==R.id.articleWebView && event.getAction() == MotionEvent.ACTION_DOWN )
            tapTime= new Date().getTime();

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
            // Asks the page to pass its current selection to WebAppInterface.callback, registered
            // under the name "js".
            webView.loadUrl("javascript:js.callback(window.getSelection().toString())");
        }
        return false;
    }

    /**
     * Exposed to page script as "js". The callback only starts a lookup task, so the page call
     * returns at once.
     */
    public class WebAppInterface{
        WebAppInterface(){}

        @JavascriptInterface
        public void callback(String result){
            // Lookups need a network; without one the selection is dropped silently.
            if(result!=null && IConstants.isOpenNetwork(context)){
                new MakeRequestTask().execute(result);
            }
        }
    }


    /**
     * Trims the selected text and calls ParseDownloadData.parseWord off the main thread;
     * onPostExecute then shows the popup on the main thread.
     */
    private class MakeRequestTask extends AsyncTask<String, Void, Word> {
        String text;

        public MakeRequestTask(){
        }

        @Override
        protected Word doInBackground(String... args) {
            Word word =null;
            try {
                text = args[0].trim();
                word = ParseDownloadData.parseWord(text);
            } catch (Exception e) {
                // Cancelling means onCancelled runs instead of onPostExecute, so a failed lookup
                // shows no popup.
                cancel(true);
            }
            return word;
        }

        @Override
        protected void onPreExecute() {
            System.out.println("pre Execute ...");
        }

        @Override
        protected void onPostExecute(Word word) {
            // A null word makes showPopView's catch block absorb the failure, and the popup stays
            // hidden.
            showPopView(word,text);

        }

        @Override
        protected void onCancelled() {
            System.out.println("not good");
        }
    }



    /**
     * Only the popup's sound button is handled. soundUrl is played on a new thread because prepare
     * blocks while the audio is fetched; if setup fails, the MediaPlayer is released and the
     * thread ends.
     */
    @Override
    public void onClick(View v) {
        if( v.getId()==R.id.playTranslateSoundBtn ){
                new Thread(new Runnable() {
                    public void run() {
                        MediaPlayer mp = new MediaPlayer();
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        try {
                            mp.setDataSource(soundUrl);

                            mp.prepare();
                            mp.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            mp.release();
                            return;
                        }

                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();

                            }// end onprepared
                        });// end setOn prepared
                        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                return false;
                            }
                        });//exit error listener
                        // Releases the MediaPlayer once playback finishes, so each click's player
                        // frees itself.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                    }//end run
                }).start();
        }
    }

    /**
     * Clears the selection action menu so selecting text offers no copy or share actions; the
     * selection itself stays for the lookup.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        Menu menu = mode.getMenu();
        menu.clear();
        super.onActionModeStarted(mode);
    }


    /**
     * Maps each notification action to a click on the matching player button by passing that view
     * to player.onClick; nothing happens before a player exists.
     */
    class RemoteControlReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.notificationview);
            if (intent.getAction().equalsIgnoreCase("com.telvolix.voalearningEnglish.repeat")){
                if(player!=null)
                    player.onClick(findViewById(R.id.ButtonReload));
            }

            if(intent.getAction().equalsIgnoreCase("com.telvolix.voalearningEnglish.playPause")){
                if(player!=null)
                    player.onClick(findViewById(R.id.ButtonPlayPause));
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated leaves the menu empty.
        if( needShowMenuItem)
            getMenuInflater().inflate(R.menu.article, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if( item.getItemId()== R.id.action_download){
            menuItem = item;
            // Starts only when no download is running and mp3 is a network URL; a local disk path
            // fails this check.
            if(!isDownloading && URLUtil.isNetworkUrl(mp3)){
                downloadPermission();
            }
        }

        return true;

    }

    @Override
    protected void onDestroy() {
        // The view is detached before destroy, and the field is nulled so a fetch still running
        // finds it null in CompletionRetrieveFeedTask and stops there.
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        if( player!=null){
            player.finishPlay();
            player = null;
        }
        if( nPanel!=null )
            nPanel.notificationCancel();

        // Removes the receiver registered for both actions in onCreate.
        if( myReceiver !=null)
            context.unregisterReceiver(myReceiver);
        super.onDestroy();
    }




    /**
     * Hides the loading panel when a page finishes, and takes over every navigation:
     * shouldOverrideUrlLoading always returns true, so the WebView never follows a link by itself.
     */
    private class InsideWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            findViewById(R.id.LoadingArticlePanel).setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Article links are fetched and parsed; everything else loads in the web view without the js bridge
            if(url.startsWith("https://learningenglish.voanews.com/a")){
                if( !isDownloading ){
                    // Restores the bridge that the else branch removes when an outside page was
                    // opened.
                    view.addJavascriptInterface(new WebAppInterface(), "js");
                    needShowMenuItem = false;
                    invalidateOptionsMenu();
                    // Stops the previous article's audio before the next article is fetched.
                    if( player !=null){
                        player.finishPlay();
                        player = null;
                    }

                    try {
                        URL fullUrl = new URL(url);
                        new RetrieveFeedTask(context).execute(fullUrl);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }else {
                view.removeJavascriptInterface("js");
                view.loadUrl(url);
            }
            return true;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onPlayerStatusChanged(boolean playStatus, boolean repeatStatus) {
        // A new panel is built on every status change with the current play and repeat flags;
        // nPanel keeps the latest one so onDestroy can cancel it.
        nPanel = new NotificationPanel(this,playStatus,repeatStatus,(item.title!=null? item.title : "Voa Learning Englihs"));
    }

    @Override
    void parseContent(RetrieveFeedTask rft, InputStream stream) {
        // Called by RetrieveFeedTask with the response stream. The same flag later picks the
        // branch in CompletionRetrieveFeedTask, so it must not change while a task is running.
        if(isDownloading)
            parseDownload(rft, stream);
        else
            parseArticle(rft, stream);
    }

    @Override
    void CompletionRetrieveFeedTask(RetrieveFeedTask rft) {
        // A screen left before its download ended shows nothing more.
        if (webView == null)
            return;

        // item.saved becomes true only in saveDatabase, so here it shows whether parseDownload got
        // all the way through. On failure the menu stays so the user can retry.
        if(isDownloading){
            isDownloading = false;
            if(item.saved) {
                needShowMenuItem = false;
                Toast.makeText(this,"Download Completed.",Toast.LENGTH_SHORT).show();
            }
            else {
                needShowMenuItem = true;
                Toast.makeText(this,"Download Failed.",Toast.LENGTH_SHORT).show();
            }

            (findViewById(R.id.LoadingArticlePanel)).setVisibility(View.GONE);

        }
        else{
            //setup webview
            if(htmlStr!=null){
                // The article site is the base URL, so relative links and images in the parsed
                // html resolve against it.
                webView.loadDataWithBaseURL("https://learningenglish.voanews.com/", htmlStr,"text/html" , "UTF-8", null);
            }

            if(!Util.isEmpty(mp3)){
                setupPlayer(mp3);
                needShowMenuItem = true;
            }else
                needShowMenuItem = false;
        }

        invalidateOptionsMenu();
    }


    /**
     * Reads the "category", "mp3" and "html" entries; if parsing throws, the fields keep their
     * earlier values.
     */
    void parseArticle(AsyncTask asyncTask, InputStream stream){
        try {
            Map<String,String> parseData =  ParseDownloadData.parseArticle(this,asyncTask,stream);
            category = parseData.get("category");
            mp3 = parseData.get("mp3");
            htmlStr = parseData.get("html");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies the stream into the cache directory in 1024-byte chunks and posts the running total
     * after each chunk. It then writes the cover image and updates the record. Any exception skips
     * saveDatabase, so item.saved stays false and the download is reported as failed.
     */
    void parseDownload(AsyncTask asyncTask, InputStream stream){
        File  dirFile = IConstants.cacheDir;
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
        File audioFile = new File(dirFile, Util.pathLastString(mp3));

        try {
            OutputStream output = new FileOutputStream(audioFile);

            byte data[] = new byte[1024];
            long total = 0;
            int count;



            while ((count = stream.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
                updateProgress(total);
            }
            output.flush();
            output.close();
            stream.close();

            // The cover comes only from the in-memory ImageCache; if it is not cached there, no
            // image file is written.
            Bitmap bitmap = ImageCache.getBitmapCache(Util.pathLastString(item.enclosure));
            if(bitmap!=null) {
                File image = new File(dirFile, Util.pathLastString(item.enclosure));
                FileOutputStream iout=new FileOutputStream(image);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100,iout);
                iout.close();
            }



            saveDatabase(audioFile.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called on the task's background thread, so the menu title is changed through a post to the
     * main looper. Percent is total*100/contentLength in whole numbers; for example, 512000 of
     * 2048000 bytes gives "25%".
     */
    private void updateProgress(final long total){
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if(menuItem!=null){
                    String percent = ((int)(total*100/contentLength))+"%";
                    menuItem.setTitle(percent);
                }
            }
        });
    }


    private void downloadPermission(){
        // The runtime check is only needed on M and later. Without permission, a dialog is shown
        // and the request is sent with code 1001, and this path does not start the download.
        // Otherwise download runs at once.
        if( (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED )&& Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ){
            Dialog dialog=new Dialog(this);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle("Need Write_external_storage Permission.");
            dialog.show();
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        }else
            download();
    }

    private void download(){
        try {
            URL url = new URL(mp3);
            // Set before the task starts, so parseContent sends this stream to parseDownload.
            isDownloading = true;
            // Clearing the icon makes the menu show its title text, which updateProgress then
            // rewrites.
            menuItem.setIcon(null);
            menuItem.setTitle("0.0%");
            new RetrieveFeedTask(context).execute(url);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Marks the Download row whose downloadId matches as saved and stores the remote audio URL,
     * the local file path and the html. Setting item.saved is what CompletionRetrieveFeedTask
     * reads as success.
     */
    private void saveDatabase(String mp3DiskLink){
        SQLiteDatabase sqLiteDB = DatabaseHelper.getDb(this);
        ContentValues values = new ContentValues();
            values.put("saved", 1);
        values.put("mp3", mp3);
        values.put("mp3DiskLink", mp3DiskLink);
        values.put("content", htmlStr);
        sqLiteDB.update("Download", values, "downloadId = ?", new String[]{item.downloadId});
        item.saved = true;
    }


    /**
     * Online, the stored html loads against the article site. Offline, parseSavedHtml's output
     * loads against the app assets, or the raw html does if that fails. For audio, the local file
     * is used if it exists; otherwise the remote URL is used when online, and the download menu is
     * shown again.
     */
    private void showDownloadedData(){
        htmlStr = item.content;
        if( !Util.isEmpty(htmlStr))
        {
            if(IConstants.isOpenNetwork(this)){
                webView.loadDataWithBaseURL("https://learningenglish.voanews.com/", htmlStr ,"text/html",  "UTF-8", null);
            }else {
                try {
                    String htmlString = ParseDownloadData.parseSavedHtml(this, htmlStr);
                    webView.loadDataWithBaseURL("file:///android_asset/", htmlString ,"text/html",  "UTF-8", null);
                } catch (Exception e) {
                    webView.loadDataWithBaseURL("file:///android_asset/", htmlStr ,"text/html",  "UTF-8", null);
                }

            }
        }

        // Calls equals on mp3DiskLink, so the record must hold a non-null value.
        if( !item.mp3DiskLink.equals("") ){
            File file = new File(item.mp3DiskLink);
            if( file.exists() )
                setupPlayer(item.mp3DiskLink);
            else if( IConstants.isOpenNetwork(this) && !item.mp3.equals("") ){
                setupPlayer(item.mp3);
                needShowMenuItem=true;
                invalidateOptionsMenu();
            }
        } else if( item.mp3!=null && !item.mp3.equals("") && IConstants.isOpenNetwork(this)) {
            setupPlayer(item.mp3);
            needShowMenuItem = true;
            invalidateOptionsMenu();
        }
    }

    /**
     * Each path gets a new Player. This activity becomes its listener, so status changes reach
     * onPlayerStatusChanged and refresh the notification.
     */
    private void setupPlayer(String path){
        player = new Player(this,path);
        player.mOnPlayerListener=this;
        playerShowing = true;
        findViewById(R.id.articlePlayer).setVisibility(View.VISIBLE);
    }

    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;

    private void setupWebView(){
        webView = (VideoEnabledWebView) findViewById(R.id.articleWebView);
        // WebView timers are shared across the process, so this resumes any that another screen
        // paused.
        webView.resumeTimers();
        webView.setOnTouchListener(this);
        webView.getSettings().setJavaScriptEnabled(true);
        enableHTML5AppCache(webView);
        // Registered before any page loads, so the first article can already send selections.
        webView.addJavascriptInterface(new WebAppInterface(), "js");



        // Initialize the VideoEnabledWebChromeClient and set event handlers
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup)findViewById(R.id.videoLayout);

        // Hands fullscreen video to videoLayout while nonVideoLayout holds the usual content.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, null, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };

        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()

        {
            @Override
            public void toggledFullscreen(boolean fullscreen)
            {
                // Entering fullscreen hides the action bar, sets the fullscreen and keep-screen-on
                // flags and dims the system bars on newer releases; leaving reverses each step.
                if (fullscreen)
                {
                    if( actionBar!=null)
                        actionBar.hide();

                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }
                else
                {

                    if( actionBar!=null)
                        actionBar.show();

                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }

            }
        });
        webView.setWebChromeClient(webChromeClient);
        // Call private class InsideWebViewClient
        webView.setWebViewClient(new InsideWebViewClient());

        // The panel stays visible until onPageFinished or a finished download hides it.
        if( webView!= null )
            findViewById(R.id.LoadingArticlePanel).setVisibility(View.VISIBLE);
    }

    private void enableHTML5AppCache(WebView mWebView) {

        // Wide viewport with overview mode fits the page to the screen width.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        mWebView.getSettings().setDomStorageEnabled(true);
        // File access lets pages whose base URL is the app assets load their local files.
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setJavaScriptEnabled(true);

    }

    private void setupTitle(){

        // Takes the first category that is not "home" and does not contain "level", ignoring case.
        // For example, Home, Level One, Science gives "Science"; Home, Level Two gives "Home"; no
        // categories give the fixed title.
        for(String name: item.category){
            if(!name.toLowerCase().equals("home") && !name.toLowerCase().contains("level") ){
                setTitle(name);
                return;
            }
        }
        if(item.category.size()!=0)
            setTitle(item.category.get(0));
        else
            setTitle("VOA Learning English");
    }

    @Override
    public void onBackPressed() {
        // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
        if (!webChromeClient.onBackPressed())
        {
            super.onBackPressed();
        }
    }


    /**
     * Fills the popup for one lookup. Translation text and sound button are hidden when null, and
     * dictionary entries become at most two lines, each the speech part, ". ", the definition and
     * then "Example:" with the example. Empty entries are skipped, and the popup opens centered 10
     * pixels below the top of the web view.
     */
    private void showPopView(Word word,String text){

        try{
            int[] location = new int[2];

            TextView  translateSourceText= (TextView) popView.findViewById(R.id.translateSourceText);
            translateSourceText.setText(text);

            TextView  translateToText = (TextView) popView.findViewById(R.id.translateToText);
            if(word.translate==null){
                translateToText.setVisibility(View.INVISIBLE);
                translateToText.setText("");
            }else{
                translateToText.setVisibility(View.VISIBLE);
                translateToText.setText(word.translate);
            }

            ImageButton playTranslateSoundBtn= (ImageButton) popView.findViewById(R.id.playTranslateSoundBtn);
            if(word.voice==null){
                playTranslateSoundBtn.setVisibility(View.INVISIBLE);
            }else {
                playTranslateSoundBtn.setVisibility(View.VISIBLE);

                soundUrl=word.voice;
                // Routes the button to this activity's onClick, which plays soundUrl.
                playTranslateSoundBtn.setOnClickListener((ArticleWebActivity)context);
            }

            ArrayList<String> example = new ArrayList<>();

            for( Word.Dictionary dictionary: word.dictionaries){
                String str = Util.NtoSpace( dictionary.speech );

                if( !Util.isEmpty(str)){
                    str = str + ". ";
                }
                str =str + Util.NtoSpace( dictionary.definition );
                // The example starts on a new line only when text comes before it; otherwise it
                // starts the entry.
                if( !Util.isEmpty(str) && !Util.isEmpty(dictionary.example) ){
                    str = str +"\nExample:" + Util.NtoSpace(dictionary.example);
                }else if( !Util.isEmpty(dictionary.example)){
                    str = str +"Example:" + Util.NtoSpace(dictionary.example);
                }
                if( !Util.isEmpty(str))
                    example.add(str);
            }

            TextView example1TextView = (TextView) popView.findViewById(R.id.example1);
            TextView example2TextView = (TextView) popView.findViewById(R.id.example2);

            if( example.size() >0 ){
                example1TextView.setVisibility(View.VISIBLE);
                example1TextView.setText(example.get(0));
            }else{
                // With no entries, both example views collapse.
                example1TextView.setVisibility(View.GONE);
                example1TextView.setText("");
                example2TextView.setVisibility(View.GONE);
                example2TextView.setText("");
            }

            if( example.size() >1 ){
                example2TextView.setVisibility(View.VISIBLE);
                example2TextView.setText(example.get(1));
            }else{
                example2TextView.setText("");
                example2TextView.setVisibility(View.GONE);
            }


            // location[1] is the web view's top edge on screen, used as the popup's vertical
            // anchor.
            webView.getLocationOnScreen(location);
            popup.showAtLocation(webView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,location[1]+10);
            isPopViewVisible=true;
        }catch(Exception e){
            e.printStackTrace();
        }


    }

}
