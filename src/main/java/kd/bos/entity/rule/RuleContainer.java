package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A form's business-rule actions, kept by what sets them off: the key of the field whose change
 * triggers them, or the entity's name for the rules that run when its data is initialized.
 */
public class RuleContainer<T extends BRExecuteContext> {

	private final Map<String, List<BRAction>> actions = new HashMap<>();
	private int maxTaskCount;

	public void addAction(String triggerKey, BRAction action) {
		actions.computeIfAbsent(triggerKey, k -> new ArrayList<>()).add(action);
	}

	/** The number of rule tasks that the caller is about to set off. */
	public void setMaxTaskCount(int maxTaskCount) {
		this.maxTaskCount = maxTaskCount;
	}


	/** Runs the actions registered for the source, each on the source's rows. */
	public void raise(RaiseEventSource source, T context) {
		for (BRAction action : new ArrayList<>(actions.getOrDefault(source.getTriggerKey(), new ArrayList<>()))) {
			context.setDataEntities(source.getRows());
			context._raiseEventTypeFlag = source.getEventType();
			action.execute(context);
		}
	}
}
