// Stand-in for the platform's PageCache: a page's cache of texts, kept in memory.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

	private final String pageId;
	private final Map<String, String> values = new ConcurrentHashMap<>();

	public PageCache(String pageId) {
		this.pageId = pageId;
	}

	@Override
	public String getPageId() {
		return pageId;
	}

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public void put(Map<String, String> values) {
		values.forEach(this::put);
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	/**
	 * This stub ignores the timeout; the platform's page cache expires entries after it.
	 */
	@Override
	public void expireAfter(int timeout) {
		// entries last as long as the page
	}

	@Override
	public Map<String, String> getAll() {
		return new HashMap<>(values);
	}

	@Override
	public void putBigObject(String key, String value) {
		put(key, value);
	}

	@Override
	public String getBigObject(String key) {
		return get(key);
	}

	@Override
	public void removeBigObject(String key) {
		remove(key);
	}

	@Override
	public void saveChanges() {
		// kept in memory already
	}
}
