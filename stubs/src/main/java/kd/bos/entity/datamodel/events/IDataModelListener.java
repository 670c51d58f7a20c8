// Stand-in for the platform's IDataModelListener: a plug-in told of a model's import events.
package kd.bos.entity.datamodel.events;

public interface IDataModelListener {

	default void afterImportData(ImportDataEventArgs e) {
	}
}
