/* Stand-in for the platform's per-page cache: text values and big objects kept for one page id. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);
}
