/*
 * Robolectric tests drive FloatingViewService from outside: each test creates the service, takes
 * the last view added to the window manager as its overlay, then feeds it touches, button clicks,
 * dialog input, saved preferences or a display rotation. It then checks the circle's layout height
 * and alpha, the window position in service.params, the media keys sent through AudioManager, and
 * the notifications posted. Preferences go into the same "shared" file the service reads, and they
 * are committed before start() so they are in place when the service is created. Heights are
 * compared with 164 for large and 140 for small or fallback.
 */
package com.valratro.mediaGesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewServiceTest {
    /**
     * Set by start(). Every test calls start() before it uses these fields, and a second start()
     * replaces them with a fresh service.
     */
    private ServiceController<FloatingViewService> controller;
    private FloatingViewService service;
    private View window;

    static List<View> windows(Context context) {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Takes the last view in the window manager's list as the overlay. An empty list makes get(-1)
     * throw IndexOutOfBoundsException.
     */
    static View lastWindow(Context context) {
        List<View> views = windows(context);
        return views.get(views.size() - 1);
    }

    /**
     * create() runs onCreate but not onStartCommand. Idling the main looper runs any posted work
     * before the overlay is looked up.
     */
    private void start() {
        controller = Robolectric.buildService(FloatingViewService.class).create();
        service = controller.get();
        ShadowLooper.idleMainLooper();
        window = lastWindow(service);
    }

    /**
     * Reads the height set in the layout params, not a measured size, so no layout pass is needed.
     */
    private int height() {
        return window.findViewById(R.id.circle).getLayoutParams().height;
    }

    /**
     * Every event has downTime 0, so a MOVE or UP at time 300 comes 300 ms after a DOWN at time 0.
     */
    private void touch(int action, long time, float x, float y) {
        window.findViewById(R.id.circle).dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    private List<KeyEvent> mediaKeys() {
        return shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
    }

    /**
     * Opens the dialog with the edit button, types value, and presses the given button. It then
     * idles the looper so the click handling finishes, and returns the dialog so the caller can
     * check its title.
     */
    private AlertDialog edit(String value, int button) {
        window.findViewById(R.id.buttonEdit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /**
     * Callers must commit() the edit before start(), or the service will not see the value when it
     * is created.
     */
    private SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared", Context.MODE_PRIVATE).edit();
    }

    @Test
    public void startShowsNotificationAndLargeBar() {
        start();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Open Settings", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(48, window.findViewById(R.id.circle).getLayoutParams().width); // floating_widget
        assertEquals(164, height()); // 0.35 of 470
        assertEquals(1, window.findViewById(R.id.text).getAlpha(), 0);
        assertEquals(0.8f, window.findViewById(R.id.circle).getAlpha(), 1e-6);
    }

    @Test
    public void startSmallUsesSmallDefaults() {
        prefs().putBoolean(MainActivity._startSmall, true).commit();
        start();
        assertEquals(140, height()); // 0.05 of 470 is raised to 140
        assertEquals(0, window.findViewById(R.id.text).getAlpha(), 0);
        assertEquals(0.25f, window.findViewById(R.id.circle).getAlpha(), 1e-6);
    }

    @Test
    public void tapSendsPlayPauseAndPutsWindowBack() {
        start();
        // A 5 px move in 300 ms followed by UP counts as a tap. The service sends one DOWN/UP
        // media key pair and leaves x and y where they were.
        int x = service.params.x, y = service.params.y;
        touch(MotionEvent.ACTION_DOWN, 0, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 300, 5, 5);
        touch(MotionEvent.ACTION_UP, 300, 5, 5);
        List<KeyEvent> keys = mediaKeys();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(1).getKeyCode());
        assertEquals(x, service.params.x);
        assertEquals(y, service.params.y);
    }

    @Test
    public void slowDragMovesWindowWithinTheScreenAndSendsNoKey() {
        start();
        int x = service.params.x;
        // The window's y is clamped to plus or minus half of whatever height 470 leaves beside the
        // window. For example, a 170 px window gives (470 - 170) / 2 = 150, so a drag to -5000
        // stops at -150.
        int limit = (470 - window.getHeight()) / 2;
        touch(MotionEvent.ACTION_DOWN, 0, 0, 0);
        // Here x follows the finger exactly (+30), while y hits the clamp. No media key is sent
        // for this drag.
        touch(MotionEvent.ACTION_MOVE, 300, 30, -5000);
        touch(MotionEvent.ACTION_UP, 300, 30, -5000);
        assertEquals(x + 30, service.params.x);
        assertEquals(-limit, service.params.y);
        // This second drag gets no UP, so y is checked while the drag is still going on.
        touch(MotionEvent.ACTION_DOWN, 0, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 300, 0, 5000);
        assertEquals(limit, service.params.y);
        assertTrue(mediaKeys().isEmpty());
    }

    @Test
    public void menuShowsAndHidesCloseAndEdit() {
        start();
        View close = window.findViewById(R.id.buttonClose), edit = window.findViewById(R.id.buttonEdit);
        // The menu button switches Close and Edit between VISIBLE and INVISIBLE, not GONE.
        window.findViewById(R.id.buttonMenu).performClick();
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, edit.getVisibility());
        window.findViewById(R.id.buttonMenu).performClick();
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertEquals(View.INVISIBLE, edit.getVisibility());
    }

    @Test
    public void closeOffersReopenStopsAndRemovesWindow() {
        start();
        window.findViewById(R.id.buttonClose).performClick();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reopen notification is posted with id 1, and its content intent starts the service
        // again.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Re-open floating window", notification.extras.getString(Notification.EXTRA_TITLE));
        PendingIntent reopen = notification.contentIntent;
        assertTrue(shadowOf(reopen).isServiceIntent());
        assertEquals(FloatingViewService.class.getName(), shadowOf(reopen).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The overlay is removed only when onDestroy runs, so the check comes after destroy().
        controller.destroy();
        assertFalse(windows(service).contains(window));
    }

    @Test
    public void resetTogglesSize() {
        start();
        // Each press of reset flips the size: first to small (140, with the text hidden), then
        // back to large (164).
        window.findViewById(R.id.buttonReset).performClick();
        assertEquals(140, height());
        assertEquals(0, window.findViewById(R.id.text).getAlpha(), 0);
        window.findViewById(R.id.buttonReset).performClick();
        assertEquals(164, height());
    }

    @Test
    public void editedHeightIsKeptForSizeAndOrientation() {
        start();
        // The dialog title names the size and orientation, so 300 is kept only for large portrait.
        // Two resets go to small and back, and still give 300.
        AlertDialog dialog = edit("300", AlertDialog.BUTTON_POSITIVE);
        assertEquals("large height for portrait", shadowOf(dialog).getTitle().toString());
        assertEquals(300, height());
        window.findViewById(R.id.buttonReset).performClick();
        window.findViewById(R.id.buttonReset).performClick();
        assertEquals(300, height());
        controller.destroy();
        // A new service reads 300 back from the preferences, which shows the edit was saved and
        // not just kept in memory.
        start();
        assertEquals(300, height());
    }

    @Test
    public void editCancelKeepsHeightAndBadNumberGives140() {
        start();
        edit("300", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(164, height());
        // Text that is not a number, confirmed with OK, sets the height to 140. Cancel leaves 164
        // in place.
        edit("tall", AlertDialog.BUTTON_POSITIVE);
        assertEquals(140, height());
    }

    @Test
    public void rotationAppliesHeightKeptForNewOrientation() {
        // This only sets the large landscape height, so the first start in portrait still shows
        // the default 164.
        prefs().putInt("largelandscapeheight", 250).commit();
        start();
        assertEquals(164, height());
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The rotation is set on the display shadow first, and then onConfigurationChanged is
        // called directly so the service applies the stored landscape height.
        service.onConfigurationChanged(new Configuration(service.getResources().getConfiguration()));
        assertEquals(250, height());
    }
}
