/*
 * Relays a MetadataTask result for one AudioItem to an Audio166125, holding the activity in this$0
 * and the item in val$a.
 */
package com.mivorio.dev627090.app638747;

/**
 * Metadata listener for one AudioItem. Success shows its track info; for errors -1 and -3 the
 * returned text is kept in lastBadHtml, and other codes are ignored.
 */
final class Audio166125StreamInfoListener implements MetadataTask.LoadListener {
    final Audio166125 this$0;
    final AudioItem val$a;

    Audio166125StreamInfoListener(final Audio166125 audio166125, final AudioItem val$a) {
        this.this$0=audio166125;
        this.val$a=val$a;
    }

    @Override
    public final void onLoaded(final StreamInfo streamInfo) {
        // The StreamInfo is passed on exactly as received.
        this.this$0.showTrackInfo(this.val$a, streamInfo);
    }

    @Override
    public final void onError(final String html, final int code) {
        switch (code) {
            case -1:
            case -3: {
                // Each qualifying error overwrites lastBadHtml, so only the most recent failing
                // text is kept.
                final Audio166125 this$0 = this.this$0;
                this$0.lastBadHtml=html;
                break;
            }
        }
    }
}
