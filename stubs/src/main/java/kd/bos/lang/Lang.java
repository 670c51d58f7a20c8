// Stand-in for the platform's Lang: the languages; the current one is Chinese.
package kd.bos.lang;

public enum Lang {
	zh_CN, en_US;

	public static Lang get() {
		return zh_CN;
	}
}
