package cloud.torviria.nasseralghamidi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by episode URI, least recently used first. Past maxSize
 * the least recently used entry is dropped and its downloaded file deleted. Downloads go to one
 * folder on external storage, each under a name made from its URI.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
    private static final int FILE_VERSION = 1;

    public AudioCacheControl.StatusListener statusListener;
    public DeleteCallback deleteCallback;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                if (eldest.getValue().cached) {
                    File file = new File(getFilePath(eldest.getKey()));
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (AudioCacheMap.this.deleteCallback != null) {
                            AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                        }
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** The entries of other are newer: each replaces this map's entry for its URI. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setProgressState(String uri, int progress, CacheItem.CacheStatus status) {
        item(uri).progress = progress;
        setState(uri, status);
    }

    public synchronized CacheItem.CacheStatus getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** A change of state is reported to statusListener; setting the same state again is not. */
    public synchronized void setState(String uri, CacheItem.CacheStatus status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    /** A downloaded file is recorded for the URI. */
    public synchronized boolean isAvailable(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /** The map holds an entry for the URI. */
    public synchronized boolean hasEntry(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The file name for a URI: a digest of the URI, with the extension of its last segment. */
    public String getFileKey(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0 && name.length() - dot <= 5) ? name.substring(dot) : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getFilePath(String uri) {
        return getCacheDirectory() + File.separator + getFileKey(uri);
    }

    public String getTempPath(String uri) {
        return getFilePath(uri) + ".tmp";
    }

    public synchronized void setTempPath(String uri, String path) {
        item(uri).tempPath = path;
    }

    public String getCacheDirectory() {
        File external = ConnectivityChecker.appContext != null ? ConnectivityChecker.appContext.getExternalFilesDir(null) : null;
        return external != null ? new File(external, "audio_cache").getPath() : "";
    }

    /** Writes the entries, least recently used first; the listeners are not stored. */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeBoolean(entry.getValue().cached);
            out.writeUTF(entry.getValue().status.name());
            out.writeInt(entry.getValue().progress);
        }
        out.flush();
    }

    public static AudioCacheMap readFrom(InputStream stream, int maxSize) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.item(in.readUTF());
            item.cached = in.readBoolean();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown cache status", e);
            }
            item.progress = in.readInt();
        }
        return map;
    }
}
