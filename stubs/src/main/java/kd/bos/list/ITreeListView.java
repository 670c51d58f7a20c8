// Stand-in for the platform's ITreeListView: the tree beside a list that groups it.
package kd.bos.list;

public interface ITreeListView {

	ITreeModel getTreeModel();
}
