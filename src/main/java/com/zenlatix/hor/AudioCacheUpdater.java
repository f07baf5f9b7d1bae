package com.zenlatix.hor;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Action SET_DOWNLOADED records a finished download in a cache file other than the current one:
 * KEY is marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else
 * the one in the file) and that file is saved. Broadcasts AudioCacheUpdater.broadcast.SAVED with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the foreground is entered at once.
        startForeground(R.id.audio_cache_update_notification,
                AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.zenlatix.hor.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.zenlatix.hor.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenlatix.hor.extra.KEY");
        String path = intent.getStringExtra("com.zenlatix.hor.extra.PATH");
        Intent broadcast = new Intent("com.zenlatix.hor.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                AudioCacheLoader.load(this, fileName, map);
            }
            map.setDownloaded(key, true);
            map.setFilePath(key, path);
            map.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.zenlatix.hor.extra.AUTOPLAY_INTENT");
            broadcast.putExtra("com.zenlatix.hor.extra.PATH", path);
            broadcast.putExtra("com.zenlatix.hor.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.zenlatix.hor.extra.AUTOPLAY", false));
            broadcast.putExtra("com.zenlatix.hor.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            broadcast.setAction("com.zenlatix.hor.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlatix.hor.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
