/*
 * Listener that reruns the form's rules when a property changes. It takes the view's rule
 * container and raises a data-changed event for the changed property and its change set. Because
 * it implements IDataModelChangeListener, it can serve as ModelEventProxy2's raiseRuleListener.
 */
package kd.bos.entity.operate.webapi.impl;

import java.util.Arrays;

import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.IFormView;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.mvc.form.FormRuleContainer;

/**
 * 触发规则的插件<br>
 * 以独立插件的形式存在
 * 
 *
 */
public class RaiseRulePlugin implements IDataModelListener, IDataModelChangeListener {

	private IFormView view;
	
	public RaiseRulePlugin(IFormView view){
		this.view = view;
	}
	
	/**
	 * @return the view
	 */
	public IFormView getView() {
		return view;
	}
	
	/* (non-Javadoc)
	 * @see kd.bos.entity.datamodel.events.IDataModelChangeListener#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The view's RuleContainer service is cast to FormRuleContainer. The change set array is
		// wrapped as a list and passed with a rule context built on the same view.
		FormRuleContainer ruleContainer = (FormRuleContainer) this.getView().getService(RuleContainer.class);
		ruleContainer.raiseDataChanged(e.getProperty(), Arrays.asList(e.getChangeSet()), new FormRuleExecuteContext(getView()));
	}

}
