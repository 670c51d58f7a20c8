// Stand-in for the platform's DataEntitySerializerOption: what a data entity's serialisation includes.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {

	private boolean includeComplexProperty;

	public void setIncludeComplexProperty(boolean includeComplexProperty) {
		this.includeComplexProperty = includeComplexProperty;
	}
}
