// Stand-in for the platform's AbstractGrid: the grid showing an entry, with its caption.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractGrid extends Control {

	public AbstractGrid(String key) {
		super(key);
	}

	public LocaleString getDisplayName() {
		return new LocaleString(getKey());
	}
}
