// Stand-in for the platform's OpenStyle: how and where a page is opened.
package kd.bos.form;

import java.util.Map;

public class OpenStyle {

	private ShowType showType;
	private StyleCss inlineStyleCss;
	private Map<String, String> custParam;

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public void setInlineStyleCss(StyleCss inlineStyleCss) {
		this.inlineStyleCss = inlineStyleCss;
	}

	public void setCustParam(Map<String, String> custParam) {
		this.custParam = custParam;
	}
}
