// Stand-in for the platform's AbstractListView: a page listing a bill's stored data, with the selected rows.
package kd.bos.mvc.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;

public class AbstractListView extends AbstractFormView implements IListView {

	private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private ListSelectedRow focusRow;

	public String getBillFormId() {
		return ((ListShowParameter) formShowParameter).getBillFormId();
	}

	public String getEntityTypeId() {
		return getBillFormId();
	}

	@Override
	public String getEntityId() {
		return getBillFormId();
	}

	@Override
	protected IDataModel createModel() {
		return new FormDataModel(EntityMetadataCache.getDataEntityType(getBillFormId()));
	}

	/** Host: the user selects rows; the first one gets the focus. */
	public void select(ListSelectedRowCollection rows) {
		selectedRows = rows;
		focusRow = rows.isEmpty() ? null : rows.get(0);
	}

	@Override
	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	@Override
	public void clearSelection() {
		selectedRows = new ListSelectedRowCollection();
		focusRow = null;
	}

	@Override
	protected ListSelectedRowCollection getSelectedRowsForOperation() {
		return selectedRows;
	}

	@Override
	protected ListSelectedRow getFocusRowForOperation() {
		return focusRow;
	}

	/** A list is not grouped by a tree here. */
	@Override
	public ITreeListView getTreeListView() {
		return null;
	}
}
