/**
 * Stand-in for the platform's cache factory: per-region in-memory string caches and one temp-file
 * cache whose files the server stand-in serves. TTLs are in seconds.
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.url.UrlService;
import standin.StandInServer;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    /**
     * Regions live only in this JVM's memory, unlike the platform's distributed cache, which all
     * servers of a deployment share, so nothing cached here is visible to another process.
     */
    private final Map<String, MemoryCache> regions = new ConcurrentHashMap<>();
    private final MemoryTempFileCache tempFiles = new MemoryTempFileCache();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        String r = region == null ? "" : region;
        MemoryCache c = regions.get(r);
        if (c == null) {
            regions.putIfAbsent(r, new MemoryCache());
            c = regions.get(r);
        }
        return c;
    }

    /** For the host (tests): empties every region. */
    public void clear() {
        regions.clear();
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }

    private static long expiry(int timeoutSeconds) {
        return timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
    }

    private static final class Entry<T> {
        final T value;
        final long expiresAt;

        Entry(T value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        boolean alive() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    private static final class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Entry<String>> map = new ConcurrentHashMap<>();

        @Override
        public String get(String key) {
            if (key == null) {
                return null;
            }
            Entry<String> e = map.get(key);
            if (e == null) {
                return null;
            }
            if (!e.alive()) {
                map.remove(key, e);
                return null;
            }
            return e.value;
        }

        @Override
        public void put(String key, String value) {
            put(key, value, 0);
        }

        @Override
        public void put(String key, String value, int timeoutSeconds) {
            if (key == null) {
                return;
            }
            if (value == null) {
                map.remove(key);
                return;
            }
            map.put(key, new Entry<>(value, expiry(timeoutSeconds)));
        }

        @Override
        public void remove(String key) {
            if (key != null) {
                map.remove(key);
            }
        }
    }

    private static final class TempFile {
        final String fileName;
        final byte[] data;

        TempFile(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static final class MemoryTempFileCache implements TempFileCache {
        private final Map<String, Entry<TempFile>> files = new ConcurrentHashMap<>();

        @Override
        public String saveAsUrl(String fileName, byte[] data, int timeoutSeconds) {
            purge();
            String name = fileName == null || fileName.isEmpty() ? "file" : fileName;
            name = name.substring(name.replace('\\', '/').lastIndexOf('/') + 1);
            String id = "tempfile-" + UUID.randomUUID().toString().replace("-", "");
            byte[] copy = data == null ? new byte[0] : data.clone();
            files.put(id, new Entry<>(new TempFile(name, copy), expiry(timeoutSeconds)));
            return UrlService.getDomainContextUrl() + StandInServer.TEMPFILE + "/" + id + "/"
                    + StandInServer.encodeSegment(name);
        }

        @Override
        public boolean exists(String url) {
            return find(url) != null;
        }

        @Override
        public InputStream getInputStream(String url) {
            TempFile f = find(url);
            return f == null ? null : new ByteArrayInputStream(f.data);
        }

        /** Finds the id in a temp-file URL (or a bare id). */
        private TempFile find(String url) {
            if (url == null) {
                return null;
            }
            String id = url;
            int at = url.indexOf(StandInServer.TEMPFILE + "/");
            if (at >= 0) {
                id = url.substring(at + StandInServer.TEMPFILE.length() + 1);
            }
            int end = id.length();
            for (char c : new char[]{'/', '?', '#', '&'}) {
                int i = id.indexOf(c);
                if (i >= 0 && i < end) {
                    end = i;
                }
            }
            id = id.substring(0, end);
            Entry<TempFile> e = files.get(id);
            if (e == null) {
                return null;
            }
            if (!e.alive()) {
                files.remove(id, e);
                return null;
            }
            return e.value;
        }

        private void purge() {
            Iterator<Map.Entry<String, Entry<TempFile>>> it = files.entrySet().iterator();
            while (it.hasNext()) {
                if (!it.next().getValue().alive()) {
                    it.remove();
                }
            }
        }
    }
}
