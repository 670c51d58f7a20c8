// Stand-in for the platform's BinderMap: which controls are bound to each field.
package kd.bos.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinderMap {

	private Map<String, List<String>> map = new HashMap<>();

	public Map<String, List<String>> getMap() {
		return map;
	}

	public void setMap(Map<String, List<String>> map) {
		this.map = map;
	}
}
