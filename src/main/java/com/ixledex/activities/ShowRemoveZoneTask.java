package com.ixledex.activities;

import android.view.View;

/**
 * Runnable scheduled on long-press to reveal and center the remove zone.
 */
class ShowRemoveZoneTask implements Runnable {
    final ChatHeadTouchListener listener;

    ShowRemoveZoneTask(ChatHeadTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Lets ACTION_MOVE start hit-testing against the remove zone.
        listener.longPressActive = true;
        listener.helper.removeZoneLayout.setVisibility(View.VISIBLE);
        listener.helper.centerRemoveZone();
    }
}
