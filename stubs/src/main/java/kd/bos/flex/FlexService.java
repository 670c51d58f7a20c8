// Stand-in for the platform's FlexService: saves flexible-dimension values; no form here has one.
package kd.bos.flex;

import java.util.List;

import kd.bos.entity.flex.FlexEntireData;

public class FlexService {

	public static void batchSaveFlexData(int flexTypeId, List<FlexEntireData> flexDatas) {
	}
}
