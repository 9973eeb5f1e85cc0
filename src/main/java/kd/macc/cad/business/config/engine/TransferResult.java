package kd.macc.cad.business.config.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 归集配置转换结果: per collection configuration scheme, the target bills made from its source rows, and
 * the scheme's field and rule mappings.
 */
public class TransferResult {

	/** 归集方案 -> (源单行 -> 目标单据) */
	private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = new LinkedHashMap<>(16);

	/** 归集方案 -> (目标字段 -> 源单字段) */
	private final Map<Long, Map<String, String>> collConfigMappingMap = new LinkedHashMap<>(16);

	/** 归集方案 -> (成本核算对象规则字段 -> 源单字段) */
	private final Map<Long, Map<String, String>> collConfigRuleMappingMap = new LinkedHashMap<>(16);

	/**
	 * Schemes skipped for lack of field mappings have no entry here.
	 */
	public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillMap() {
		return configSrcAndTargetBillMap;
	}

	/**
	 * The engine fills this before the source queries. Every selected scheme has a map here, even
	 * an empty one.
	 */
	public Map<Long, Map<String, String>> getCollConfigMappingMap() {
		return collConfigMappingMap;
	}

	public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
		return collConfigRuleMappingMap;
	}
}
