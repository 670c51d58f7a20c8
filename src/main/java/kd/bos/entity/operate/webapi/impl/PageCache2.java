/*
 * Page cache held only in this instance's memory. It stands in wherever platform code needs an
 * IPageCache for a page id. Nothing is shared across instances, and entries last as long as the
 * object.
 */
package kd.bos.entity.operate.webapi.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mvc.cache.PageCache;

/**
 * 页面缓存，数据仅保存在当前实例的内存中 <br>
 * 有些平台对象初始化时需要提供pageId，可以使用此进行替代，避免缓存不可用的错误
 * 
 */
final class PageCache2 extends PageCache {


	private String pageId;
	/**
	 * Normal and big-object entries share this one map, so put and putBigObject with the same key
	 * overwrite each other.
	 */
	private Map<String, String> cacheMap = new HashMap<>(16);

	public PageCache2(String pageId) {
		super(pageId);
		this.pageId = pageId;
	}
	
	/**
	 * @return
	 * @see kd.bos.form.IPageCache#getPageId()
	 */
	@Override
	public String getPageId() {
		return pageId;
	}

	/**
	 * @param keyName
	 * @param value
	 * @see kd.bos.form.IPageCache#put(java.lang.String, java.lang.String)
	 */
	@Override
	public void put(String keyName, String value) {
		cacheMap.put(keyName, value);
	}

	/**
	 * @param values
	 * @see kd.bos.form.IPageCache#put(java.util.Map)
	 */
	@Override
	public void put(Map<String, String> values) {
		// A null map is ignored, not rejected.
		if (values != null) {
			cacheMap.putAll(values);
		}
	}

	/**
	 * @param keyName
	 * @return
	 * @see kd.bos.form.IPageCache#get(java.lang.String)
	 */
	@Override
	public String get(String keyName) {
		return cacheMap.get(keyName);
	}

	/**
	 * @param keyName
	 * @see kd.bos.form.IPageCache#remove(java.lang.String)
	 */
	@Override
	public void remove(String keyName) {
		cacheMap.remove(keyName);
	}

	/**
	 * @param timeout
	 */
	@Override
	public void expireAfter(int timeout) {

	}

	/**
	 * @return
	 */
	@Override
	public Map<String, String> getAll() {
		// Returns a copy, so changes by the caller do not reach the cache.
		return new HashMap<>(cacheMap);
	}

	/**
	 * @param keyName
	 * @param value
	 */
	@Override
	public void putBigObject(String keyName, String value) {
		cacheMap.put(keyName, value);
	}

	/**
	 * @param key
	 * @return
	 */
	@Override
	public String getBigObject(String key) {
		return cacheMap.get(key);
	}

	/**
	 * @param keyName
	 */
	@Override
	public void removeBigObject(String keyName) {
		cacheMap.remove(keyName);
	}

	/**
	 * Empty: there is no backing store to write to, since every change is already in the map.
	 */
	@Override
	public void saveChanges() {

	}
	
	/**
	 * 批量移除缓存
	 * @param keyNames 缓存键集合
	 */
	public void batchRemove(List<String> keyNames) {
		
		// A null list is ignored; keys not present are skipped without error.
		if (keyNames == null) {
			return;
		}
		
		for (String key : keyNames) {
			cacheMap.remove(key);
		}
	}
}
