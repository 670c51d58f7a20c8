// Stand-in for the platform's AbstractFormPlugin: a form plug-in, told of its page's events by the page.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;

public class AbstractFormPlugin {

	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public void addClickListeners(String... keys) {
		for (String key : keys) {
			view.getControl(key).addClickListener(this);
		}
	}

	public void registerListener(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void click(EventObject e) {
	}

	public void beforeClosed(BeforeClosedEvent e) {
	}
}
