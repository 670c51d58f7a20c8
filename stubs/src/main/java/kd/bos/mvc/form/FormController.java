// Stand-in for the platform's FormController: runs a page's requests; releasing it lets go of the page.
package kd.bos.mvc.form;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

public class FormController implements IFormController {

	private final IFormView view;

	public FormController(IFormView view) {
		this.view = view;
	}

	public void release(Object args) {
		SessionManager.getCurrent().remove(view.getPageId());
	}
}
