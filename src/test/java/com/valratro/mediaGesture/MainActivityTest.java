/*
 * Robolectric tests of MainActivity set the overlay permission through ShadowSettings before
 * setup(), which takes the activity through create and resume. They then check which activity or
 * service it starts, the permission dialog, the intents for the Play Store pages, how the free
 * version refuses the pro checkboxes, and that pro settings saved by savePrefs reach
 * FloatingViewService. Whatever the activity starts while opening is already queued when a test
 * begins.
 */
package com.valratro.mediaGesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The permission must be set before the activity is built, because the activity checks it
     * while opening.
     */
    private static MainActivity start(boolean canDrawOverlays) {
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void assertOverlayPermissionScreen(Intent intent) {
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:com.valratro.mediaGesture", intent.getDataString());
    }

    @Test
    public void opensWithActionBarAndAsksForOverlayPermission() {
        MainActivity activity = start(false);
        assertNotNull(activity.findViewById(R.id.buttonCreateWidget));
        assertNotNull(activity.getActionBar());
        // Without the permission, just opening the activity queues the settings screen.
        assertOverlayPermissionScreen(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchWithPermissionStartsServiceAndFinishes() {
        MainActivity activity = start(true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.buttonCreateWidget).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithoutPermissionAsksForIt() {
        MainActivity activity = start(false);
        // This removes the screen queued at open, so the next read returns only what the dialog
        // starts.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.buttonCreateWidget).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Missing Permission", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertOverlayPermissionScreen(shadowOf(activity).getNextStartedActivity());
        // When the permission screen is shown, no service is started and the activity stays open.
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playStoreButtonsOpenTheirPages() {
        MainActivity activity = start(true);
        // These arrays run in parallel: clicking buttons[i] must open pages[i]. Each loop takes
        // the queued intent, so every click is checked on its own.
        int[] buttons = {R.id.rateApp, R.id.purchasePro, R.id.otherApps};
        String[] pages = {"market://details?id=com.valratro.mediaGesture",
                "market://details?id=com.valratro.mediaGesture.paid&utm_campaign=mediaGesture",
                "market://search?q=pub:Valratro"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(pages[i], intent.getDataString());
        }
    }

    @Test
    public void proCheckboxesAreUntickedInTheFreeVersion() {
        MainActivity activity = start(true);
        for (int id : new int[]{R.id.startSmall, R.id.largeEdgeCircles}) {
            CheckBox box = activity.findViewById(id);
            // In the free version a click shows the toast, and the box ends up unticked.
            box.performClick();
            assertEquals("Paid (pro) feature only, sorry", ShadowToast.getTextOfLatestToast());
            assertFalse(box.isChecked());
        }
    }

    /** paid() is false, so the pro path is reached by calling savePrefs and lPrefUI directly. */
    @Test
    public void proSettingsAreSavedReadBackAndUsedByTheService() {
        MainActivity activity = start(true);
        ((CheckBox) activity.findViewById(R.id.startSmall)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.largeEdgeCircles)).setChecked(true);
        ((EditText) activity.findViewById(R.id.large_trans)).setText("10");
        ((EditText) activity.findViewById(R.id.small_trans)).setText("40");
        // savePrefs writes the ticks and texts set above into the "shared" preferences.
        activity.savePrefs();

        MainActivity next = start(true);
        next.lPrefUI(R.id.startSmall, MainActivity._startSmall, false);
        // The init value "20" is used only when the key is unset, so the saved "10" wins.
        next.lPrefUI(R.id.large_trans, MainActivity._largeTransparency, "20");
        assertTrue(((CheckBox) next.findViewById(R.id.startSmall)).isChecked());
        assertEquals("10", ((EditText) next.findViewById(R.id.large_trans)).getText().toString());
        SharedPreferences prefs = next.getSharedPreferences("shared", Context.MODE_PRIVATE);
        assertEquals("40", prefs.getString(MainActivity._smallTransparency, null));

        // A service created in the same application reads the saved pro settings. It uses the
        // large edge layout width, the small height, and the alpha that goes with the saved small
        // transparency "40".
        Robolectric.buildService(FloatingViewService.class).create();
        View window = FloatingViewServiceTest.lastWindow(next);
        View circle = window.findViewById(R.id.circle);
        assertEquals(96, circle.getLayoutParams().width); // floating_widget_large_edge
        assertEquals(140, circle.getLayoutParams().height); // small
        assertEquals(0.6f, circle.getAlpha(), 1e-6);
    }
}
