// Stand-in for the platform's IPageCache: a page's cache of texts.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

	String getPageId();

	String get(String key);

	void put(String key, String value);

	void put(Map<String, String> values);

	void remove(String key);

	void expireAfter(int timeout);

	Map<String, String> getAll();

	void putBigObject(String key, String value);

	String getBigObject(String key);

	void removeBigObject(String key);

	void saveChanges();
}
