// Stand-in for the platform's IListView: a page listing an entity's data, with its selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

	ListSelectedRowCollection getSelectedRows();

	void clearSelection();

	ITreeListView getTreeListView();
}
