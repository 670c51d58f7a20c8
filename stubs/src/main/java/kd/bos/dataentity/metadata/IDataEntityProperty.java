// Stand-in for the platform's IDataEntityProperty: a named property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	String getName();

	String getAlias();

	LocaleString getDisplayName();

	IDataEntityType getParent();

	Class<?> getPropertyType();

	Object getValue(Object dataEntity);

	Object getValueFast(Object dataEntity);
}
