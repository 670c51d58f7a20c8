// Stand-in for the platform's FormMetadataCache: the forms that the host registers, with their controls and
// business rules, and the forms that ship as JSON on the class path.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.rule.BRAction;
import kd.bos.form.container.FormRoot;
import kd.bos.mvc.form.FormRuleContainer;

public class FormMetadataCache {

	private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();
	private static final Map<String, FormRoot> ROOTS = new ConcurrentHashMap<>();
	private static final Map<String, List<Object[]>> RULES = new ConcurrentHashMap<>();

	/** Host setup: a form's settings and its root control; its rules start empty. */
	public static void register(FormConfig config, FormRoot root) {
		CONFIGS.put(config.getFormId(), config);
		ROOTS.put(config.getFormId(), root);
		RULES.remove(config.getFormId());
	}

	/** Host setup: a business-rule action of a form, set off by a field's change (or the entity's initialisation). */
	public static void registerRule(String formId, String triggerKey, String actionClassName,
			Map<String, Object> parameter) {
		RULES.computeIfAbsent(formId, k -> new ArrayList<>())
				.add(new Object[] { triggerKey, actionClassName, parameter });
	}

	/** A rule container with new actions of the form's rules, each configured from its parameters. */
	public static FormRuleContainer createRuleContainer(String formId) {
		FormRuleContainer container = new FormRuleContainer();
		for (Object[] rule : RULES.getOrDefault(formId, new ArrayList<>())) {
			BRAction action = (BRAction) TypesContainer.createInstance((String) rule[1]);
			@SuppressWarnings("unchecked")
			Map<String, Object> parameter = (Map<String, Object>) rule[2];
			action.setParameter(parameter);
			container.addAction((String) rule[0], action);
		}
		return container;
	}

	public static FormConfig getFormConfig(String formId) {
		if (formId != null && !CONFIGS.containsKey(formId) && getFormMeta(formId) != null) {
			CONFIGS.put(formId, new FormConfig(formId, null, "form", getFormMeta(formId).getString("caption")));
		}
		return formId == null ? null : CONFIGS.get(formId);
	}

	/** A form's metadata shipped as forms/FORMID.json on the class path (plug-ins, controls), or null. */
	public static JSONObject getFormMeta(String formId) {
		try (InputStream in = FormMetadataCache.class.getResourceAsStream("/forms/" + formId + ".json")) {
			return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static FormRoot getRootControl(String formId) {
		return ROOTS.computeIfAbsent(formId, k -> new FormRoot());
	}
}
