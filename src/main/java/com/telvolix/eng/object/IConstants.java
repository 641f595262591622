/*
 * Holds static app settings: the ad flag, a network check, the feed URL tables, the external cache
 * directory, and the map that tells the feed and article parser which tags and selectors to use.
 * Static fields are set up in the order they appear at class load, so the maps and lists exist
 * before any method is called. buildParseWords creates a new nested map on each call and does not
 * write to the static parseWords field.
 */
package com.telvolix.eng.object;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IConstants {
    public static final String autoPlay = "autoPlay";

    public static boolean needDisplayAds;

    /**
     * The result is always true, whatever needDisplayAds holds.
     */
    public static boolean needAds() {
        return true;
    }

    public static InterstitialAd mInterstitialAd;

    /**
     * The method returns true when the active network is connected or still connecting, and false
     * when the connectivity service or an active network is missing.
     */
    public static boolean isOpenNetwork(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null && info.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This field is not given a value in this class, so it stays null until something assigns it;
     * buildParseWords fills only its own local map.
     */
    public static Map parseWords;

    /**
     * The audio map pairs each audio feed URL with its display title.
     */
    private static Map<String, String> audio = audios();

    public static ArrayList<String> audioLinks = audioLinks();
    /**
     * videoLinks holds six URLs; two keys of the video map are missing from it, and those two
     * appear in audioLinks.
     */
    public static ArrayList<String> videoLinks = videoLinks();

    private static Map<String, String> audios() {
        Map<String, String> cats = new HashMap<String, String>();

        cats.put("https://learningenglish.voanews.com/api/zqmiqoek-iqi",
                "America's National Parks");
        cats.put("https://learningenglish.voanews.com/api/zpyp_e-rm_",
                "American Mosaic");
        cats.put("https://learningenglish.voanews.com/api/zyg__eq_y_",
                "American Stories");

        cats.put("https://learningenglish.voanews.com/api/zkm-qem$-o",
                "As It Is");

        cats.put("https://learningenglish.voanews.com/api/ztmp_ei$p_",
                "Education");
        cats.put("https://learningenglish.voanews.com/api/zoroqqegtoqq",
                "Everyday Grammar");
        cats.put("https://learningenglish.voanews.com/api/zmmpqe$-po",
                "Health & Lifestyle");
        cats.put("https://learningenglish.voanews.com/api/zig_oejmyo",
                "In the News");
        cats.put("https://learningenglish.voanews.com/api/zvvoqteooiqt",
                "Personal Technology ");
        cats.put("https://learningenglish.voanews.com/api/zmg_pe$myp",
                "Science in the News");

        cats.put("https://learningenglish.voanews.com/api/zj_pveyrmv",
                "The Making of a Nation");
        cats.put("https://learningenglish.voanews.com/api/z_g_mer_ym",
                "This Is America");
        cats.put("https://learningenglish.voanews.com/api/z_goqver_iqt",
                "What's Trending Today?");
        cats.put("https://learningenglish.voanews.com/api/zmypye$rmy",
                "Words and Their Stories");

        cats.put("https://learningenglish.voanews.com/api/zpmpre--pq",
                "Science & Technology");

        cats.put("https://learningenglish.voanews.com/api/zvmpmeo$pm",
                "AMERICAN");

        cats.put("https://learningenglish.voanews.com/api/zymppeq$pp", "WORLD");

        return cats;
    }

    /**
     * In the video map every value is an empty string, so only the URL keys carry any information.
     */
    private static Map<String, String> videos() {
        Map<String, String> cats = new HashMap<String, String>();

        cats.put("https://learningenglish.voanews.com/api/zjk-reym$q", "");

        cats.put("https://learningenglish.voanews.com/api/zj-oqqeyviqq", "");
        cats.put("https://learningenglish.voanews.com/api/z_riqteruiqq", "");

        cats.put("https://learningenglish.voanews.com/api/zyk-ieqm$m", "");

        cats.put("https://learningenglish.voanews.com/api/ziqiqiejuiqm", "");
        cats.put("https://learningenglish.voanews.com/api/z-k-qevm$o", "");

        cats.put("https://learningenglish.voanews.com/api/zmmpqe$-po", "");

        cats.put("https://learningenglish.voanews.com/api/z-viqqevopqo", "");

        return cats;
    }

    /**
     * The path is fixed once, when the class loads, and the directory is not created here.
     */
    public static File cacheDir = new File(
            Environment.getExternalStorageDirectory(), "VOALearningEnglish");

    /**
     * There are 19 feed URLs, and each call returns a new list, so callers can change their copy
     * without touching the static audioLinks.
     */
    private static ArrayList<String> audioLinks() {
        ArrayList<String> links = new ArrayList<String>();
        links.add("https://learningenglish.voanews.com/api/ziqiqiejuiqm");

        links.add("https://learningenglish.voanews.com/api/zt-pq_eivmqy");

        links.add("https://learningenglish.voanews.com/api/zmmpqe$-po");

        links.add("https://learningenglish.voanews.com/api/zqmiqoek-iqi");

        links.add("https://learningenglish.voanews.com/api/zpyp_e-rm_");
        links.add("https://learningenglish.voanews.com/api/zyg__eq_y_");

        links.add("https://learningenglish.voanews.com/api/zkm-qem$-o");

        links.add("https://learningenglish.voanews.com/api/ztmp_ei$p_");

        links.add("https://learningenglish.voanews.com/api/zoroqqegtoqq");

        links.add("https://learningenglish.voanews.com/api/zig_oejmyo");

        links.add("https://learningenglish.voanews.com/api/zvvoqteooiqt");

        links.add("https://learningenglish.voanews.com/api/zmg_pe$myp");

        links.add("https://learningenglish.voanews.com/api/zj_pveyrmv");

        links.add("https://learningenglish.voanews.com/api/z_g_mer_ym");
        links.add("https://learningenglish.voanews.com/api/z_goqver_iqt");
        links.add("https://learningenglish.voanews.com/api/zmypye$rmy");

        links.add("https://learningenglish.voanews.com/api/zpmpre--pq");

        links.add("https://learningenglish.voanews.com/api/zvmpmeo$pm");

        links.add("https://learningenglish.voanews.com/api/zymppeq$pp");

        return links;
    }

    private static ArrayList<String> videoLinks() {
        ArrayList<String> links = new ArrayList<String>();

        links.add("https://learningenglish.voanews.com/api/zjk-reym$q");
        links.add("https://learningenglish.voanews.com/api/zj-oqqeyviqq");
        links.add("https://learningenglish.voanews.com/api/z_riqteruiqq");
        links.add("https://learningenglish.voanews.com/api/zyk-ieqm$m");
        links.add("https://learningenglish.voanews.com/api/z-k-qevm$o");
        links.add("https://learningenglish.voanews.com/api/z-viqqevopqo");

        return links;
    }

    public static Map buildParseWords() {
        Map<String, Object> parseWords = new HashMap<String, Object>();
        parseWords.put("audio", audioLinks());
        parseWords.put("video", videoLinks());

        // Each RSS element name maps to itself, so the parser looks up tag names through this map
        // instead of using literals.
        Map VoaRss = new HashMap<String, Object>();
        VoaRss.put("rss", "rss");
        VoaRss.put("channel", "channel");
        VoaRss.put("comments", "comments");

        VoaRss.put("category", "category");
        VoaRss.put("title", "title");

        VoaRss.put("enclosure", "enclosure");
        VoaRss.put("link", "link");
        VoaRss.put("pubDate", "pubDate");
        VoaRss.put("description", "description");
        VoaRss.put("guid", "guid");
        VoaRss.put("item", "item");

        parseWords.put("VoaRss", VoaRss);

        Map article = new HashMap<String, Object>();
        // The selectors use exact class attribute matching, so an element whose class attribute
        // holds any other text will not match.
        article.put("title", "h1[class='pg-title']");

        article.put("headMedia", "div[class='cover-media']");
        article.put("videoContainer", "div[class='intro']");
        article.put("image", "div[class='media-placeholder image']");
        article.put("video", "div[class='player-and-links']");
        article.put("article", "div[class='wysiwyg']");
        article.put("underline", "a[class='underline']");

        ArrayList<String> replace = new ArrayList<String>();
        // These substrings mark links that need special handling in article content.
        replace.add("www.facebook.com/voalearningenglish");

        replace.add("mailto");

        article.put("replace", replace);

        ArrayList<String> mp3Selectors = new ArrayList<String>();
        mp3Selectors.add("div[class='player-and-links']");
        // Because the class matching is exact, the plain player container and its
        // embed-player-only variant each need their own selector.
        mp3Selectors.add("div[class='player-and-links embed-player-only']");
        article.put("mp3", mp3Selectors);
        parseWords.put("article", article);
        return parseWords;
    }

}
