// Stand-in for the platform's DataModelChangeListener: the page's own listener of its model, which raises the
// form's business rules when a field's value changes.
package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.IFormView;
import kd.bos.form.rule.FormRuleExecuteContext;

public class DataModelChangeListener implements IDataModelListener, IDataModelChangeListener {

	private final IFormView view;

	public DataModelChangeListener(IFormView view) {
		this.view = view;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		((FormRuleContainer) view.getService(RuleContainer.class)).raiseDataChanged(e.getProperty(),
				Arrays.asList(e.getChangeSet()), new FormRuleExecuteContext(view));
	}
}
