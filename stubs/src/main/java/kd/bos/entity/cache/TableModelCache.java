// Stand-in for the platform's TableModelCache: a page's cache of table data for a save; nothing is cached here.
package kd.bos.entity.cache;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class TableModelCache {

	public TableModelCache(IRefrencedataProvider provider, MainEntityType type, String pageId) {
	}

	public void setSaveOption(OperateOption option) {
	}
}
