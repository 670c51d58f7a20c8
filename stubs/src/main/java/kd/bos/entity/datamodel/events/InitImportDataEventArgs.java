// Stand-in for the platform's InitImportDataEventArgs: the bills about to be imported, and the ones plug-ins cancel.
package kd.bos.entity.datamodel.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs {

	private final Map<Integer, Map<Integer, List<String>>> cancelMessages = new HashMap<>();

	public InitImportDataEventArgs(Object model, List<Map<String, Object>> sourceDatas, Map<String, Object> option,
			List<String> dataConvertOrder) {
	}

	public Map<Integer, Map<Integer, List<String>>> getCancelMessageWithSourceDataIndex() {
		return cancelMessages;
	}
}
