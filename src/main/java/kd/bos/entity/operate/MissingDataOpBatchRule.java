/*
 * Overrides two index lookups of the default rule so that ids missing from the pkIds map still
 * give an index list as long as pks and are left unmarked; all other batching is inherited.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * 补偿型分批规则：获取下标时找不到的数据包返回下标0，标注时跳过找不到的数据包
 */
public class MissingDataOpBatchRule extends DefaultOpBatchRule {
    @Override
    public List<Integer> getDataIndex(int seq, List<Object> pks) {
        List<Integer> indexList = new ArrayList<>(pks.size());
        for (Object pk : pks) {
            Integer index = pkIds.get(pk);
            if (index == null) {
                // Index 0 fills the gap so the list stays aligned with pks, e.g. pks [a, x] with x
                // unknown gives [index of a, 0].
                index = 0;
            }
            indexList.add(index);
        }
        return indexList;
    }

    @Override
    public void processed(int seq, BitSet mark) {
        List<Object> pkList = getPkIds(seq);
        if (!pkList.isEmpty()) {
            for (Object pk : pkList) {
                Integer index = pkIds.get(pk);
                // Only known ids set a bit; unknown ones leave the mark unchanged.
                if (index != null) {
                    mark.set(index);
                }
            }
        }
    }
}
