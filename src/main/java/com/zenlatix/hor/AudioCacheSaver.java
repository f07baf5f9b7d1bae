package com.zenlatix.hor;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's private files directory, and broadcasts AudioCacheSaver.broadcast.SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to the named file in the app's private files directory.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            map.writeTo(out);
        }
    }

    /**
     * What the saver and the updater show while they are in the foreground, on the channel
     * AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the foreground is entered at once.
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zenlatix.hor.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        Intent broadcast = new Intent("com.zenlatix.hor.AudioCacheSaver.broadcast.ERROR");
        if (map != null) {
            try {
                save(this, fileName, map);
                broadcast.setAction("com.zenlatix.hor.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlatix.hor.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
