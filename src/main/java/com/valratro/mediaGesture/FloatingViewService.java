/*
 * Runs a floating overlay window whose circle works as a media play/pause button and can be
 * dragged and resized. onCreate inflates the layout, adds it to the window manager with params
 * that the touch listener, setSize and the click handler all share, then sizes the circle from
 * stored preferences. A tap on the circle sends a play/pause key press through AudioManager. A
 * drag moves the window, with its y offset clamped by the measured window height. The edit dialog
 * hands its value to setSize through desiredHeight, and setSize stores heights per size and
 * orientation.
 */
package com.valratro.mediaGesture;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class FloatingViewService extends Service implements View.OnClickListener {
    private WindowManager mWindowManager;
    private View mFloatingView;
    private View collapsedView;
    private View expandedView;
    TextView text;
    /**
     * screenHeight is re-read on each touch-down. myHeight and myWidth are measured after each
     * layout pass in setSize. desiredHeight is -1 unless the edit dialog has supplied a height for
     * the next setSize call.
     */
    int screenHeight, myHeight, myWidth, desiredHeight;
    /**
     * Holds either "small" or "large". It picks the transparency, the default height fraction and
     * the preference key prefix in setSize.
     */
    String mySize;
    SharedPreferences pref;
    /**
     * Shared by addView, the drag handler and setSize. Each change to x or y takes effect only
     * through updateViewLayout.
     */
    public WindowManager.LayoutParams params;
    BroadcastReceiver screenOff;
    /**
     * Window type used for both the overlay and the edit dialog: application overlay on Oreo and
     * later, phone window before that.
     */
    int LAYOUT_FLAG;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        pref = getSharedPreferences("shared", Context.MODE_PRIVATE);

        // On Oreo and later the service goes to the foreground at once, using the settings
        // notification built by setNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

            setNotification(NOTIFY.LAUNCH_ACTIVITY);
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // The large edge circles preference, default false, chooses between the two layouts.
        mFloatingView = LayoutInflater.from(this).inflate(pref.getBoolean(MainActivity._largeEdgeCircles, false) ? R.layout.floating_widget_large_edge : R.layout.floating_widget, null);

        //Add the view to the window.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        //Add the view to the window
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        ((ImageView)mFloatingView.findViewById(R.id.buttonMenu)).setImageResource(R.drawable.menu_icon);
        for (int id : new int[]{R.id.buttonClose, R.id.buttonMenu, R.id.buttonReset, R.id.buttonEdit})
            mFloatingView.findViewById(id).setOnClickListener(this);

        // The view must be attached before setSize runs, because setSize calls updateViewLayout on
        // it.
        mWindowManager.addView(mFloatingView, params);

        text = mFloatingView.findViewById(R.id.text);
        updateText();

        // -1 means no pending dialog value, so setSize reads the stored or default height.
        desiredHeight = -1;
        mySize = pref.getBoolean(MainActivity._startSmall, false) ? "small" : "large";
        setSize();

        // The screen-off receiver is created only when U.paid() is true. onDestroy unregisters it
        // only if it exists.
        if (U.paid()) {
            IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            screenOff = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("floatwin", Intent.ACTION_SCREEN_OFF);
                    saveValue();
                }
            };
            registerReceiver(screenOff, screenStateFilter);
        }

        //Set the mFloatingView touch listener
        mFloatingView.findViewById(R.id.circle).setOnTouchListener(new View.OnTouchListener() {

            // Window position and raw finger position at touch-down. Moves are applied as deltas
            // from these values.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // Re-read on every touch so the clamp in ACTION_MOVE uses the current
                        // orientation's height.
                        screenHeight = getResources().getDisplayMetrics().heightPixels;
                        return true;
                    case MotionEvent.ACTION_UP:

                        float xDiff = initialTouchX - event.getRawX();
                        float yDiff = initialTouchY - event.getRawY();
                        // Example: a release 10 px right and 3 px down sums to 13, under 15, so it
                        // counts as a tap. Because the two tests are ORed, any release within 200
                        // ms also counts, even after a long move.
                        boolean isSingleTap = (Math.abs(xDiff) + Math.abs(yDiff) < 15);
                        boolean isFastTap = event.getEventTime() - event.getDownTime() < 200;
                        if (isSingleTap | isFastTap) {
                            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            // A down event followed by an up event makes one press of the
                            // play/pause media key.
                            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                            // Puts the window back at its start position, so a move that still
                            // counted as a tap leaves no drift.
                            params.x = initialX;
                            params.y = initialY;
                            mWindowManager.updateViewLayout(mFloatingView, params);
                            // Flashes the circle's background from white to black over 500 ms as
                            // feedback.
                            ObjectAnimator.ofObject(mFloatingView.findViewById(R.id.circle), "backgroundColor", new ArgbEvaluator(), Color.WHITE, Color.BLACK).setDuration(500).start();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        // Limits y to plus or minus half of (screen height minus window height).
                        // Example: a 2000 px screen and a 400 px window give a range of -800 to
                        // 800.
                        params.y = Math.min(params.y, (screenHeight - myHeight) / 2);
                        params.y = Math.max(params.y, -(screenHeight - myHeight) / 2);


                        //Update the layout with new X & Y coordinates
                        mWindowManager.updateViewLayout(mFloatingView, params);


                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });
    }

    public void saveValue() {

    }

    private void resetCount() {
        updateText();
    }

    /**
     * Maps display rotation to the word used in preference keys and dialog titles. 0 and 180 give
     * portrait; 90, 270 and any other value give landscape.
     */
    public String getRotation() {
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return "portrait";
            case Surface.ROTATION_90:
                return "landscape";
            case Surface.ROTATION_180:
                return "portrait";
            case Surface.ROTATION_270:
                return "landscape";
            default:
                return "landscape";
        }
    }

    //  Click events

    @Override
    public void onClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        switch (v.getId()) {
            case R.id.buttonClose:
                // Posts a notification that restarts this service before stopping, so the window
                // can be reopened later. Its cancelAll also removes the foreground notification.
                setNotification(NOTIFY.LAUNCH_SERVICE);
                stopSelf();
                break;
            case R.id.buttonMenu:
                // The close button's visibility serves as the menu state, and the edit button
                // always follows it.
                ImageView close = mFloatingView.findViewById(R.id.buttonClose);

                if (close.getVisibility() == View.INVISIBLE) {
                    close.setVisibility(View.VISIBLE);
                    mFloatingView.findViewById(R.id.buttonEdit).setVisibility(View.VISIBLE);
                } else {
                    close.setVisibility(View.INVISIBLE);
                    mFloatingView.findViewById(R.id.buttonEdit).setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.buttonReset:
                toggleSize();
                setSize();
                break;
            case R.id.buttonEdit:
                mFloatingView.findViewById(R.id.buttonClose).setVisibility(View.INVISIBLE);
                mFloatingView.findViewById(R.id.buttonEdit).setVisibility(View.INVISIBLE);
                // Hides the menu before the dialog opens. The title reads like "large height for
                // portrait".
                edit(mySize + " height for " + getRotation());
                break;
        }
    }


    /**
     * Only flips the label. Callers must call setSize afterwards to apply it, as the reset button
     * does.
     */
    public void toggleSize() {
        if (mySize == "large")
            mySize = "small";
        else
            mySize = "large";
    }

    /**
     * Applies mySize to the circle. It sets alpha from the stored transparency, works out a height
     * and saves it under a key for this size and rotation. It then resizes the circle, shifts y
     * and measures the window again once it has been laid out.
     */
    public void setSize() {
        View circle = mFloatingView.findViewById(R.id.circle);
        ViewGroup.LayoutParams circleParams = circle.getLayoutParams();
        double size = 0.0;
        if (mySize == "large") {
            mFloatingView.findViewById(R.id.text).setAlpha(1);
            // Transparency is stored as a percentage string, so "20" gives alpha 0.8. Text that
            // U.atof cannot parse becomes 0, which gives full opacity.
            circle.setAlpha(1 - (float) (U.atof(pref.getString(MainActivity._largeTransparency, "20")) / 100));
            size = 0.35;
        } else {
            circle.setAlpha(1 - (float) (U.atof(pref.getString(MainActivity._smallTransparency, "75")) / 100));
            mFloatingView.findViewById(R.id.text).setAlpha(0);
            size = 0.05;
        }

        // Example key: "largeportraitheight".
        String key = mySize + getRotation() + "height";

        // The pending dialog value is used once. Later calls from rotation or resizing go back to
        // stored heights.
        int height = desiredHeight;
        desiredHeight = -1;

        if (height == -1 )
            height = pref.getInt(key, (int) (getResources().getDisplayMetrics().heightPixels * size));

        // Sets a floor of 140 px. Example: the small default of 100 on a 2000 px screen becomes
        // 140, and so does a dialog entry of 0 or unreadable text.
        height = Math.max(height, 140);

        // Saves even the default, so later calls read the same value back.
        pref.edit().putInt(key, height).apply();

        // Moves y by half the change in height. Example: growing from 140 to 700 gives (140 - 700)
        // / 2 = -280, so y increases by 280.
        params.y -=  (circleParams.height - height) / 2;


        circleParams.height = height;
        mFloatingView.findViewById(R.id.circle).setLayoutParams(circleParams);
        mFloatingView.findViewById(R.id.circle).requestLayout();
        mWindowManager.updateViewLayout(mFloatingView, params);
        // Reads the size only after the pending layout pass, because getHeight would still return
        // the old value here. myHeight feeds the drag clamp and the edit dialog.
        mFloatingView.post(new Runnable() {
            @Override
            public void run() {
                myHeight = mFloatingView.getHeight();
                myWidth = mFloatingView.getWidth();
            }
        });
    }

    public void edit(String title) {

        // The field is prefilled with the whole window's measured height, not the circle's stored
        // height.
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setText(String.valueOf(myHeight));
        input.selectAll();

        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);


        AlertDialog.Builder alert = new AlertDialog.Builder(mFloatingView.getContext());

        alert.setTitle(title)
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Non-numeric input parses to 0, which setSize then raises to 140.
                        desiredHeight = U.atoi(input.getText().toString());
                        setSize();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = alert.create();
        // Gives the dialog the overlay's window type so it can appear from the service context.
        dialog.getWindow().setType(LAYOUT_FLAG);
        dialog.show();
        // After 200 ms, sends a synthetic tap to the field at its corner, then selects the text
        // again so typing replaces it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                input.selectAll();
            }
        }, 200);
    }

    private void updateText() {
    }

    enum NOTIFY {LAUNCH_SERVICE, LAUNCH_ACTIVITY};

    /**
     * LAUNCH_ACTIVITY makes the service foreground with an ongoing notification that opens
     * MainActivity. LAUNCH_SERVICE posts a plain notification that restarts this service.
     */
    public void setNotification(NOTIFY notify) {

        Intent launchIntent = new Intent(this, notify == NOTIFY.LAUNCH_SERVICE ? FloatingViewService.class : MainActivity.class);
        // Both pending intents use request code 0 and no flags.
        PendingIntent pendingLaunchIntent = notify == NOTIFY.LAUNCH_SERVICE ? PendingIntent.getService(this, 0, launchIntent, 0):
                PendingIntent.getActivity(this, 0, launchIntent, 0);

        Notification.Builder notification = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.play_pause_notification)
                .setPriority(Notification.PRIORITY_HIGH);

        if (notify == NOTIFY.LAUNCH_ACTIVITY)
            notification
                    .setOngoing(true)
                    .setContentTitle("Open Settings")
                    .setContentText("Notification prevents app from being closed when screen is off under Oreo or later.")
                    .setContentIntent(pendingLaunchIntent);
        else
            notification
                    .setContentTitle("Re-open floating window")
                    .setContentIntent(pendingLaunchIntent);

        NotificationManager mNotifyMgr = getSystemService(NotificationManager.class);

        // Clears any earlier notification first, so only the new one stays visible.
        mNotifyMgr.cancelAll();



        // Oreo and later need a channel. Creating channel "a" again with the same values does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "a";



            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "status",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("notifications");

            mNotifyMgr.createNotificationChannel(channel);


            notification.setChannelId(CHANNEL_ID).setColor(Color.BLUE);
        }

        // The foreground notification uses id 123 and the restart notification uses id 1.
        if (notify == NOTIFY.LAUNCH_ACTIVITY)
            this.startForeground(123, notification.getNotification());
        else
            mNotifyMgr.notify(1, notification.getNotification());


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation changes the preference key, so the height for the new orientation is loaded.
        setSize();
    }


    @Override
    public void onDestroy() {
        saveValue();
        // The receiver exists only if it was registered in onCreate.
        if (screenOff != null)
            unregisterReceiver(screenOff);
        super.onDestroy();

        // The overlay must be removed explicitly, or it would stay on screen after the service
        // ends.
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
    }
}
