// Stand-in for the platform's DataEntityState: whether a data entity came from the store.
package kd.bos.dataentity.entity;

public class DataEntityState {

	private boolean fromDatabase;
	private boolean removedItems;
	int initializing;

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	public boolean getRemovedItems() {
		return removedItems;
	}

	public void setRemovedItems(boolean removedItems) {
		this.removedItems = removedItems;
	}
}
