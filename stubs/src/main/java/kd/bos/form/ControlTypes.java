// Stand-in for the platform's ControlTypes: reads a form's runtime metadata; only the field binder map is kept here.
package kd.bos.form;

import com.alibaba.fastjson.JSON;

public class ControlTypes {

	public static Object fromJsonString(String json) {
		return JSON.parseObject(json, BinderMap.class);
	}
}
