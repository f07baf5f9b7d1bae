package com.zenlatix.hor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into the map registered under that name, registering a new map
 * when there is none, and broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR
 * with FILENAME and the request's MERGE_AND_DELETE. The registered map is filled in place, since
 * AudioCacheService may already use it as its current map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheLoader");
    }

    /**
     * Adds the items of the named file in the app's private files directory to the map. A missing
     * file throws FileNotFoundException.
     */
    static void load(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            map.readFrom(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zenlatix.hor.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        }
        Intent broadcast = new Intent("com.zenlatix.hor.AudioCacheLoader.broadcast.LOADED");
        try {
            load(this, fileName, map);
            AudioCacheService.putCacheMap(fileName, map);
        } catch (FileNotFoundException e) {
            broadcast.setAction("com.zenlatix.hor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            broadcast.setAction("com.zenlatix.hor.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlatix.hor.extra.FILENAME", fileName);
        broadcast.putExtra("com.zenlatix.hor.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zenlatix.hor.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
