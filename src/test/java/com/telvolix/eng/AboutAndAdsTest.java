/*
 * Covers the about screen and the ad timing. The first test opens the about screen through
 * MainActivity's menu, checks the name and version labels, and then checks that the switch both
 * sets Player.autoPlay and saves it, so a fresh MainActivity sets the flag again. The second test
 * checks that every screen loads its banner, and that the interstitial becomes due four minutes
 * after start. It also checks that showing the interstitial clears that flag and restarts the full
 * four-minute wait.
 */
package com.telvolix.eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.telvolix.eng.object.IConstants;
import com.telvolix.eng.object.Player;

import org.junit.Test;

import java.time.Duration;

public class AboutAndAdsTest extends AppTest {

    @Test
    public void aboutShowsNameAndVersionAndItsSwitchSetsAutoPlay() throws Exception {
        MainActivity main = startMain(true);
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = launch(AboutActivity.class, intent);
        assertEquals("VOA Learning English", ((TextView) about.findViewById(R.id.aboutAppName)).getText());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText());

        ((Switch) about.findViewById(R.id.autoPlaySwitch)).performClick();
        assertTrue(Player.autoPlay);
        // The flag is cleared here so the next assertion can only pass if MainActivity reads the
        // saved preference back at start.
        Player.autoPlay = false;
        launch(MainActivity.class, null);
        assertTrue(Player.autoPlay);
    }

    @Test
    public void everyScreenLoadsItsBannerAndTheInterstitialShowsOncePerFourMinutes() throws Exception {
        // Starting with the flag cleared means that only the timer can set it.
        IConstants.needDisplayAds = false;
        MainActivity main = startMain(true);
        assertEquals("Ad", ((TextView) main.findViewById(R.id.adView)).getText());
        // idleFor moves the main looper's clock forward and runs the messages that fall due, so
        // four minutes pass without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(IConstants.needDisplayAds);

        FavoriteActivity favorites = launch(FavoriteActivity.class, null);
        assertEquals("Ad", ((TextView) favorites.findViewById(R.id.adView)).getText());
        // Opening a second screen shows the due interstitial through initAds, so the flag is
        // expected to be cleared again.
        assertFalse(IConstants.needDisplayAds);
        assertTrue(IConstants.mInterstitialAd.isLoaded());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertFalse(IConstants.needDisplayAds);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After 3 minutes nothing is due, and the fourth minute makes it due again, so the timer
        // restarts from the moment the ad is shown.
        assertTrue(IConstants.needDisplayAds);
    }
}
