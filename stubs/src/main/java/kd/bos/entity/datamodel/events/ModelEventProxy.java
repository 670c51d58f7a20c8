// Stand-in for the platform's ModelEventProxy: hands a model's events on to its listeners. Events that no
// listener here handles are not passed on.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

public class ModelEventProxy {

	private final List<Object> listeners = new ArrayList<>();

	/** Host setup: a plug-in of the model (an IDataModelListener or IDataModelChangeListener). */
	public void addListener(Object listener) {
		listeners.add(listener);
	}

	/**
	 * In this stub, methodName and parameterTypes are ignored, and each IDataModelListener is
	 * called directly with the given call, in the order it was added.
	 */
	protected void invokeModelImportListenerMethod(Consumer<IDataModelListener> call, String methodName,
			Class<?>[] parameterTypes) {
		listeners.stream().filter(IDataModelListener.class::isInstance).map(IDataModelListener.class::cast)
				.forEach(call);
	}

	public void firePopertyChanged(PropertyChangedArgs e) {
		listeners.stream().filter(IDataModelChangeListener.class::isInstance)
				.map(IDataModelChangeListener.class::cast).forEach(listener -> listener.propertyChanged(e));
	}

	public void fireAfterImportData(ImportDataEventArgs e) {
		invokeModelImportListenerMethod(listener -> listener.afterImportData(e), "afterImportData",
				new Class[] { ImportDataEventArgs.class });
	}

	public void fireInitImportData(InitImportDataEventArgs e) {
	}

	public void fireBeforeImportData(BeforeImportDataEventArgs e) {
	}

	public void fireAfterCreateNewData(EventObject e) {
	}

	public void fireQueryImportBasedata(QueryImportBasedataEventArgs e) {
	}

	public void fireBeforeImportEntry(BeforeImportEntryEventArgs e) {
	}

	public void fireLoadData(LoadDataEventArgs e) {
	}

	public void fireCreateNewData(BizDataEventArgs e) {
	}

	public void fireBeforePopertyChanged(PropertyChangedArgs e) {
	}

	public void fireInitPopertyChanged(PropertyChangedArgs e) {
	}

	public void fireBeforeAddRow(BeforeAddRowEventArgs e) {
	}

	public void fireAfterAddRow(AfterAddRowEventArgs e) {
	}

	public void fireBeforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	public void fireAfterDeleteRow(AfterDeleteRowEventArgs e) {
	}

	public void fireBeforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
	}

	public void fireAfterDeleteEntry(AfterDeleteEntryEventArgs e) {
	}

	public void fireAfterMoveEntryUp(AfterMoveEntryEventArgs e) {
	}

	public void fireAfterMoveEntryDown(AfterMoveEntryEventArgs e) {
	}

	public void fireAfterTogetherMoveEntryRow(AfterTogetherMoveEntryRowEventArgs e) {
	}

	public void fireBeforeTogetherMoveEntryRow(BeforeTogetherMoveEntryRowEventArgs e) {
	}

	public void fireGetEntityType(GetEntityTypeEventArgs e) {
	}

	public void fireBeforeSetItemValueByNumber(BeforeSetItemValueEventArgs e) {
	}

	public void fireAfterSetEntryTop(AfterMoveEntryEventArgs e) {
	}

	public void fireAfterSetEntryBottom(AfterMoveEntryEventArgs e) {
	}

	public void fireBeforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
	}

	public void fireTotalEntries(TotalEntriesEventArgs e) {
	}

	public void fireDragRowGridToGrid(DragRowGridToGridEventArgs e) {
	}
}
