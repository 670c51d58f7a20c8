// Stand-in for the platform's IDataEntityType: a named entity type with its properties and its parent type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

	String getName();

	IDataEntityType getParent();

	DataEntityPropertyCollection getProperties();

	IDataEntityProperty getPrimaryKey();
}
