// Stand-in for the platform's CompareType: a filter row's compare operator, with its caption.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType {

	private final LocaleString name;

	public CompareType(String name) {
		this.name = new LocaleString(name);
	}

	public LocaleString getName() {
		return name;
	}
}
