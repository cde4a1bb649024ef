/*
 * Keeps a floating head on screen as a started, sticky foreground service, with a hidden remove
 * zone and a full-screen overlay as extra overlay windows. setupViews builds the windows, restores
 * the saved side and position, docks the head and starts a 4-second timer that shrinks it and
 * pushes it half off the edge. ChatHeadTouchListener writes this class's package-level fields and
 * calls handleTap and snapToEdge. A tap picks one of six fan-out layouts from the dock side and
 * the head's height, loads five apps from the database and animates one icon window per app out
 * from the head; an icon tap, overlay tap or second head tap collapses them.
 */
package com.ixledex.activities;

import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.ixledex.R;

import java.util.ArrayList;

import database.AppDatabase;

import app.ads.ItemConfig;
import app.ads.PrefKeys;
import app.ads.PrefsHelper;

public class HelperSQL extends Service implements View.OnClickListener {
    /**
     * Used only as the wake lock's tag.
     */
    private final String TAG = "Ragdu:HelperSQL";

    /**
     * Set on each start command and cleared in onDestroy or by the remove-zone gesture; being
     * public and static, it can be checked without a reference to the service.
     */
    public static boolean running = false;

    /**
     * Package-level so the touch listener can move the head and the remove zone itself.
     */
    WindowManager windowManager;
    /**
     * Common view/state
     */
    private PowerManager powerManager;
    /**
     * Created on the first setupViews and reused by later calls; released in onDestroy only if
     * still held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Picked by API level in setupViews and passed to every overlay window this class adds.
     */
    private int windowType;
    /**
     * Filled in setupViews and refreshed on configuration changes; every edge, clamp and zone
     * calculation reads it.
     */
    Point screenSize = new Point();
    private Vibrator vibrator;
    /**
     * Main chat head
     */
    private ImageView chatHeadImage;
    /**
     * Root of the head's window; its WindowManager.LayoutParams x and y are the head's screen
     * position, measured from the top-left because of the gravity set in setupViews.
     */
    RelativeLayout chatHeadLayout;
    ImageView removeZoneImage;
    RelativeLayout removeZoneLayout;
    /**
     * Full-screen overlay window, gone except while icons are out; tapping it collapses them.
     */
    private ImageView overlayImage;

    // Raw touch-down position and chat head start position, set by the touch listener
    int touchDownRawX;
    int touchDownRawY;
    int chatHeadStartX;
    int chatHeadStartY;
    /**
     * App icon overlays
     */
    private RelativeLayout appIcon0;
    /**
     * One window per selected app, slot n showing row n of the loaded list. They stay null until
     * the first fan-out and keep their references after removal, which is why each removeView on
     * them is wrapped in a try/catch.
     */
    private RelativeLayout appIcon1;
    private RelativeLayout appIcon2;
    private RelativeLayout appIcon3;
    private RelativeLayout appIcon4;

    // Target icon coordinates for positioning
    private int icon0X;
    /**
     * Written by each fan-out as the icons' end points and read again by collapseIcons as the
     * start points of the return animation.
     */
    private int icon0Y;
    private int icon1X;
    private int icon1Y;
    private int icon2X;
    private int icon3X;
    private int icon2Y;
    private int icon3Y;
    private int icon4X;
    private int icon4Y;
    /**
     * States and configuration
     */
    public static String dockSide = "right";
    private boolean snappedLeft = false;
    boolean serviceStopRequested = false;
    private boolean pendingReset = false;
    /**
     * True while icons are out; snapToEdge skips restarting the hide timer then, so an open
     * fan-out isn't shrunk.
     */
    private boolean iconsShown = false;
    /**
     * Refilled by loadSelectedApps before each fan-out; the layouts read indexes 0 to 4, which the
     * five-row minimum guarantees.
     */
    private ArrayList<ItemConfig> selectedApps = new ArrayList<>();
    /**
     * Tells handleTap whether a tap should collapse the icons or fan them out; set to true only
     * when a fan-out succeeds.
     */
    boolean expanded = false;
    boolean animateMoves = true; // animate docking moves to the screen edge
    private int idleSize; // px; the idle head's size from Settings, read in setupViews

    /**
     * Gate for handleTap: false while icons animate out or back, so taps during those short
     * windows do nothing.
     */
    private boolean idle = true;

    public HelperSQL() {
    }

    /**
     * Registers the broadcast receiver once per service instance; onStartCommand may run many
     * times, but only onDestroy unregisters it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The shortcut panel broadcasts "closeHoGya" when it closes, which restarts the hide timer.
        IntentFilter filter = new IntentFilter("closeHoGya");
        // From API 33 a receiver registered at runtime must state whether it is exported; marking
        // it not exported keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resetTimerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resetTimerReceiver, filter);
        }
    }

    /**
     * Resets the UI flags and rebuilds every window on each start command, so a repeated start
     * returns the head to a collapsed state. START_STICKY asks the system to restart the service
     * after it is killed; the intent, which can then be null, is not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        expanded = false;
        idle = true;
        iconsShown = false;
        // Fetched once and kept across later start commands.
        if (vibrator == null) {
            vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        }
        setupViews();
        return Service.START_STICKY;
    }

    /**
     * Initialised with the instance, so it already exists when onCreate registers it; each
     * broadcast restarts the hide timer.
     */
    private BroadcastReceiver resetTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetHideTimer();
        }
    };

    /**
     * Builds or rebuilds the three fixed windows in order (overlay, remove zone, head), restores
     * the head's saved side and position, docks it, goes foreground on API 26+, starts the hide
     * timer and attaches a new touch listener whose Handler belongs to the thread running this
     * method.
     */
    private void setupViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        int displayHeight, activeSize;
        LayoutInflater layoutInflater;
        WindowManager.LayoutParams chatHeadParams, removeZoneParams, overlayViewParams;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Restored before docking; dockLeft and dockRight write the side back to the same key.
        dockSide = PrefsHelper.getPrefs(this).getString(PrefKeys.lastPosition, "right");

        // Removing before re-adding keeps repeated start commands from stacking windows. If
        // removeView throws, the wake lock steps in this try block are skipped for this call.
        try {
            if (chatHeadLayout != null) windowManager.removeView(chatHeadLayout);
            if (removeZoneLayout != null) windowManager.removeView(removeZoneLayout);
            if (overlayImage != null) windowManager.removeView(overlayImage);
            if (powerManager == null) {
                powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            }
            if (wakeLock == null) {
                wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            }

            // Acquired with a 2000 ms timeout, so it lapses on its own after two seconds.
            wakeLock.acquire(2000);
        } catch (IllegalArgumentException e) {
        }

        // The overlay covers the whole screen; the fadeOutOverlay call further down hides it until
        // icons fan out.
        overlayImage = (ImageView) View.inflate(getApplicationContext(), R.layout.jadu_view, null);
        overlayImage.setOnClickListener(view -> onOverlayClick(view));

        overlayViewParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        windowManager.addView(overlayImage, overlayViewParams);

        //remove zone layout
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        removeZoneLayout = (RelativeLayout) layoutInflater.inflate(R.layout.chakko, null);

        removeZoneParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Top-left gravity makes the window's x and y absolute screen offsets, which the centring
        // maths here and in the touch listener assumes; the head and icon windows use the same
        // gravity.
        removeZoneParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Added hidden; the long-press task makes it visible.
        removeZoneLayout.setVisibility(View.GONE);
        removeZoneImage = removeZoneLayout.findViewById(R.id.remove_img);
        windowManager.addView(removeZoneLayout, removeZoneParams);

        //chat head
        chatHeadLayout = (RelativeLayout) layoutInflater.inflate(R.layout.gubbara, null);
        chatHeadImage = chatHeadLayout.findViewById(R.id.chathead_img);
        // Active head size is 45 dp; the hide timer shrinks it to the size set in Settings
        // (40 dp by default).
        idleSize = PrefsHelper.getPrefs(this).getInt(PrefKeys.bubbleSize, (int) PrefKeys.dpToPx(40, getApplicationContext()));
        activeSize = (int) PrefKeys.dpToPx(45, getApplicationContext());
        RelativeLayout.LayoutParams chatParams = new RelativeLayout.LayoutParams(activeSize, activeSize);
        chatHeadImage.setLayoutParams(chatParams);
        chatHeadImage.invalidate();

        // Read once the windows before it are added; dock, clamp and zone maths use this value
        // until the next configuration change.
        windowManager.getDefaultDisplay().getSize(screenSize);

        chatHeadParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        displayHeight = windowManager.getDefaultDisplay().getHeight();

        // Position: prefer last saved coords
        chatHeadParams.gravity = Gravity.TOP | Gravity.LEFT;
        int initialX = PrefsHelper.getPrefs(this).getInt(PrefKeys.xAxis, 0);
        // With no saved Y the head starts 60 px above mid-screen: 900 on a 1920 px display.
        int initialY = PrefsHelper.getPrefs(this).getInt(PrefKeys.yAxis, (displayHeight / 2) - 60);
        chatHeadParams.x = initialX;
        chatHeadParams.y = initialY;

        windowManager.addView(chatHeadLayout, chatHeadParams);

        animateMoves = true;

        // A saved X of 0, which is also the default, is replaced by half the display width.
        // dockLeft and dockRight use X only to size the spring animation, so the head always ends
        // on the saved side.
        if (dockSide.equals("right")) {
            if (initialX == 0) {
                dockRight((windowManager.getDefaultDisplay().getWidth()) / 2);
            } else {
                dockRight(initialX);
            }
        } else {
            if (initialX == 0) {
                dockLeft((windowManager.getDefaultDisplay().getWidth()) / 2);
            } else {
                dockLeft(initialX);
            }
        }
        // Starts hidden by fading to transparent and then setting the overlay gone after 300 ms.
        fadeOutOverlay();

        // For Android 8+ start as foreground with a notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotice();
        }

        // Start the 4-second timer that shrinks and docks the chat head
        resetHideTimer();

        // Touch listener for drag and tap/long-press
        chatHeadLayout.setOnTouchListener(new ChatHeadTouchListener(this));
    }

    /**
     * Builds a silent, ongoing notification that opens MainMenu in a new task when tapped, and
     * promotes the service to the foreground with it.
     */
    private void startForegroundNotice() {
        CharSequence appName = getString(R.string.app_name);
        Bitmap largeIconBitmap;

        Intent notificationIntent = new Intent(this, MainMenu.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = getDrawable(R.drawable.notification_icon);
            // The cast requires the drawable to be a bitmap drawable; any other kind makes it
            // throw.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            largeIconBitmap = bitmapDrawable.getBitmap();
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.notification_icon);
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            largeIconBitmap = bitmapDrawable.getBitmap();
        }

        // NEW_TASK is needed to start an activity from outside an activity; CLEAR_TASK replaces
        // any task the app already has.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        String id = "rg_01";

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel whose id already exists doesn't add a second one, so repeating
            // this on every rebuild still leaves one channel.
            NotificationChannel channel = new NotificationChannel(id, appName, importance);
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id)
                .setSmallIcon(notificationIconRes())
                .setLargeIcon(largeIconBitmap)
                .setContentTitle("Ragdu is running")
                .setContentText("click to gain control...")
                .setOngoing(true)
                .setSound(null)
                .setContentIntent(intent);

        // The notification id comes from PrefKeys.requestCode; stopForeground(true) here in
        // onDestroy and in the touch listener removes the notification again.
        startForeground(PrefKeys.requestCode, builder.build());
    }

    /**
     * 25 dp rounded up to whole pixels, e.g. density 2.625 gives ceil(65.625) = 66 px; keeps the
     * head and the remove zone clear of the bottom edge.
     */
    final int getBottomMarginPx() {
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }
    /**
     * Run by the long-press task as the zone appears: closes any icons at once, hides the overlay,
     * restores the head's image at full opacity, and moves the zone to the bottom centre using its
     * laid-out size and the bottom margin.
     */
    final void centerRemoveZone() {
        removeAppIcons();
        overlayImage.setVisibility(View.GONE);
        chatHeadImage.setImageResource(R.drawable.boom_icon);
        chatHeadImage.setAlpha(1f);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) removeZoneLayout.getLayoutParams();
        int x = (screenSize.x - removeZoneLayout.getWidth()) / 2;
        int y = screenSize.y - (removeZoneLayout.getHeight() + getBottomMarginPx());
        params.x = x;
        params.y = y;
        windowManager.updateViewLayout(removeZoneLayout, params);
    }

    /**
     * Tapping the overlay collapses the icons, restores the head image, hides the overlay and
     * restarts the hide timer.
     */
    private void onOverlayClick(View view) {
        collapseIcons();
        iconsShown = false;
        chatHeadImage.setImageResource(R.drawable.boom_icon);
        fadeOutOverlay();
        resetHideTimer();
    }

    /**
     * Any exception from looking up or starting the launch intent ends in a short toast instead of
     * reaching the caller.
     */
    private void launchApp(String packageName) {
        Intent it;
        try {
            it = getPackageManager().getLaunchIntentForPackage(packageName);
            startActivity(it);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "App launch failed. Update selection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads the chosen apps from the database, reading columns by position: 0 id, 1 label, 2
     * package name, 3 sort order. Returns true only with at least five rows; with fewer, or none,
     * it shows a toast, opens AppsListActivity in a new task, hides the overlay and returns false.
     * Rows after the fifth are loaded but no layout shows them.
     */
    private boolean loadSelectedApps() {
        // Cleared first so repeated taps don't append the same rows again.
        selectedApps.clear();
        boolean ok = false;

        Cursor cursor = AppDatabase.getInstance(this).getAllApps();
        if (cursor.getCount() != 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ItemConfig itemConfig = new ItemConfig();
                itemConfig.setId(cursor.getInt(0));
                itemConfig.setLabel(cursor.getString(1));
                itemConfig.setPackageName(cursor.getString(2));
                itemConfig.setSortOrder(cursor.getInt(3));
                selectedApps.add(itemConfig);
            }
            // The cursor is closed on both branches before any activity is started.
            cursor.close();
            if (selectedApps.size() < 5) {
                Toast.makeText(getApplicationContext(), "Select 5 apps from the list.", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(getApplicationContext(), AppsListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                overlayImage.setVisibility(View.GONE);
            } else {
                ok = true;
            }
        } else {
            cursor.close();
            Toast.makeText(getApplicationContext(), "Select apps.", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), AppsListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            overlayImage.setVisibility(View.GONE);
        }
        return ok;
    }

    /**
     * Stores "left", then places the head so half of it hangs off the left edge. With animation, a
     * 500 ms timer ticking every 5 ms swings it in along a damped cosine; without, it jumps there
     * at once.
     */
    private void dockLeft(final int x) {
        PrefsHelper.getPrefs(this).edit().putString(PrefKeys.lastPosition, "left").apply();
        if (animateMoves) {
            // The swing's amplitude is the distance from the start to the right edge: on a 1080 px
            // screen a start at 300 gives 780.
            final int distanceX = screenSize.x - x;
            new CountDownTimer(500, 5) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();

                public void onTick(long t) {
                    // t counts down from 500 ms, so step rises from 0 to about 100; at t = 250 the
                    // step is 50.
                    long step = (500 - t) / 5;
                    // Negated so the head swings in from beyond the left edge and settles near 0.
                    params.x = 0 - (int) (dampedOffset(step, distanceX));
                    windowManager.updateViewLayout(chatHeadLayout, params);

                }

                public void onFinish() {
                    int height = chatHeadLayout.getHeight();
                    // The head's height serves as its size: a 120 px head ends at x = -60, half
                    // off screen.
                    params.x = -(height / 2);
                    windowManager.updateViewLayout(chatHeadLayout, params);
                }
            }.start();
        } else {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
            int height = chatHeadLayout.getHeight();
            params.x = -(height / 2);
            windowManager.updateViewLayout(chatHeadLayout, params);
            idle = true;
        }
    }

    /**
     * Mirror of dockLeft for the right edge, using the start X itself as the amplitude; both paths
     * here also mark the head idle.
     */
    private void dockRight(final int x) {
        PrefsHelper.getPrefs(this).edit().putString(PrefKeys.lastPosition, "right").apply();
        if (animateMoves) {
            new CountDownTimer(500, 5) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();

                public void onTick(long t) {
                    long step = (500 - t) / 5;
                    // The base screenSize.x - width lines the head's right side up with the edge;
                    // the offset swings around that point and fades out.
                    params.x = screenSize.x + (int) (dampedOffset(step, x)) - chatHeadLayout.getWidth();
                    windowManager.updateViewLayout(chatHeadLayout, params);
                }

                public void onFinish() {
                    int height = chatHeadLayout.getHeight();
                    // Half the height past the right edge: on a 1080 px screen a 120 px head ends
                    // at x = 1080 + 60 - 120 = 1020.
                    params.x = screenSize.x + (height / 2) - chatHeadLayout.getWidth();
                    windowManager.updateViewLayout(chatHeadLayout, params);
                    idle = true;
                }
            }.start();
        } else {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
            int height = chatHeadLayout.getHeight();
            params.x = screenSize.x + (height / 2) - chatHeadLayout.getWidth();
            windowManager.updateViewLayout(chatHeadLayout, params);
            idle = true;
        }
    }

    /**
     * Returns x·e^(-0.055·step)·cos(0.08·step). For x = 500: step 0 gives 500, step 10 about 201,
     * step 40 about -55 (the overshoot) and step 100 under 1, so the motion has died down by the
     * timer's end.
     */
    private double dampedOffset(long currentStep, long x) {
        return x * Math.exp(-0.055 * currentStep) * Math.cos(0.08 * currentStep);
    }

    /**
     * Sends each existing icon from its stored target back to the head's current position over 100
     * ms, then after 150 ms removes all five windows and marks the head collapsed and idle. The
     * longer timer lets the return animation finish before removal, and idle stays false until
     * then so a tap can't start a fan-out over the closing one.
     */
    private void collapseIcons() {
        idle = false;
        int headX = ((WindowManager.LayoutParams) chatHeadLayout.getLayoutParams()).x;
        int headY = ((WindowManager.LayoutParams) chatHeadLayout.getLayoutParams()).y;
        if (appIcon0 != null) animateViewMove(appIcon0, icon0X, headX, icon0Y, headY);
        if (appIcon1 != null) animateViewMove(appIcon1, icon1X, headX, icon1Y, headY);
        if (appIcon2 != null) animateViewMove(appIcon2, icon2X, headX, icon2Y, headY);
        if (appIcon3 != null) animateViewMove(appIcon3, icon3X, headX, icon3Y, headY);
        if (appIcon4 != null) animateViewMove(appIcon4, icon4X, headX, icon4Y, headY);

        new CountDownTimer(150, 100) {
            public void onTick(long t) {
            }

            public void onFinish() {
                // The catch absorbs a window that was already removed or never added.
                if (appIcon0 != null) try {
                    windowManager.removeView(appIcon0);
                } catch (Exception e) {
                }
                if (appIcon1 != null) try {
                    windowManager.removeView(appIcon1);
                } catch (Exception e) {
                }
                if (appIcon2 != null) try {
                    windowManager.removeView(appIcon2);
                } catch (Exception e) {
                }
                if (appIcon3 != null) try {
                    windowManager.removeView(appIcon3);
                } catch (Exception e) {
                }
                if (appIcon4 != null) try {
                    windowManager.removeView(appIcon4);
                } catch (Exception e) {
                }
                expanded = false;
                idle = true;
            }
        }.start();
    }

    /**
     * Removes the icons at once, without animation, and resets three state flags. Used before
     * every fan-out, when the remove zone appears and on destroy; a window that isn't attached
     * throws and is skipped.
     */
    private void removeAppIcons() {
        if (appIcon0 != null) try {
            windowManager.removeView(appIcon0);
        } catch (Exception e) {
        }
        if (appIcon1 != null) try {
            windowManager.removeView(appIcon1);
        } catch (Exception e) {
        }
        if (appIcon2 != null) try {
            windowManager.removeView(appIcon2);
        } catch (Exception e) {
        }
        if (appIcon3 != null) try {
            windowManager.removeView(appIcon3);
        } catch (Exception e) {
        }
        if (appIcon4 != null) try {
            windowManager.removeView(appIcon4);
        } catch (Exception e) {
        }
        iconsShown = false;
        expanded = false;
        idle = true;
    }

    /**
     * Runs only when idle. First restores the head to 45 dp at full opacity, undoing the hide
     * timer's shrink. If icons are out it collapses them; otherwise it cancels the hide timer and
     * picks a layout by height: within 100 dp of the top the icons fan downward, within 130 dp of
     * the bottom upward, else sideways. If those come to 300 and 390 px on a 2400 px screen, y <
     * 300 picks the top layout and y > 2010 the bottom one.
     */
    final void handleTap(int x, int y) {
        if (idle) {
            boolean shown = false;
            int height = (int) PrefKeys.dpToPx(45, getApplicationContext());
            RelativeLayout.LayoutParams chatParams = new RelativeLayout.LayoutParams(height, height);
            chatHeadImage.setLayoutParams(chatParams);
            chatHeadImage.setAlpha(1f);
            if (expanded) {
                collapseIcons();
                expanded = false;
                iconsShown = false;
                chatHeadImage.setImageResource(R.drawable.boom_icon);
                fadeOutOverlay();
            } else {
                // Cancel the pending hide timer
                if (hideTimer != null) hideTimer.cancel();
                // Docked right, every layout spreads its icons leftward, away from the edge; the
                // left branch mirrors this rightward.
                if (dockSide.equals("right")) {
                    if (y < PrefKeys.dpToPx(100, getApplicationContext()))
                        shown = fanOutTopRight(x, y);
                    else if (y > PrefKeys.getScreenHeight() - PrefKeys.dpToPx(130, getApplicationContext()))
                        shown = fanOutLeftEdge(x, y);
                    else shown = fanOutCenterRight(x, y);
                    // Vibrates for the stored number of milliseconds, 20 by default, whether or
                    // not the fan-out succeeded.
                    if (PrefsHelper.getPrefs(this).getBoolean(PrefKeys.vibrationFlag, true))
                        vibrator.vibrate(PrefsHelper.getPrefs(this).getInt(PrefKeys.vibrationProgress, 20));
                } else {
                    if (y < PrefKeys.dpToPx(100, getApplicationContext()))
                        shown = fanOutTopLeft(x, y);
                    else if (y > PrefKeys.getScreenHeight() - PrefKeys.dpToPx(130, getApplicationContext()))
                        shown = fanOutRightEdge(x, y);
                    else shown = fanOutCenter(x, y);
                    if (PrefsHelper.getPrefs(this).getBoolean(PrefKeys.vibrationFlag, true))
                        vibrator.vibrate(PrefsHelper.getPrefs(this).getInt(PrefKeys.vibrationProgress, 20));
                }
                // A failed fan-out leaves expanded false; the touch listener's snapToEdge call
                // after the tap then restarts the hide timer because no icons are shown.
                if (shown) {
                    chatHeadImage.setImageResource(R.drawable.boom_close_icon);
                    expanded = true;
                }
            }
        }
    }

    /**
     * Docks to the half of the screen that x falls in, with exactly half going left: on a 1080 px
     * screen x = 540 docks left and 541 right. The hide timer restarts only when no icons are out,
     * so a tap that just opened icons keeps the head full size.
     */
    final void snapToEdge(int x) {
        if (x <= screenSize.x / 2) {
            snappedLeft = true;
            dockSide = "left";
            dockLeft(x);
        } else {
            snappedLeft = false;
            dockSide = "right";
            dockRight(x);
        }

        if (!iconsShown) resetHideTimer();
    }

    /**
     * Bottom-of-screen layout for a head docked left: five icons on an arc up and to the right, at
     * (+35, -160), (+75, -135), (+110, -103), (+138, -63) and (+155, -20) dp from the head. Each
     * window is added at the head's position and animated out; after 150 ms the head is idle again
     * and the overlay fades in.
     */
    private boolean fanOutRightEdge(int x, int y) {
        removeAppIcons();
        chatHeadImage.setImageResource(R.drawable.boom_icon);
        // Made transparent now so the fade-in after the icons settle starts from zero.
        overlayImage.setAlpha(0f);
        boolean isSelectionOk;
        WindowManager.LayoutParams params;
        // r sizes the app icon (38 dp), w its container (40 dp).
        int r = (int) PrefKeys.dpToPx(38, getApplicationContext());
        int w = (int) PrefKeys.dpToPx(40, getApplicationContext());

        // On failure the method returns false before adding anything; the old icons were already
        // removed above.
        isSelectionOk = loadSelectedApps();

        if (isSelectionOk) {
            // Blocks taps until the timer below restores idle.
            idle = false;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = x;
            params.y = y;

            icon0X = x + (int) PrefKeys.dpToPx(35, getApplicationContext());
            icon0Y = y - (int) PrefKeys.dpToPx(160, getApplicationContext());
            appIcon0 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            ImageView iconImage = appIcon0.findViewById(R.id.appIconImageView);
            // If the package's icon can't be loaded, the view keeps no tag and onClick reports the
            // app as uninstalled.
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(0).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(0).getPackageName());
            } catch (Exception e) {
            }
            // Clicks on every icon go to this service's onClick, which launches the app named by
            // the tag.
            iconImage.setOnClickListener(this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, w);
            RelativeLayout.LayoutParams rlpInner = new RelativeLayout.LayoutParams(r, r);
            appIcon0.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            // Each icon window starts at the head's x and y; setting params.x and params.y back
            // before each addView keeps that start point.
            windowManager.addView(appIcon0, params);

            params.x = x;
            params.y = y;

            icon1X = x + (int) PrefKeys.dpToPx(75, getApplicationContext());
            icon1Y = y - (int) PrefKeys.dpToPx(135, getApplicationContext());
            appIcon1 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon1.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(1).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(1).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon1.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            windowManager.addView(appIcon1, params);

            appIcon2 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon2.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(2).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(2).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon2.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            params.x = x;
            params.y = y;
            icon2X = x + (int) PrefKeys.dpToPx(110, getApplicationContext());
            icon2Y = y - (int) PrefKeys.dpToPx(103, getApplicationContext());
            windowManager.addView(appIcon2, params);

            params.x = x;
            params.y = y;
            icon3X = x + (int) PrefKeys.dpToPx(138, getApplicationContext());
            icon3Y = y - (int) PrefKeys.dpToPx(63, getApplicationContext());
            appIcon3 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon3.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(3).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(3).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon3.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();

            windowManager.addView(appIcon3, params);

            params.x = x;
            params.y = y;

            icon4X = x + (int) PrefKeys.dpToPx(155, getApplicationContext());
            icon4Y = y - (int) PrefKeys.dpToPx(20, getApplicationContext());
            appIcon4 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon4.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(4).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(4).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon4.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();

            windowManager.addView(appIcon4, params);

            // Each icon moves from the head's position to its target over 100 ms, X and Y on
            // separate animators.
            animateViewPosition(appIcon0, x, icon0X, y, icon0Y);
            animateViewPosition(appIcon1, x, icon1X, y, icon1Y);
            animateViewPosition(appIcon2, x, icon2X, y, icon2Y);
            animateViewPosition(appIcon3, x, icon3X, y, icon3Y);
            animateViewPosition(appIcon4, x, icon4X, y, icon4Y);

            iconsShown = true;
            // After 150 ms, longer than the 100 ms moves, taps are accepted again and the overlay
            // fades in over 300 ms.
            new CountDownTimer(150, 100) {
                public void onTick(long t) {
                }

                public void onFinish() {
                    idle = true;
                    overlayImage.setVisibility(View.VISIBLE);
                    overlayImage.animate().alpha(1f).setDuration(300);
                }
            }.start();

            // true lets handleTap switch the head to its close image and mark it expanded.
            return true;
        } else return false;
    }

    /**
     * Bottom-of-screen layout for a head docked right: the same arc as fanOutRightEdge with every
     * X offset subtracted, so it opens up and to the left.
     */
    private boolean fanOutLeftEdge(int x, int y) {
        removeAppIcons();
        chatHeadImage.setImageResource(R.drawable.boom_icon);
        overlayImage.setAlpha(0f);
        boolean isSelectionOk;
        WindowManager.LayoutParams params;
        int r = (int) PrefKeys.dpToPx(38, getApplicationContext());
        int w = (int) PrefKeys.dpToPx(40, getApplicationContext());

        isSelectionOk = loadSelectedApps();

        if (isSelectionOk) {
            idle = false;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = x;
            params.y = y;

            // Offsets match the right-edge layout with the sign of X flipped; Y offsets are
            // identical.
            icon0X = x - (int) PrefKeys.dpToPx(35, getApplicationContext());
            icon0Y = y - (int) PrefKeys.dpToPx(160, getApplicationContext());
            appIcon0 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            ImageView iconImage = appIcon0.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(0).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(0).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, w);
            RelativeLayout.LayoutParams rlpInner = new RelativeLayout.LayoutParams(r, r);
            appIcon0.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            windowManager.addView(appIcon0, params);

            params.x = x;
            params.y = y;

            icon1X = x - (int) PrefKeys.dpToPx(75, getApplicationContext());
            icon1Y = y - (int) PrefKeys.dpToPx(135, getApplicationContext());
            appIcon1 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon1.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(1).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(1).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon1.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            windowManager.addView(appIcon1, params);

            appIcon2 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon2.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(2).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(2).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon2.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            params.x = x;
            params.y = y;

            icon2X = x - (int) PrefKeys.dpToPx(110, getApplicationContext());
            icon2Y = y - (int) PrefKeys.dpToPx(103, getApplicationContext());
            windowManager.addView(appIcon2, params);

            params.x = x;
            params.y = y;

            icon3X = x - (int) PrefKeys.dpToPx(138, getApplicationContext());
            icon3Y = y - (int) PrefKeys.dpToPx(63, getApplicationContext());
            appIcon3 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon3.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(3).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(3).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon3.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();

            windowManager.addView(appIcon3, params);

            params.x = x;
            params.y = y;

            icon4X = x - (int) PrefKeys.dpToPx(155, getApplicationContext());
            icon4Y = y - (int) PrefKeys.dpToPx(20, getApplicationContext());
            appIcon4 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon4.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(4).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(4).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon4.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();

            windowManager.addView(appIcon4, params);

            animateViewPosition(appIcon0, x, icon0X, y, icon0Y);
            animateViewPosition(appIcon1, x, icon1X, y, icon1Y);
            animateViewPosition(appIcon2, x, icon2X, y, icon2Y);
            animateViewPosition(appIcon3, x, icon3X, y, icon3Y);
            animateViewPosition(appIcon4, x, icon4X, y, icon4Y);

            iconsShown = true;
            new CountDownTimer(150, 100) {
                public void onTick(long t) {
                }

                public void onFinish() {
                    idle = true;
                    overlayImage.setVisibility(View.VISIBLE);
                    overlayImage.animate().alpha(1f).setDuration(300);
                }
            }.start();

            return true;
        } else return false;
    }

    /**
     * Mid-screen layout for a head docked left: a half circle to the right at (+35, -82), (+85,
     * -50), (+110, 0), (+85, +50) and (+35, +82) dp, symmetric above and below the head.
     */
    private boolean fanOutCenter(int x, int y) {
        removeAppIcons();
        chatHeadImage.setImageResource(R.drawable.boom_icon);
        overlayImage.setAlpha(0f);
        boolean isSelectionOk;
        WindowManager.LayoutParams params;
        int r = (int) PrefKeys.dpToPx(38, getApplicationContext());
        int w = (int) PrefKeys.dpToPx(40, getApplicationContext());

        isSelectionOk = loadSelectedApps();

        if (isSelectionOk) {
            idle = false;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = x;
            params.y = y;

            icon0X = x + (int) PrefKeys.dpToPx(35, getApplicationContext());
            icon0Y = y - (int) PrefKeys.dpToPx(82, getApplicationContext());
            appIcon0 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            ImageView iconImage = appIcon0.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(0).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(0).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, w);
            RelativeLayout.LayoutParams rlpInner = new RelativeLayout.LayoutParams(r, r);
            appIcon0.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            windowManager.addView(appIcon0, params);

            params.x = x;
            params.y = y;

            icon1X = x + (int) PrefKeys.dpToPx(85, getApplicationContext());
            icon1Y = y - (int) PrefKeys.dpToPx(50, getApplicationContext());
            appIcon1 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon1.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(1).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(1).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon1.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            windowManager.addView(appIcon1, params);

            appIcon2 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon2.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(2).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(2).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon2.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            params.x = x;
            params.y = y;

            icon2X = x + (int) PrefKeys.dpToPx(110, getApplicationContext());
            // appIcon2 sits level with the head, so its Y target is y itself.
            icon2Y = y;
            windowManager.addView(appIcon2, params);

            params.x = x;
            params.y = y;

            icon3X = x + (int) PrefKeys.dpToPx(85, getApplicationContext());
            icon3Y = y + (int) PrefKeys.dpToPx(50, getApplicationContext());
            appIcon3 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon3.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(3).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(3).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon3.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();

            windowManager.addView(appIcon3, params);

            params.x = x;
            params.y = y;

            icon4X = x + (int) PrefKeys.dpToPx(35, getApplicationContext());
            icon4Y = y + (int) PrefKeys.dpToPx(82, getApplicationContext());
            appIcon4 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon4.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(4).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(4).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon4.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();

            windowManager.addView(appIcon4, params);

            animateViewPosition(appIcon0, x, icon0X, y, icon0Y);
            animateViewPosition(appIcon1, x, icon1X, y, icon1Y);
            animateViewPosition(appIcon2, x, icon2X, y, icon2Y);
            animateViewPosition(appIcon3, x, icon3X, y, icon3Y);
            animateViewPosition(appIcon4, x, icon4X, y, icon4Y);

            iconsShown = true;
            new CountDownTimer(150, 100) {
                public void onTick(long t) {
                }

                public void onFinish() {
                    idle = true;
                    overlayImage.setVisibility(View.VISIBLE);
                    overlayImage.animate().alpha(1f).setDuration(300);
                }
            }.start();

            return true;
        } else return false;
    }

    /**
     * Mid-screen layout for a head docked right: fanOutCenter's half circle mirrored to the left,
     * with the same Y offsets.
     */
    private boolean fanOutCenterRight(int x, int y) {
        removeAppIcons();
        chatHeadImage.setImageResource(R.drawable.boom_icon);
        overlayImage.setAlpha(0f);
        boolean isSelectionOk;
        WindowManager.LayoutParams params;
        int r = (int) PrefKeys.dpToPx(38, getApplicationContext());
        int w = (int) PrefKeys.dpToPx(40, getApplicationContext());

        isSelectionOk = loadSelectedApps();

        if (isSelectionOk) {
            idle = false;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = x;
            params.y = y;

            icon0X = x - (int) PrefKeys.dpToPx(35, getApplicationContext());
            icon0Y = y - (int) PrefKeys.dpToPx(82, getApplicationContext());
            appIcon0 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            ImageView iconImage = appIcon0.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(0).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(0).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, w);
            RelativeLayout.LayoutParams rlpInner = new RelativeLayout.LayoutParams(r, r);
            appIcon0.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            windowManager.addView(appIcon0, params);

            params.x = x;
            params.y = y;

            icon1X = x - (int) PrefKeys.dpToPx(85, getApplicationContext());
            icon1Y = y - (int) PrefKeys.dpToPx(50, getApplicationContext());
            appIcon1 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon1.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(1).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(1).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon1.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            windowManager.addView(appIcon1, params);

            appIcon2 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon2.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(2).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(2).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon2.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            params.x = x;
            params.y = y;

            icon2X = x - (int) PrefKeys.dpToPx(110, getApplicationContext());
            // The middle icon stays level with the head, as in fanOutCenter.
            icon2Y = y;
            windowManager.addView(appIcon2, params);

            params.x = x;
            params.y = y;

            icon3X = x - (int) PrefKeys.dpToPx(85, getApplicationContext());
            icon3Y = y + (int) PrefKeys.dpToPx(50, getApplicationContext());
            appIcon3 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon3.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(3).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(3).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon3.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();

            windowManager.addView(appIcon3, params);

            params.x = x;
            params.y = y;

            icon4X = x - (int) PrefKeys.dpToPx(35, getApplicationContext());
            icon4Y = y + (int) PrefKeys.dpToPx(82, getApplicationContext());
            appIcon4 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon4.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(4).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(4).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            iconImage.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();

            windowManager.addView(appIcon4, params);

            animateViewPosition(appIcon0, x, icon0X, y, icon0Y);
            animateViewPosition(appIcon1, x, icon1X, y, icon1Y);
            animateViewPosition(appIcon2, x, icon2X, y, icon2Y);
            animateViewPosition(appIcon3, x, icon3X, y, icon3Y);
            animateViewPosition(appIcon4, x, icon4X, y, icon4Y);

            iconsShown = true;
            new CountDownTimer(150, 100) {
                public void onTick(long t) {
                }

                public void onFinish() {
                    idle = true;
                    overlayImage.setVisibility(View.VISIBLE);
                    overlayImage.animate().alpha(1f).setDuration(300);
                }
            }.start();

            return true;
        } else return false;
    }

    /**
     * Top-of-screen layout for a head docked left: icons curve down and to the right, at (+155,
     * +25), (+140, +75), (+116, +118), (+85, +155) and (+40, +180) dp.
     */
    private boolean fanOutTopLeft(int x, int y) {
        removeAppIcons(); //first remove old list
        chatHeadImage.setImageResource(R.drawable.boom_icon);
        overlayImage.setAlpha(0f);
        boolean isSelectionOk;
        WindowManager.LayoutParams params;
        int r = (int) PrefKeys.dpToPx(38, getApplicationContext());
        int w = (int) PrefKeys.dpToPx(40, getApplicationContext());

        isSelectionOk = loadSelectedApps();

        if (isSelectionOk) {
            idle = false;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = x;
            params.y = y;

            icon0X = x + (int) PrefKeys.dpToPx(155, getApplicationContext());
            icon0Y = y + (int) PrefKeys.dpToPx(25, getApplicationContext());
            appIcon0 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            ImageView iconImage = appIcon0.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(0).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(0).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, w);
            RelativeLayout.LayoutParams rlpInner = new RelativeLayout.LayoutParams(r, r);
            appIcon0.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            windowManager.addView(appIcon0, params);

            params.x = x;
            params.y = y;

            icon1X = x + (int) PrefKeys.dpToPx(140, getApplicationContext());
            icon1Y = y + (int) PrefKeys.dpToPx(75, getApplicationContext());
            appIcon1 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon1.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(1).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(1).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon1.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            windowManager.addView(appIcon1, params);

            appIcon2 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon2.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(2).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(2).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon2.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            params.x = x;
            params.y = y;

            icon2X = x + (int) PrefKeys.dpToPx(116, getApplicationContext());
            icon2Y = y + (int) PrefKeys.dpToPx(118, getApplicationContext());
            windowManager.addView(appIcon2, params);

            params.x = x;
            params.y = y;

            icon3X = x + (int) PrefKeys.dpToPx(85, getApplicationContext());
            icon3Y = y + (int) PrefKeys.dpToPx(155, getApplicationContext());
            appIcon3 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon3.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(3).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(3).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon3.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();

            windowManager.addView(appIcon3, params);

            params.x = x;
            params.y = y;

            icon4X = x + (int) PrefKeys.dpToPx(40, getApplicationContext());
            icon4Y = y + (int) PrefKeys.dpToPx(180, getApplicationContext());
            appIcon4 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon4.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(4).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(4).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon4.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();

            windowManager.addView(appIcon4, params);

            animateViewPosition(appIcon0, x, icon0X, y, icon0Y);
            animateViewPosition(appIcon1, x, icon1X, y, icon1Y);
            animateViewPosition(appIcon2, x, icon2X, y, icon2Y);
            animateViewPosition(appIcon3, x, icon3X, y, icon3Y);
            animateViewPosition(appIcon4, x, icon4X, y, icon4Y);

            iconsShown = true;
            new CountDownTimer(150, 100) {
                public void onTick(long t) {
                }

                public void onFinish() {
                    idle = true;
                    overlayImage.setVisibility(View.VISIBLE);
                    overlayImage.animate().alpha(1f).setDuration(300);
                }
            }.start();

            return true;
        } else return false;
    }

    /**
     * Top-of-screen layout for a head docked right: fanOutTopLeft mirrored leftward, with the
     * first X offset at 150 dp rather than 155.
     */
    private boolean fanOutTopRight(int x, int y) {
        removeAppIcons();
        chatHeadImage.setImageResource(R.drawable.boom_icon);
        overlayImage.setAlpha(0f);
        boolean isSelectionOk;
        WindowManager.LayoutParams params;
        int r = (int) PrefKeys.dpToPx(38, getApplicationContext());
        int w = (int) PrefKeys.dpToPx(40, getApplicationContext());

        isSelectionOk = loadSelectedApps();

        if (isSelectionOk) {
            idle = false;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = x;
            params.y = y;

            icon0X = x - (int) PrefKeys.dpToPx(150, getApplicationContext());
            icon0Y = y + (int) PrefKeys.dpToPx(25, getApplicationContext());
            appIcon0 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            ImageView iconImage = appIcon0.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(0).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(0).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, w);
            RelativeLayout.LayoutParams rlpInner = new RelativeLayout.LayoutParams(r, r);
            appIcon0.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            windowManager.addView(appIcon0, params);

            // params.y isn't reset here; nothing above changed it, so it still holds y.
            params.x = x;

            icon1X = x - (int) PrefKeys.dpToPx(140, getApplicationContext());
            icon1Y = y + (int) PrefKeys.dpToPx(75, getApplicationContext());
            appIcon1 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon1.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(1).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(1).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon1.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            windowManager.addView(appIcon1, params);

            appIcon2 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon2.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(2).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(2).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon2.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();
            params.x = x;

            icon2X = x - (int) PrefKeys.dpToPx(116, getApplicationContext());
            icon2Y = y + (int) PrefKeys.dpToPx(118, getApplicationContext());
            windowManager.addView(appIcon2, params);

            params.x = x;
            params.y = y;

            icon3X = x - (int) PrefKeys.dpToPx(85, getApplicationContext());
            icon3Y = y + (int) PrefKeys.dpToPx(155, getApplicationContext());
            appIcon3 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon3.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(3).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(3).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon3.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();

            windowManager.addView(appIcon3, params);

            params.x = x;
            params.y = y;

            icon4X = x - (int) PrefKeys.dpToPx(40, getApplicationContext());
            icon4Y = y + (int) PrefKeys.dpToPx(180, getApplicationContext());
            appIcon4 = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.custom_icon_view, null);
            iconImage = appIcon4.findViewById(R.id.appIconImageView);
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApps.get(4).getPackageName());
                icon.setBounds(0, 0, r, r);
                iconImage.setImageDrawable(icon);
                iconImage.setTag(selectedApps.get(4).getPackageName());
            } catch (Exception e) {
            }
            iconImage.setOnClickListener(this);
            appIcon4.setLayoutParams(rlp);
            iconImage.setLayoutParams(rlpInner);
            iconImage.invalidate();

            windowManager.addView(appIcon4, params);

            animateViewPosition(appIcon0, x, icon0X, y, icon0Y);
            animateViewPosition(appIcon1, x, icon1X, y, icon1Y);
            animateViewPosition(appIcon2, x, icon2X, y, icon2Y);
            animateViewPosition(appIcon3, x, icon3X, y, icon3Y);
            animateViewPosition(appIcon4, x, icon4X, y, icon4Y);

            iconsShown = true;
            new CountDownTimer(150, 100) {
                public void onTick(long t) {
                }

                public void onFinish() {
                    idle = true;
                    overlayImage.setVisibility(View.VISIBLE);
                    overlayImage.animate().alpha(1f).setDuration(300);
                }
            }.start();

            return true;
        } else return false;
    }

    /**
     * Package-level so the touch listener can cancel it while dragging; each resetHideTimer call
     * replaces it with a new timer.
     */
    CountDownTimer hideTimer;

    /**
     * Cancels any pending timer and starts a 4-second one, so only the latest call's timer fires.
     * Called after setup, after each snap with no icons out, after icon and overlay taps, and on
     * each broadcast.
     */
    private void resetHideTimer() {
        if (hideTimer != null) hideTimer.cancel();
        hideTimer = new CountDownTimer(4000, 1000) {
            public void onTick(long t) {
            }

            public void onFinish() {
                // Shrinks the head from the 45 dp used while active to the idle size set in
                // Settings and pushes half of it off the docked edge. handleTap restores 45 dp.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(idleSize, idleSize);
                chatHeadImage.setLayoutParams(params);
                chatHeadImage.invalidate();

                // Half the idle size past the left edge: with 120 px, x = -60.
                if (dockSide.equals("left")) {
                    WindowManager.LayoutParams headParams = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
                    headParams.x = -(idleSize / 2);
                    windowManager.updateViewLayout(chatHeadLayout, headParams);
                } else {
                    WindowManager.LayoutParams headParams = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
                    // Equivalent to screenSize.x - idleSize/2. With 120 px on a 1080 px screen, x =
                    // 1020. Here the new size is used rather than the laid-out width, which has
                    // not updated yet.
                    headParams.x = screenSize.x + (idleSize / 2) - idleSize;
                    windowManager.updateViewLayout(chatHeadLayout, headParams);
                }
                // Opacity comes from preferences, 0.5 by default; handleTap sets it back to 1.
                chatHeadImage.setAlpha(PrefsHelper.getPrefs(getApplicationContext()).getFloat(PrefKeys.transparencyValue, 0.5f));
            }
        }.start();
    }

    /**
     * Runs two independent 100 ms animators, one per axis, each writing a single coordinate
     * through updateViewParams. Exceptions are dropped, so an icon window removed mid-animation
     * ends the updates quietly.
     */
    public void animateViewPosition(View view, int startX, int endX, int startY, int endY) {
        ValueAnimator animX = ValueAnimator.ofInt(startX, endX);
        animX.addUpdateListener(animation -> {
            int x = (Integer) animation.getAnimatedValue();
            try {
                updateViewParams(view, x, null, null, null);
            } catch (Exception e) {
            }
        });
        animX.setDuration(100);
        animX.start();

        ValueAnimator animY = ValueAnimator.ofInt(startY, endY);
        animY.addUpdateListener(animation -> {
            int y = (Integer) animation.getAnimatedValue();
            try {
                updateViewParams(view, null, y, null, null);
            } catch (Exception e) {
            }
        });
        animY.setDuration(100);
        animY.start();
    }

    /**
     * Same steps as animateViewPosition; collapseIcons uses it to bring icons back to the head.
     */
    public void animateViewMove(View view, int startX, int endX, int startY, int endY) {
        ValueAnimator animX = ValueAnimator.ofInt(startX, endX);
        animX.addUpdateListener(animation -> {
            int x = (Integer) animation.getAnimatedValue();
            try {
                updateViewParams(view, x, null, null, null);
            } catch (Exception e) {
            }
        });
        animX.setDuration(100);
        animX.start();

        ValueAnimator animY = ValueAnimator.ofInt(startY, endY);
        animY.addUpdateListener(animation -> {
            int y = (Integer) animation.getAnimatedValue();
            try {
                updateViewParams(view, null, y, null, null);
            } catch (Exception e) {
            }
        });
        animY.setDuration(100);
        animY.start();
    }

    /**
     * Fades the overlay out over 300 ms and sets it gone once the fade ends, using a Handler on
     * the calling thread.
     */
    private void fadeOutOverlay() {
        int fadeMillis = 300;
        overlayImage.animate().alpha(0f).setDuration(fadeMillis);
        new Handler().postDelayed(new Runnable(){
            public void run(){
                overlayImage.setVisibility(View.GONE);
            }
        }, fadeMillis);
    }

    /**
     * From API 21 the small icon uses the white variant; earlier versions use the regular one.
     */
    private int notificationIconRes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.notification_icon_white;
        }

        return R.drawable.notification_icon;
    }

    /**
     * Handles clicks on the fanned-out icons: the view's tag holds the package name set when the
     * icon loaded, and a missing tag gives a toast instead of a launch. Either way the icons
     * collapse, the overlay hides and the hide timer restarts.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            Toast.makeText(getApplicationContext(), "App is uninstalled. Update selection.", Toast.LENGTH_SHORT).show();
        } else {
            launchApp(tag.toString());
        }

        collapseIcons();
        iconsShown = false;
        chatHeadImage.setImageResource(R.drawable.boom_icon);
        fadeOutOverlay();
        resetHideTimer();

        chatHeadImage.setImageResource(R.drawable.boom_icon);
    }

    /**
     * Re-reads the screen size, then keeps the head on screen for the new orientation. In
     * landscape Y is clamped as on drag release, and a head with a nonzero on-screen X is snapped;
     * passing screenSize.x always picks the right edge. In portrait a head past the new width goes
     * right. Example: landscape 2400 x 1080, head 120, margin 66, y = 1500 gives 1686 > 1080, so y
     * becomes 894.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        windowManager.getDefaultDisplay().getSize(screenSize);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                int height = params.y + chatHeadLayout.getHeight() + getBottomMarginPx();
                if (height > screenSize.y) {
                    params.y = screenSize.y - (chatHeadLayout.getHeight() + getBottomMarginPx());
                    windowManager.updateViewLayout(chatHeadLayout, params);
                }
                if (params.x != 0 && params.x < screenSize.x) {
                    snapToEdge(screenSize.x);
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (params.x > screenSize.x) {
                    snapToEdge(screenSize.x);
                }
                break;
            case Configuration.ORIENTATION_SQUARE:
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                break;
        }
    }

    /**
     * Null arguments leave their fields unchanged, and width or height is applied only when
     * positive; a null view is ignored. The params are then pushed with updateViewLayout, which
     * throws for a view that isn't attached.
     */
    public void updateViewParams(View view, Integer x, Integer y, Integer width, Integer height) {
        if (view != null) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (x != null) {
                params.x = x.intValue();
            }
            if (y != null) {
                params.y = y.intValue();
            }
            if (width != null && width.intValue() > 0) {
                params.width = width.intValue();
            }
            if (height != null && height.intValue() > 0) {
                params.height = height.intValue();
            }
            windowManager.updateViewLayout(view, params);
        }
    }

    /**
     * Binding isn't supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tears down in this order: clears the running flag, removes the three fixed windows, cancels
     * the hide timer, removes any icons, leaves the foreground, releases a still-held wake lock
     * and unregisters the receiver.
     */
    @Override
    public void onDestroy() {
        running = false;
        if (chatHeadLayout != null) windowManager.removeView(chatHeadLayout);
        if (removeZoneLayout != null) windowManager.removeView(removeZoneLayout);
        if (overlayImage != null) windowManager.removeView(overlayImage);
        if (hideTimer != null) hideTimer.cancel();
        removeAppIcons();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { stopForeground(true); } catch (Exception ignored) {}
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        unregisterReceiver(resetTimerReceiver);
        super.onDestroy();
    }
}
