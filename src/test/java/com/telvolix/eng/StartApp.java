/*
 * Runs the real start-up path as one JUnit test and prints the main screen as text. It finds the
 * launcher activity from the manifest and answers any permission request as granted. It then runs
 * the main looper until the activity's task list is empty or a minute has passed. Finally it
 * selects each tab and prints every row's title, date and summary. It asserts nothing.
 */
package com.telvolix.eng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.SiteServer;

/**
 * Starts the app the way Android does, with Robolectric as the host and the stand-in site from stubs/:
 * the manifest's application, then its launcher activity, the storage permission granted as a user
 * would, the looper run until the first feed refresh is done. Prints what the main screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The site server has to be running before the activity is built, because the refresh that
        // follows setup fetches from it.
        SiteServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Looks the class up by name, so the activity started is whichever one the manifest
        // declares as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request is null when the activity asked for nothing, for example when the permission
        // is already held; then no callback is sent.
        if (asked != null) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Granting in the shadow alone does not notify the activity, so its result callback is
            // called directly with every permission granted.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        MainActivity main = (MainActivity) activity;
        // The wait is capped at 60000 ms so a refresh that never finishes cannot hang the run.
        // Sleeping 50 ms between idles gives background threads time to post their results.
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (!main.tasks.isEmpty() && System.currentTimeMillis() < end);
        // One last idle delivers results that were posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle() + " ==");
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Selecting the tab and idling lets its fragment create its view before the list is
            // read.
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("[" + tabs.getTabAt(i).getText() + "]");
            ListView list = (ListView) main.adapter.getItem(i).getView().findViewById(R.id.articleList);
            for (int row = 0; row < list.getCount(); row++) {
                View view = list.getAdapter().getView(row, null, list);
                // A visible delete button is printed as the new-article marker; FeedTest checks
                // the same visibility on the newest row.
                boolean isNew = view.findViewById(R.id.list_deleteBtn).getVisibility() == View.VISIBLE;
                System.out.println("  " + text(view, R.id.list_title) + (isNew ? "  [new]" : "")
                        + "\n    " + text(view, R.id.list_singleDate) + "\n    " + text(view, R.id.list_singleSummary));
            }
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
