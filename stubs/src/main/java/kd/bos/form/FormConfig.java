// Stand-in for the platform's FormConfig: a form's settings.
package kd.bos.form;

/**
 * bizAppNumber is never set here, so getAppId and getBizAppNumber both give null.
 */
public class FormConfig {

	private final String formId;
	private final String entityTypeId;
	private final String modelType;
	private final String caption;
	private String bizAppNumber;

	public FormConfig(String formId, String entityTypeId, String modelType, String caption) {
		this.formId = formId;
		this.entityTypeId = entityTypeId;
		this.modelType = modelType;
		this.caption = caption;
	}

	public String getFormId() {
		return formId;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public String getModelType() {
		return modelType;
	}

	public String getCaption() {
		return caption;
	}

	public String getAppId() {
		return bizAppNumber;
	}

	public String getBizAppNumber() {
		return bizAppNumber;
	}
}
