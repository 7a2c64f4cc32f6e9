/*
 * IntentService that persists an AudioCacheMap received in the intent and confirms with a
 * broadcast. It writes through AtomicFile: startWrite, the map's own write, flush, then
 * finishWrite; any IOException discards the new file with failWrite and reports ERROR.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given (AUDIO_CACHE) to the app's private file FILENAME, and answers
 * SAVED or ERROR with the same FILENAME. Jobs run one after another off the main thread.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FILENAME");
        // Rebuilt from the parcel by AudioCacheMap.CREATOR, so this map has no listener.
        AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev627090.app638747.extra.AUDIO_CACHE");

        // The old file is only replaced once the new one is complete.
        AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
        FileOutputStream stream = null;
        String result = "SAVED";
        try
        {
            stream = file.startWrite();
            DataOutputStream out = new DataOutputStream(stream);
            map.write(out);
            out.flush();
            file.finishWrite(stream);
        }
        catch (IOException e)
        {
            // Only a started write needs failWrite; when startWrite itself throws there is nothing
            // to discard.
            if (stream != null) file.failWrite(stream);
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.mivorio.dev627090.app638747.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.setPackage(getPackageName());
        resultIntent.putExtra("com.mivorio.dev627090.app638747.extra.FILENAME", fileName);
        sendBroadcast(resultIntent);
    }
}
