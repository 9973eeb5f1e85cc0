package kd.macc.cad.business.config.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 归集配置上下文: the parameters of a collection run and what its source queries and transfers share:
 * where the cost centers take their source data from, the work centers of production order entries per
 * scheme, and the materials of production orders.
 */
public class CollConifgContext {

	/**
	 * This is set once by the engine's constructor.
	 */
	private CollConifgParam param;

	/** "sourcetype@sourcedata" -> 成本中心来源映射 */
	private Map<String, List<DynamicObject>> costCenterSourceDataMap = new HashMap<>(16);

	/** 归集方案 -> (生产订单分录 -> 工作中心) */
	private final Map<DynamicObject, Map<Long, Long>> configProEntryIdWorkCenterMap = new HashMap<>(16);

	/** 生产订单分录 -> 物料 */
	private final Map<Long, Long> manuToMaterialMap = new HashMap<>(16);

	public CollConifgParam getParam() {
		return param;
	}

	public void setParam(CollConifgParam param) {
		this.param = param;
	}

	public Map<String, List<DynamicObject>> getCostCenterSourceDataMap() {
		return costCenterSourceDataMap;
	}

	/**
	 * The map is replaced, not merged. Cost center lookup walks it in iteration order, so it
	 * should be handed an ordered map.
	 */
	public void setCostCenterSourceDataMap(Map<String, List<DynamicObject>> costCenterSourceDataMap) {
		this.costCenterSourceDataMap = costCenterSourceDataMap;
	}

	/**
	 * One map is shared by all schemes of a run and passed to the source condition builder for
	 * each scheme.
	 */
	public Map<DynamicObject, Map<Long, Long>> getConfigProEntryIdWorkCenterMap() {
		return configProEntryIdWorkCenterMap;
	}

	public Map<Long, Long> getManuToMaterialMap() {
		return manuToMaterialMap;
	}
}
