// Stand-in for the platform's NavigationCache: the keys a bill page can move through (next, previous), in the page cache.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

public class NavigationCache {

	private static final String KEY = "navigation_pks";

	public static List<String> getPKValues(IFormView view) {
		String json = view.getPageCache().get(KEY);
		return json == null ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(json, String.class));
	}

	private static void save(IFormView view, List<String> pks) {
		view.getPageCache().put(KEY, JSON.toJSONString(pks));
	}

	public static void addPKValue(IFormView view, Object pkValue) {
		List<String> pks = getPKValues(view);
		if (!pks.contains(String.valueOf(pkValue))) {
			pks.add(String.valueOf(pkValue));
			save(view, pks);
		}
	}

	public static void delPKValue(IFormView view, Object pkValue) {
		List<String> pks = getPKValues(view);
		pks.remove(String.valueOf(pkValue));
		save(view, pks);
	}
}
