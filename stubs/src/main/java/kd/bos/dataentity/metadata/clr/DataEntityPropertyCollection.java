// Stand-in for the platform's DataEntityPropertyCollection: an entity type's properties, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	public boolean containsKey(String name) {
		return get(name) != null;
	}

	public IDataEntityProperty get(String name) {
		return stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}

	/**
	 * onlyDbProperty is ignored here, so properties the platform would leave out as not stored are
	 * returned too.
	 */
	public List<ISimpleProperty> getSimpleProperties(boolean onlyDbProperty) {
		return stream().filter(ISimpleProperty.class::isInstance).map(ISimpleProperty.class::cast)
				.collect(Collectors.toList());
	}

	public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
		return stream().filter(ICollectionProperty.class::isInstance).map(ICollectionProperty.class::cast)
				.collect(Collectors.toList());
	}
}
