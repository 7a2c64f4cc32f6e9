/*
 * Bridges MetadataTask results for one item to Audio166102. A loaded StreamInfo goes to
 * showTrackInfo, and onResult may store the html text as the owner's lastBadHtml.
 */
package com.mivorio.dev627090.app638747;

/**
 * Forwards metadata loading results for one item to the Audio166102 screen.
 */
final class Audio166102StreamInfoListener implements 
	MetadataTask.LoadListener {
    final Audio166102 audio;
    final AudioItem item;
    
    Audio166102StreamInfoListener(Audio166102 parent, AudioItem it) {
        audio = parent;
	    item = it;
    }
	
	@Override
    public final void onLoaded(StreamInfo info) {
        // The item passed along is the one fixed in the constructor, not read back from the owner.
        audio.showTrackInfo(item, info);
    }
	
	@Override
    public final void onResult(String html, int flags) {
       // Only flags -1 and -3 keep the html; every other flag is ignored.
       switch (flags) {                
            case -1:
            case -3:
                audio.lastBadHtml = html;
                break;                
        }
    }
}
