package kd.macc.cad.business.config.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据转换结果: the target bill made from each source row, and the row number of each source entry.
 */
public class BillTransferResult {

	/** 源单行 -> 目标单据 */
	private final Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = new LinkedHashMap<>(64);

	/** 源单分录 -> 行号 */
	private final Map<Long, Integer> entryIdAndSeqMap = new LinkedHashMap<>(64);

	/**
	 * This is the live map, filled in place by the transfer in source row order.
	 */
	public Map<DynamicObject, DynamicObject> getSrcAndTargetBillsMap() {
		return srcAndTargetBillsMap;
	}

	/**
	 * This holds only the rows that carry an "entryId".
	 */
	public Map<Long, Integer> getEntryIdAndSeqMap() {
		return entryIdAndSeqMap;
	}
}
