/*
 * A sound service built on AudioService that plays through the ring stream and supplies its own
 * action strings for the base class to use. onStartCommand maps each incoming intent action to a
 * base-class handler. A play request that arrives while sound is already playing first seeks back
 * to zero. Focus is requested as short-term focus that lets other audio duck. When the player is
 * prepared, the service marks playback as playing and shows a notification.
 */
package com.mivorio.dev627090.app638747;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * The getters below return these constants, so the base class and any intents sent to this
     * service use the same action names.
     */
    public static final String  ACTION_PLAY   = "com.mivorio.dev627090.app638747.soundboard.action.PLAY";
    public static final String  ACTION_PAUSE  = "com.mivorio.dev627090.app638747.soundboard.action.PAUSE";
    public static final String  ACTION_STOP   = "com.mivorio.dev627090.app638747.soundboard.action.STOP";
    public static final String  ACTION_SKIP   = "com.mivorio.dev627090.app638747.soundboard.action.SKIP";
    public static final String  ACTION_REWIND = "com.mivorio.dev627090.app638747.soundboard.action.REWIND";

    @Override public final String getPlayAction  () { return ACTION_PLAY;   }
    @Override public final String getPauseAction () { return ACTION_PAUSE;  }
    @Override public final String getStopAction  () { return ACTION_STOP;   }
    @Override public final String getSkipAction  () { return ACTION_SKIP;   }
    @Override public final String getRewindAction() { return ACTION_REWIND; }

    /**
     * These hooks are empty, so errors, completion, stops and source changes trigger nothing extra
     * in this subclass.
     */
    @Override protected final void onPlaybackError   () { }
    @Override protected final void onPlaybackComplete() { }
    @Override protected final void onPlaybackStopped () { }

    @Override protected final void onSourceChanged(String playerUID) { }
    @Override protected final void onSourceReleased(               ) { }

    @Override protected final void             onMediaEvent(String key, long value) { }

    @Override final int getPlayerKind() { return 1; }
    /**
     * Sound plays on the ring stream, so the ring volume setting controls it.
     */
    @Override final int getStreamType() { return AudioManager.STREAM_RING; }

    //---------------------------------------------------------------------------------------------

    @Override public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    //---------------------------------------------------------------------------------------------

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent does nothing, and unknown actions fall through every branch without
        // effect.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action))
            {
                handlePlayAction(intent);
            }
            else if (ACTION_PAUSE.equals(action))
            {
                pause(true);
            }
            else if (ACTION_SKIP.equals(action))
            {
                skip();
            }
            else if (ACTION_STOP.equals(action))
            {
                stop();
            }
            else if (ACTION_REWIND.equals(action))
            {
                rewind();
            }
            else if ("com.mivorio.dev627090.app638747.soundboard.action.URL".equals(action))
            {
                handleUrlAction(intent);
            }
            else if ("com.mivorio.dev627090.app638747.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev627090.app638747.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                handlePlayIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // another start request arrives.
        return START_NOT_STICKY;
    }

    //---------------------------------------------------------------------------------------------

    @Override final void resetPlaybackPhase()
    {
        // Focus is requested only when the phase is not already Acquired and a source exists. If
        // the request fails, the phase stays as it was, so the next call tries again.
        if ((playbackPhase != AudioService.PlaybackPhase.Acquired) && (mediaSource != null))
        {
            if (mediaSource.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
            {
                playbackPhase = AudioService.PlaybackPhase.Acquired;
            }
        }
    }

    @Override final void handlePlayAction(final Intent intent)
    {
        // When playing, the player seeks back to 0 before the base handler runs, so a repeated
        // play restarts the sound. A player without SEEK_TO skips the seek and goes straight to
        // the base handler.
        if ((playbackState == PlaybackState.Playing) && (player != null))
        {
            //----- ALREADY PLAYING: RESTART FROM THE BEGINNING -----

            if (player.supports(AudioPlayer.Feature.SEEK_TO))
            {
                player.seek(0);
            }
        }

        super.handlePlayAction(intent);
    }

    //---------------------------------------------------------------------------------------------

    @Override public void onPrepared(MediaPlayer mp)
    {
        setPlaybackState(PlaybackState.Playing);
        // The notification text is the source name followed by the playing label in parentheses.
        updateNotification(getSourceName() + " (" + getString(R.string.audio_notification_playing) + ')');
        showNotification();
    }

    //---------------------------------------------------------------------------------------------
}
