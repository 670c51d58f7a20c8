// Stand-in for the platform's FormRuleExecuteContext: a business rule's context on a form page.
package kd.bos.form.rule;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.BRExecuteContext;
import kd.bos.form.IFormView;

public class FormRuleExecuteContext extends BRExecuteContext {

	private final IFormView view;

	public FormRuleExecuteContext(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	@Override
	public IDataModel getModel() {
		return view.getModel();
	}
}
