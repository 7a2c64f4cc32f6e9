/*
 * Shows an interstitial ad around a caller's action and uses the subclass's getState value to
 * decide whether that action runs at once or waits for onPaused or onResume. showInterstitial
 * stores the action and then either runs it immediately or leaves it pending after displayAd.
 * runPendingAction runs the action at most once and clears it. Static members register a single
 * broadcast receiver for playback state changes, which fills currentItem from a Paused broadcast
 * while awaitingItem is set.
 */
package com.mivorio.dev627090.app638747;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Common methods and fields for showing interstitial ads based on playback state
 */
public abstract class InterstitialHelperBase {

    /**
     * A second showInterstitial call before this runs replaces it, so the earlier action never
     * runs.
     */
    private Runnable pendingAction;
    protected abstract boolean canDisplay(Activity activity);

    protected abstract int getState();

    /**
     * Returns displayAd's result. In the created state no display is attempted and false is
     * returned.
     */
    public final boolean showInterstitial(Activity activity, Runnable action) {
        pendingAction = action;
        // In the created state the action runs and AdManager is told the ad is finished, and no
        // ad is shown.
        if (getState() == AppTheme.IN_ACTIVITY_CREATED) {
            runPendingAction();
            AdManager.onInterstitialFinished();
            return false;
        }
        boolean displayed = displayAd(activity);
        // When no ad appeared there is no later pause or resume to wait for, so the action runs
        // now. The displayed state also runs it now.
        if (!displayed || getState() == AppTheme.IN_ACTIVITY_DISPLAYED) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return displayed;
    }

    protected void onActivityAttached(Activity activity)
    {

    }
    boolean enabled = true;
    protected abstract boolean isLoaded();

    protected abstract boolean displayAd(Activity activity);


    /**
     * Only the media-paused and playback-displayed states release the action here, but AdManager
     * is notified in every state.
     */
    protected final void onPaused() {
        if (getState() == AppTheme.IN_MEDIA_PAUSED
                || getState() == AppTheme.IN_PLAYBACK_DISPLAYED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void onResume() {
        // Unlike onPaused, only the playback-displayed state runs the action on resume.
        if (getState() == AppTheme.IN_PLAYBACK_DISPLAYED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    static Context appContext;
    /**
     * The null check stops a second call from registering a second receiver. On Android 13 and
     * later the receiver is registered as not exported.
     */
    static void registerReceiver(Context ctx) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(audioReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ctx.registerReceiver(audioReceiver, filter);
            }
        }
    }
    static void unregisterReceiver(Context ctx) {
        if (audioReceiver != null) {
            try {
                ctx.unregisterReceiver(audioReceiver);
            }
            catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so the next registerReceiver call registers
            // afresh.
            audioReceiver = null;
        }
    }

    private static AudioServiceReceiver audioReceiver;

    static boolean playing;
    static boolean awaitingItem;

    static AudioItem currentItem;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // Broadcasts with no state extra, or with a name that is not a PlaybackState constant,
            // are ignored.
            if (intent != null && "com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
                if (stateName == null) {
                    return;
                }
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                }
                catch (IllegalArgumentException e) {
                    return;
                }
                switch (state) {
                    case Paused:
                        if (awaitingItem) {
                            try {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev627090.app638747.extra.CURRENT_ITEM");
                            }
                            catch (RuntimeException e) {
                                // Returning here leaves awaitingItem set, so the next Paused
                                // broadcast tries again.
                                return;
                            }
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }

}
