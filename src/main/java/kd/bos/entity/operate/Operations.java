package kd.bos.entity.operate;

import java.util.List;
import java.util.Map;

/**
 * The operation keys that an entity configures for the standard operation types, read from its
 * operation metadata (maps with "key" and "type"). An operation marked "customized" is the one the
 * entity picked for its type where several share it.
 */
public class Operations {

	private final List<Map<String, Object>> operations;

	public Operations(List<Map<String, Object>> operations) {
		this.operations = operations;
	}

	public String getSave() {
		return getOpKey("save", false);
	}

	public String getSubmit() {
		return getOpKey("submit", false);
	}

	public String getAudit() {
		return getOpKey("audit", false);
	}

	public String getCustomizedOpKey(String opType) {
		return getOpKey(opType, true);
	}

	private String getOpKey(String opType, boolean customized) {
		for (Map<String, Object> op : operations) {
			if (opType.equals(op.get("type")) && (!customized || Boolean.TRUE.equals(op.get("customized")))) {
				return (String) op.get("key");
			}
		}
		return null;
	}
}
