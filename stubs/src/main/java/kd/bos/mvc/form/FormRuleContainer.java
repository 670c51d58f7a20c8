// Stand-in for the platform's FormRuleContainer: a form page's business rules; a field's change raises the
// rules registered for that field.
package kd.bos.mvc.form;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.rule.FormRuleExecuteContext;

public class FormRuleContainer extends RuleContainer<FormRuleExecuteContext> {

	public void raiseDataChanged(IDataEntityProperty property, List<? extends RowDataEntity> rows,
			FormRuleExecuteContext context) {
		raise(new RaiseEventSource(RaiseEventType.FieldChanged, rows, property), context);
	}
}
