package kd.macc.cad.business.config.engine.mapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集方案映射: the mappings of collection configuration schemes (cad_collconfig). A field mapping row
 * (mappingentry) names a target field, the source fields it takes its value from (comma separated, the
 * first with a value wins) and a select value for it; a rule mapping row (ruleentry) names a field of the
 * cost object rule and the source field that gives it. Every scheme asked for has a map, empty if it has
 * no rows.
 */
public class CollConfigMappingService {

	/** 归集方案 -> (目标字段 -> 源单字段), for the target fields that have source fields */
	public Map<Long, Map<String, String>> getCollConfigMappingMap(List<DynamicObject> configs) {
		return getEntryMap(configs, "mappingentry.targetfield", "mappingentry.srcfield");
	}

	/** 归集方案 -> (目标字段 -> 选择值), for the target fields that have a select value */
	public Map<Long, Map<String, String>> getCollSelectValueMappingMap(List<DynamicObject> configs) {
		return getEntryMap(configs, "mappingentry.targetfield", "mappingentry.selectvalue");
	}

	/** 归集方案 -> (成本核算对象规则字段 -> 源单字段) */
	public Map<Long, Map<String, String>> getCollConfigRuleMappingMap(List<DynamicObject> configs) {
		return getEntryMap(configs, "ruleentry.rulefield", "ruleentry.srcfield");
	}

	private Map<Long, Map<String, String>> getEntryMap(List<DynamicObject> configs, String keyField, String valueField) {
		Map<Long, Map<String, String>> entryMap = new LinkedHashMap<>(16);
		List<Long> configIds = new ArrayList<>(configs.size());
		for (DynamicObject config : configs) {
			configIds.add(config.getLong("id"));
			// The map is pre-filled, so the get below is never null, and a scheme without rows
			// keeps an empty map.
			entryMap.put(config.getLong("id"), new LinkedHashMap<>(16));
		}
		QFilter filter = new QFilter("id", "in", configIds);
		// The query gives one row per entry. A scheme without entries gives nulls, which are
		// dropped below.
		for (DynamicObject row : QueryServiceHelper.query("cad_collconfig", "id," + keyField + "," + valueField, filter.toArray())) {
			String key = row.getString(keyField);
			String value = row.getString(valueField);
			// Rows lacking either side are dropped, so the select value map holds only targets
			// that have one. A repeated key keeps the later row.
			if (!CadEmptyUtils.isEmpty(key) && !CadEmptyUtils.isEmpty(value)) {
				entryMap.get(row.getLong("id")).put(key, value);
			}
		}
		return entryMap;
	}
}
