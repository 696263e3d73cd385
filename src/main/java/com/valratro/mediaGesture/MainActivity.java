/*
 * Settings screen that checks overlay permission, loads and saves preference controls, and starts
 * the floating service. Each preference key is paired with a control id and a default through
 * lPrefUI and sPrefUI. Starting the service closes this activity.
 */
package com.valratro.mediaGesture;

import alan.AlanActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

public class MainActivity extends AlanActivity {

    /**
     * Request code for the overlay permission settings screen.
     */
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION = 2084;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getActionBar().setIcon(R.mipmap.ic_launcher);

        //Check if the application has draw over other apps permission or not?
        //From API 23 on it has to be asked for at runtime.

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)){
            // From Marshmallow on, this permission is granted in system settings, so the user is
            // sent there at startup.
            askOverlayPermission();
        }

        // paid() as shown returns false, so this block, and savePrefs in onLaunch, are skipped.
        if (paid()) {
            lPrefUI(R.id.startSmall, _startSmall, false);
            lPrefUI(R.id.largeEdgeCircles, _largeEdgeCircles, false);
            lPrefUI(R.id.large_trans, _largeTransparency, "20");
            lPrefUI(R.id.small_trans, _smallTransparency, "75");
        }

    }

    /**
     * FloatingViewService reads these keys with matching defaults: start size, layout variant, and
     * transparency percentages.
     */
    final static String _startSmall = "start_small";
    final static String _largeEdgeCircles = "large_edge_circles";
    final static String _largeTransparency = "large_trans";
    final static String _smallTransparency = "small_trans";

    /**
     * Writes each control back under the same key and in the same order that onCreate loads them.
     */
    void savePrefs() {

        sPrefUI(R.id.startSmall, _startSmall);
        sPrefUI(R.id.largeEdgeCircles, _largeEdgeCircles);
        sPrefUI(R.id.large_trans, _largeTransparency);
        sPrefUI(R.id.small_trans, _smallTransparency);

    }

    /** Start the intent for ask upon start (permission)*/
    private void askOverlayPermission(){

        Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));

        startActivityForResult(myIntent,SYSTEM_ALERT_WINDOW_PERMISSION);

    }

    /**
     * Preferences are saved before the service starts, so its onCreate sees them.
     */
    public void onLaunch(View view) {
        if (paid())
            savePrefs();
        openFloater(FloatingViewService.class);
    }

    public void openFloater(final Class serviceClass) {
        // Without permission, shows a dialog that cannot be dismissed and leads to settings.
        // Otherwise it stops any running instance and starts a new one, so onCreate re-reads
        // preferences, then closes the activity.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)){
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Missing Permission")
                    .setMessage("You need to allow Draw Over Other Apps or I can't make a floating window")
                    .setCancelable(false)
                    .setPositiveButton("Open Permissions", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            askOverlayPermission();
                        }
                    })
                    .show();
        }else {
            stopService(new Intent(MainActivity.this, serviceClass));
            startService(new Intent(MainActivity.this, serviceClass));
            finish();
        }
    }

    public void onRateApp(View view) {
        openPlaystoreApp("com.valratro.mediaGesture");
    }

    public void onPurchasePro(View view) {
        openPlaystoreApp("com.valratro.mediaGesture.paid&utm_campaign=mediaGesture");
    }

    public void onOtherApps(View view) {
        openPlayStoreMyApps();
    }

    public void paidCheckbox(View view) {
        // Unchecks the box again whenever paid() is false.
        if (!paid()) {
            Toast.makeText(this, "Paid (pro) feature only, sorry", Toast.LENGTH_SHORT).show();
            ((CheckBox)view).setChecked(false);
        }
    }


    static boolean paid() {
        return false;
    }
}
