/*
 * IntentService job that loads a saved cache map and reports back by a broadcast. The file is
 * opened through AtomicFile, and any IOException other than a missing file, including a wrong
 * version or a bad state name from AudioCacheMap.read, ends in ERROR with no map attached.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map and answers LOADED with FILENAME and
 * the map (AUDIO_CACHE), or ERROR with FILENAME. A file that does not exist yet loads as an empty
 * map, so the first save can create it.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FILENAME");

        // AtomicFile.openRead falls back to the backup left by an interrupted write, so a
        // half-written save is not read.
        AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
        AudioCacheMap map;
        try
        {
            DataInputStream in = new DataInputStream(file.openRead());
            try
            {
                map = AudioCacheMap.read(in);
            }
            finally
            {
                // Closed in finally so the stream is released even when read throws.
                in.close();
            }
        }
        catch (FileNotFoundException e)
        {
            map = new AudioCacheMap();
        }
        catch (IOException e)
        {
            map = null;
        }

        Intent resultIntent = new Intent("com.mivorio.dev627090.app638747.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps delivery to this app's own receivers.
        resultIntent.setPackage(getPackageName());
        resultIntent.putExtra("com.mivorio.dev627090.app638747.extra.FILENAME", fileName);
        if (map != null) resultIntent.putExtra("com.mivorio.dev627090.app638747.extra.AUDIO_CACHE", map);
        sendBroadcast(resultIntent);
    }
}
