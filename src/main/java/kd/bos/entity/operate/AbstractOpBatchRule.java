/*
 * Base class for operation batch rules in which a subclass decides how primary keys are grouped
 * into batches. initialize stores the task inputs, asks the subclass for its batch list, and
 * throws KDBizException unless every key is known and used at most once. The other methods then
 * answer batch count, progress and per-batch keys from that list. Keys are looked up in pkIds,
 * which maps each key to its list row position, and Integer keys are widened to Long before
 * lookup.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;

/**
 * 单据按表单操作批次分割接口实现
 * 
 *
 */
public abstract class AbstractOpBatchRule implements IOpBatchRule{

	/*列表数据*/
	protected ListSelectedRowCollection rows;
	/*主键和列表行号的映射*/
	protected LinkedHashMap<Object,Integer> pkIds;
	/*主键数据组装后的分批列表*/
	protected List<List<Object>> pkStrategyList;
	/*扩展数据*/
	protected Map<String,Object> extInfo;
	/*批量大小*/
	protected int batchSize;
	/*任务ID*/
	protected String taskId;
	

	@Override
	public IOpBatchRule initialize(String taskId,LinkedHashMap<Object,Integer> pkIds, ListSelectedRowCollection rows,
			int batchSize,Map<String,Object> extInfo) {
		this.rows = rows;
		this.pkIds = pkIds;
		this.extInfo = extInfo;
		this.batchSize = batchSize;
		this.taskId = taskId;
		// The fields are set first because a subclass's buildPkBatchStrategyList may read rows,
		// pkIds, batchSize or extInfo.
		this.pkStrategyList =  buildPkBatchStrategyList();
		boolean valid = checkBatchStrategyData();
		if(!valid) {
			throw new KDBizException(ResManager.loadKDString("自定义分批策略异常，请检查配置。", "AbstractOpBatchRule_0", "bos-entity-business", new Object[0]));//自定义分批策略异常，请检查配置。
		}
		return this;
	}
	
    /**
     * 自定义构建主键分批策略的列表
     * 
     * @return
     */
    protected abstract List<List<Object>> buildPkBatchStrategyList();
	
    /**
     * 分批策略检查
     * 1、数据范围检查
     * 2、重复分批检查
     * @return
     */
    protected boolean checkBatchStrategyData() {
    	if(pkStrategyList==null) {
    		return false;
    	}
    	if(pkStrategyList.isEmpty()) {
    		return true;
    	}
    	// One bit per list row records the rows already placed in a batch; with pkIds {10L→0,
    	// 11L→1} and batches [[10],[11,10]], the second 10 finds bit 0 set and the check fails.
    	BitSet bitSet = new BitSet(pkIds.size());
    	for (List<Object> items : pkStrategyList) {
    		if(items.isEmpty()) {
    			continue;
    		}
    		for (Object id : items) {
    			if(id instanceof Integer) {
    				id = ((Integer)id).longValue();
    			}
    			Integer ordinal = pkIds.get(id);
    			if(ordinal==null||ordinal<0) {// 数据范围错误
    				return false;
    			}
				if(bitSet.get(ordinal)) {// 存在重复分批或者回退的批次
					return false;
				}else {
					bitSet.set(ordinal);
				}
			}
		}
    	return true;
    }
	
	@Override
	public int getTotalBatchTimes() {
		return pkStrategyList.size();
	}

	@Override
	public int getFinishCount(int seq) {
		int count = 0;
		// Sums the sizes of the first seq batches; with batch sizes 3, 2 and 4, seq 2 gives 5 and
		// any seq above 3 gives 9.
		seq = Math.min(seq, pkStrategyList.size());
		for(int i=0;i<seq;i++) {
			count+=pkStrategyList.get(i).size();
		}
		return count;
	}


	@Override
	public List<Object> getPkIds(int seq) {
		if(seq>pkStrategyList.size()-1) {
			return Collections.emptyList();
		}
		List<Object> batchPks = pkStrategyList.get(seq);
		return batchPks!=null?batchPks:Collections.emptyList();
	}

	@Override
	public List<Integer> getDataIndex(int seq,List<Object> pks) {
		List<Integer> indexList = new ArrayList<>(pks.size());
		for(Object pk : pks){
			Integer index = pkIds.get(pk instanceof Integer ? ((Integer) pk).longValue() : pk);
			if(index == null){
				// A key missing from pkIds is reported as row 0 rather than skipped, so the result
				// always has one index per input key.
				index = 0;
			}
			indexList.add(index);
		}
		return indexList;
	}

	@Override
	public void processed(int seq, BitSet mark) {
		List<Object> pkList = getPkIds(seq);
		if(!pkList.isEmpty()) {
			for(Object pk:pkList) {
				Integer index = pkIds.get(pk instanceof Integer ? ((Integer) pk).longValue() : pk);
				if(index!=null) {
					mark.set(index);
				}
			}
		}
	}

}
