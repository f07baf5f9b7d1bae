package com.zenlatix.hor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One cached URL: the file it is downloaded to, its download status and progress, and whether the
 * file has been downloaded.
 */
public class CacheItem {
    public enum DownloadState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public DownloadState status = DownloadState.READY;
    public int progress;
    public boolean downloaded;

    /**
     * A new item: no file, READY, nothing downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Downloaded and with a file path.
     */
    boolean isStored() {
        return downloaded && filePath.length() > 0;
    }

    void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(filePath);
        out.writeUTF(status.name());
        out.writeInt(progress);
        out.writeBoolean(downloaded);
    }

    /**
     * Reads an item in the order writeTo wrote it.
     */
    static CacheItem readFrom(DataInputStream in) throws IOException {
        CacheItem item = new CacheItem();
        item.filePath = in.readUTF();
        item.status = DownloadState.valueOf(in.readUTF());
        item.progress = in.readInt();
        item.downloaded = in.readBoolean();
        return item;
    }
}
