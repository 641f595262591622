/*
 * Builds the about screen: it fills a label with the app name and another with the installed
 * package's versionName, and binds a switch to the autoPlay flag in the private "info"
 * preferences. Turning the switch saves the flag and also sets the static Player.autoPlay, so the
 * saved value and the running value stay the same.
 */
package com.telvolix.eng;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.telvolix.eng.object.IConstants;
import com.telvolix.eng.object.Player;

/**
 * Shows the app's name and version, and the auto-play setting.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Must come after setContentView, because initAds looks up the banner view in this layout.
        initAds(R.id.adView);

        TextView appName = (TextView) findViewById(R.id.aboutAppName);
        appName.setText(getString(R.string.app_name));

        TextView version = (TextView) findViewById(R.id.aboutVersion);
        try {
            // Flags 0 ask only for the basic package info. If the lookup throws, the stack trace
            // is printed and the label keeps whatever text the layout gave it.
            version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Same preference file and key that MainActivity reads into Player.autoPlay at start.
        final SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        Switch autoPlaySwitch = (Switch) findViewById(R.id.autoPlaySwitch);
        // Defaults to false when the key has never been written, so the switch starts off until
        // the user turns it on.
        autoPlaySwitch.setChecked(prefs.getBoolean(IConstants.autoPlay, false));
        autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply saves in the background without blocking the click.
                prefs.edit().putBoolean(IConstants.autoPlay, isChecked).apply();
                // Takes effect for the next article's player without a restart.
                Player.autoPlay = isChecked;
            }
        });
    }
}
