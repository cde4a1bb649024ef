/*
 * Turns raw touch events on the floating head's window into drags, taps and a long-press removal
 * gesture, reading and writing the position fields, views and flags of the HelperSQL instance it
 * is built with. ACTION_DOWN records where the finger and window started and schedules a 600 ms
 * ShowRemoveZoneTask. Once that task has run, moves near the bottom centre pull the head into an
 * enlarged remove zone. ACTION_UP stops the service when the head is released in the zone;
 * otherwise it checks for a tap, clamps Y, saves the position and lets the service snap X to an
 * edge. ACTION_CANCEL takes the same release path with both tap and removal ruled out.
 */
package com.ixledex.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.ads.PrefKeys;
import app.ads.PrefsHelper;

/**
 * Touch handling for the main bubble: drag, long-press to reveal remove zone,
 * and tap detection to expand/collapse icons.
 */
class ChatHeadTouchListener implements View.OnTouchListener {
    /**
     * Wall-clock time of the last ACTION_DOWN; set to 0 after a tap or a cancel, which makes the
     * 300 ms tap test fail because the current time minus 0 is far larger.
     */
    long touchDownTime = 0;
    long lastTapTime = 0;
    /**
     * Scheduled 600 ms after ACTION_DOWN and removed on release, so the remove zone shows only for
     * presses held that long.
     */
    Runnable longPressRunnable;
    Handler longPressHandler;
    /**
     * Only while true does ACTION_MOVE test the finger against the remove-zone box; cleared on
     * every release.
     */
    boolean longPressActive = false;
    /**
     * Set only by a move that lands inside the zone box, and read on release to choose between
     * stopping the service and docking the head.
     */
    boolean inRemoveZone = false;
    /**
     * Normal remove-icon size taken at touch-down; the hit box, the 1.5x enlargement and the size
     * restored on release all derive from it.
     */
    int removeIconWidth = 0;
    int removeIconHeight = 0;
    final HelperSQL helper;

    ChatHeadTouchListener(HelperSQL helper) {
        this.helper = helper;
        longPressHandler = new Handler();
        longPressRunnable = new ShowRemoveZoneTask(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) helper.chatHeadLayout.getLayoutParams();
        int touchedX;
        int touchedY;

        touchedX = (int) motionEvent.getRawX();
        touchedY = (int) motionEvent.getRawY();

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                // If the finger lifts before 600 ms, the release path removes this callback and
                // the zone never appears.
                longPressHandler.postDelayed(longPressRunnable, 600);
                // The remove-zone icon's current size is kept as the baseline it returns to after
                // being enlarged.
                removeIconWidth = helper.removeZoneImage.getLayoutParams().width;
                removeIconHeight = helper.removeZoneImage.getLayoutParams().height;
                // Stored on the service so each move computes an absolute offset from the start,
                // rather than adding up per-event deltas that would drift.
                helper.touchDownRawX = touchedX;
                helper.touchDownRawY = touchedY;
                helper.chatHeadStartX = params.x;
                helper.chatHeadStartY = params.y;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends as a drag: not dropped on the remove zone, and no tap.
                inRemoveZone = false;
                touchDownTime = 0;
                // fall through
            case MotionEvent.ACTION_UP:
                // Shared release steps: leave long-press mode, hide the zone, put the icon's size
                // back and drop a long-press task that hasn't run yet.
                longPressActive = false;
                helper.removeZoneLayout.setVisibility(View.GONE);
                helper.removeZoneImage.getLayoutParams().height = removeIconHeight;
                helper.removeZoneImage.getLayoutParams().width = removeIconWidth;
                longPressHandler.removeCallbacks(longPressRunnable);
                // Released in the zone: the flags are cleared before stopping, and any exception
                // from stopping the service or leaving the foreground is swallowed.
                if (inRemoveZone) {
                    helper.expanded = false;
                    helper.serviceStopRequested = true;
                    HelperSQL.running = false;
                    try {
                        helper.stopService(new Intent(helper, HelperSQL.class));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) helper.stopForeground(true);
                    } catch (Exception ignored) {}
                    inRemoveZone = false;
                    return true;
                } else {
                    // Tap example: 12 px of drift with 150 ms between down and up is a tap; 25 px
                    // of drift or 400 ms is not. The placement code after the tap check runs
                    // either way, so a tap also re-places and snaps the head.
                    int deltaX = touchedX - helper.touchDownRawX;
                    int deltaY = touchedY - helper.touchDownRawY;

                    // Small tolerance for tap detection
                    if (Math.abs(deltaX) < 20 && Math.abs(deltaY) < 20) {
                        lastTapTime = System.currentTimeMillis();
                        if ((lastTapTime - touchDownTime) < 300) {
                            touchDownTime = 0;
                            lastTapTime = 0;

                            helper.animateMoves = false; // dock without animation after a tap

                            helper.handleTap(params.x, params.y);
                        }
                    }

                    // Place the chat head: X snapped by helper; Y clamped to the screen
                    int y = helper.chatHeadStartY + deltaY;
                    // Clamp example: screen height 1920, head height 120 and a 66 px margin; y =
                    // 1800 gives 1800 + 120 + 66 = 1986 > 1920, so y becomes 1734, while any
                    // negative y becomes 0.
                    int bottomMargin = helper.getBottomMarginPx();
                    if (y < 0) {
                        y = 0;
                    } else {
                        int actualHeight = y + helper.chatHeadLayout.getHeight() + bottomMargin;
                        if (actualHeight > helper.screenSize.y)
                            y = helper.screenSize.y - (helper.chatHeadLayout.getHeight() + bottomMargin);
                    }
                    params.y = y;
                    inRemoveZone = false;

                    // The stored X is the finger's raw X rather than the window X; setupViews
                    // reads both keys back on the next start.
                    PrefsHelper.getPrefs(helper).edit().putInt(PrefKeys.xAxis, touchedX).putInt(PrefKeys.yAxis, y).apply();
                    // snapToEdge picks the side from the finger X against half the screen width,
                    // docks there and persists that side.
                    helper.snapToEdge(touchedX);

                    helper.animateMoves = true;
                    return true;
                }

            case MotionEvent.ACTION_MOVE:
                // Cancel any pending hide timer
                if (helper.hideTimer != null) helper.hideTimer.cancel();

                int newX = helper.chatHeadStartX + (touchedX - helper.touchDownRawX);
                int newY = helper.chatHeadStartY + (touchedY - helper.touchDownRawY);
                if (longPressActive) {
                    // Hit box: three icon widths wide, centred, reaching 1.5 icon heights up from
                    // the bottom. With a 100 px icon on a 1080 x 1920 screen, x must be in
                    // 390..690 and y at least 1770.
                    if (touchedX >= helper.screenSize.x / 2 - (int) (removeIconWidth * 1.5)
                            && touchedX <= helper.screenSize.x / 2 + (int) (removeIconWidth * 1.5)
                            && touchedY >= helper.screenSize.y - (int) (removeIconHeight * 1.5)) {

                        inRemoveZone = true;
                        int x = (int) ((helper.screenSize.x - (removeIconHeight * 1.5)) / 2);
                        int y = (int) (helper.screenSize.y - (removeIconWidth * 1.5 + helper.getBottomMarginPx()));
                        // The enlargement and zone move happen only on the first move inside;
                        // later moves find the height already enlarged and go straight to centring
                        // the head.
                        if (helper.removeZoneImage.getLayoutParams().height == removeIconHeight) {
                            helper.removeZoneImage.getLayoutParams().height = (int) (removeIconHeight * 1.5);
                            helper.removeZoneImage.getLayoutParams().width = (int) (removeIconWidth * 1.5);
                            WindowManager.LayoutParams removeZoneParams = (WindowManager.LayoutParams) helper.removeZoneLayout.getLayoutParams();
                            removeZoneParams.x = x;
                            removeZoneParams.y = y;
                            helper.windowManager.updateViewLayout(helper.removeZoneLayout, removeZoneParams);
                        }
                        // Keep the chat head visually centered within the remove zone
                        int dxIcon = Math.abs(helper.removeZoneLayout.getWidth() - helper.chatHeadLayout.getWidth());
                        int dyIcon = Math.abs(helper.removeZoneLayout.getHeight() - helper.chatHeadLayout.getHeight());
                        params.x = x + dxIcon / 2;
                        params.y = y + dyIcon / 2;
                        helper.windowManager.updateViewLayout(helper.chatHeadLayout, params);
                        // Returning here keeps the follow-the-finger code below from pulling the
                        // head back out of the zone.
                        return true;
                    } else {
                        // Outside the box the icon goes back to normal size and the zone is
                        // re-centred from its laid-out size above the bottom margin.
                        inRemoveZone = false;
                        helper.removeZoneImage.getLayoutParams().height = removeIconHeight;
                        helper.removeZoneImage.getLayoutParams().width = removeIconWidth;
                        WindowManager.LayoutParams removeZoneParams = (WindowManager.LayoutParams) helper.removeZoneLayout.getLayoutParams();
                        int x = (helper.screenSize.x - helper.removeZoneLayout.getWidth()) / 2;
                        int y = helper.screenSize.y - (helper.removeZoneLayout.getHeight() + helper.getBottomMarginPx());
                        removeZoneParams.x = x;
                        removeZoneParams.y = y;
                        helper.windowManager.updateViewLayout(helper.removeZoneLayout, removeZoneParams);
                    }
                }
                // Update the chat head to follow the finger
                params.x = newX;
                // The side is then judged from the window X against half the display width;
                // handleTap and the hide timer read this static field to pick a layout and an
                // edge.
                params.y = newY;
                // Determine dock side by current X position
                if (newX > helper.windowManager.getDefaultDisplay().getWidth() / 2) {
                    HelperSQL.dockSide = "right";
                } else {
                    HelperSQL.dockSide = "left";
                }
                helper.windowManager.updateViewLayout(helper.chatHeadLayout, params);
                return true;
        }
        return true;
    }
}
