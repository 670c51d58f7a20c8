// Stand-in for the platform's FormMetadataCache: the forms that the host registers, with their controls.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.container.FormRoot;

public class FormMetadataCache {

	private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();
	private static final Map<String, FormRoot> ROOTS = new ConcurrentHashMap<>();

	/** Host setup: a form's settings and its root control. */
	public static void register(FormConfig config, FormRoot root) {
		CONFIGS.put(config.getFormId(), config);
		ROOTS.put(config.getFormId(), root);
	}

	public static FormConfig getFormConfig(String formId) {
		return formId == null ? null : CONFIGS.get(formId);
	}

	public static FormRoot getRootControl(String formId) {
		return ROOTS.computeIfAbsent(formId, k -> new FormRoot());
	}
}
