// Stand-in for the platform's OperateOption: the operation's variables in one live map.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public OperateOption copy() {
		OperateOption copy = new OperateOption();
		copy.variables.putAll(variables);
		return copy;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public String getVariableValue(String name, String defaultValue) {
		return variables.getOrDefault(name, defaultValue);
	}

	public boolean containsVariable(String name) {
		return variables.containsKey(name);
	}

	public void removeVariable(String name) {
		variables.remove(name);
	}

	public boolean tryGetVariableValue(String name, RefObject<String> value) {
		value.setValue(variables.get(name));
		return variables.containsKey(name);
	}
}
