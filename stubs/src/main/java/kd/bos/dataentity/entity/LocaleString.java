// Stand-in for the platform's LocaleString: one text for every language.
package kd.bos.dataentity.entity;

import java.util.Map;

public class LocaleString {

	private final String text;

	public LocaleString(String text) {
		this.text = text;
	}

	/** The text of a language map: the zh_CN text, else any. */
	public static LocaleString fromMap(Map<String, String> texts) {
		if (texts == null || texts.isEmpty()) {
			return null;
		}
		String text = texts.get("zh_CN");
		return new LocaleString(text != null ? text : texts.values().iterator().next());
	}

	@Override
	public String toString() {
		return text;
	}
}
