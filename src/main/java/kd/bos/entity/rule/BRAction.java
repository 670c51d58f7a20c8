package kd.bos.entity.rule;

import java.util.Map;

/**
 * An action of a business rule: configured from the rule's parameters, then executed on the rows
 * that set the rule off.
 */
public abstract class BRAction {

	public void setParameter(Map<String, Object> param) {
		// an action without parameters keeps none
	}

	public abstract void execute(BRExecuteContext executeContext);
}
