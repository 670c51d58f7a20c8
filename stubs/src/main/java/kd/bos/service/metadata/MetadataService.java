// Stand-in for the platform's MetadataService: a form's runtime metadata as JSON.
package kd.bos.service.metadata;

public interface MetadataService {

	String loadFormRuntimeMeta(String formId, int metaType, String key);
}
