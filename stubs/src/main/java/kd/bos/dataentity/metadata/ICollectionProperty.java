// Stand-in for the platform's ICollectionProperty: a property holding rows of an item type (an entry).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

	IDataEntityType getItemType();
}
