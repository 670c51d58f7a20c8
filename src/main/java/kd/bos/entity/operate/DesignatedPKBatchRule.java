/*
 * Splits a batch operation into batches listed explicitly in extInfo under batchop_pkbatchsetting,
 * a JSON list of id lists, instead of deriving them from the batch size. initialize falls back to
 * a new DefaultOpBatchRule when that setting is blank, so callers must use the returned rule
 * rather than this instance. buildPkBatchStrategyList then keeps, in each listed batch, only ids
 * known to pkIds, in first-seen order and without repeats.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class DesignatedPKBatchRule extends AbstractOpBatchRule {

    private static final Log log = LogFactory.getLog(DesignatedPKBatchRule.class);

    @Override
    public IOpBatchRule initialize(String taskId, LinkedHashMap<Object, Integer> pkIds,
                                   ListSelectedRowCollection rows, int batchSize, Map<String, Object> extInfo) {
        String splitSetting = (String) extInfo.get("batchop_pkbatchsetting");
        if (StringUtils.isBlank(splitSetting)) {
            log.info("splitsetting is empty");
            return new DefaultOpBatchRule().initialize(taskId, pkIds, rows, batchSize, extInfo);
        }
        super.initialize(taskId, pkIds, rows, batchSize, extInfo);

        return this;
    }

    @Override
    protected boolean checkBatchStrategyData() {
        // The check always passes, because the setting itself defines the batches.
        return true;
    }

    @Override
    protected List<List<Object>> buildPkBatchStrategyList() {
        String splitSetting = (String) extInfo.get("batchop_pkbatchsetting");
        // 需要预处理，不是全集的需要清理非必要的id
        List<List<Object>> setting = SerializationUtils.fromJsonStringToList(splitSetting, List.class);
        List<List<Object>> result = new ArrayList<>();
        for (List<Object> items : setting) {
            // 空数据与全集处理
            if (items.isEmpty()) {
                result.add(items);
                continue;
            }
            // 局部分配的处理
            Set<Object> set = new LinkedHashSet<>(16);
            // 清理无效数据
            for (Object id : items) {
                // Integer values from the JSON are widened to Long before the pkIds lookup, e.g.
                // 1001 becomes 1001L, since an Integer key never equals a Long key.
                if (id instanceof Integer) {
                    id = ((Integer) id).longValue();
                }
                // Ids absent from pkIds are dropped and repeats collapse, e.g. [3, 9, 3] with 9
                // unknown becomes [3].
                if (pkIds.get(id) != null) {
                    set.add(id);
                }
            }
            result.add(new ArrayList<>(set));
        }
        return result;
    }
}
