// Stand-in for the platform's Control: a control of a page, by key, told of clicks by its view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {

	private final String key;
	private final List<AbstractFormPlugin> clickListeners = new ArrayList<>();

	public Control(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void addClickListener(AbstractFormPlugin listener) {
		clickListeners.add(listener);
	}

	/** Host: the user clicks the control. */
	public void click() {
		new ArrayList<>(clickListeners).forEach(listener -> listener.click(new EventObject(this)));
	}
}
