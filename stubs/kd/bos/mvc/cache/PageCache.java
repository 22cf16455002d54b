/*
 * Stand-in for the platform's page cache: in-memory, one store per page id shared by every
 * {@code new PageCache(sameId)}; text values and big objects are kept apart.
 */
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> VALUES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> BIG_OBJECTS = new ConcurrentHashMap<>();

    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId == null ? "" : pageId;
    }

    private static Map<String, String> of(Map<String, Map<String, String>> all, String pageId) {
        Map<String, String> page = all.get(pageId);
        if (page == null) {
            Map<String, String> created = new ConcurrentHashMap<>();
            page = all.putIfAbsent(pageId, created);
            if (page == null) {
                page = created;
            }
        }
        return page;
    }

    private static void putOrRemove(Map<String, String> page, String key, String value) {
        if (value == null) {
            page.remove(key);
        } else {
            page.put(key, value);
        }
    }

    @Override
    public String get(String key) {
        return of(VALUES, pageId).get(key);
    }

    @Override
    public void put(String key, String value) {
        putOrRemove(of(VALUES, pageId), key, value);
    }

    @Override
    public String getBigObject(String key) {
        return of(BIG_OBJECTS, pageId).get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        putOrRemove(of(BIG_OBJECTS, pageId), key, value);
    }

    @Override
    public void removeBigObject(String key) {
        of(BIG_OBJECTS, pageId).remove(key);
    }
}
