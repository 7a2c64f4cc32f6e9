/*
 * Bridges a CacheCheckTask load for one AudioItem back to Audio166135. A TrackResult goes with the
 * item to the static showTrackInfoDialog, while errors are filtered by status before anything is
 * written to the shared lastBadHtml field.
 */
package com.mivorio.dev627090.app638747;

/**
 * Callback that shows the track-info dialog on success and keeps the cached HTML for some error
 * codes.
 */
final class Audio166135StreamInfoListener implements CacheCheckTask.LoadCallback {
    final Audio166135 this$0;
    final AudioItem val$item;

    Audio166135StreamInfoListener(Audio166135 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(TrackResult trackResult) {
        // The owning instance is passed explicitly because showTrackInfoDialog is static.
        Audio166135.showTrackInfoDialog(this.this$0, this.val$item, trackResult);
    }

    @Override
    public final void onError(String cachedHtml, int status) {
        switch (status) {
            // Only statuses -3 and -1 keep cachedHtml in lastBadHtml; all other codes are ignored.
            case -3:
            case -1:
                // A later -3 or -1 overwrites the value stored earlier, and cachedHtml is stored
                // exactly as given.
                this.this$0.lastBadHtml = cachedHtml;
                return;
            default:
                return;
        }
    }
}
