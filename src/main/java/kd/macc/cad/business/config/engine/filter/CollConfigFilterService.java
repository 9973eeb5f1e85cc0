package kd.macc.cad.business.config.engine.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集方案过滤条件: the conditions that a collection configuration scheme (cad_collconfig) puts on its
 * source bills. Each filter row (filterentry) names a source field, a compare ("=", "!=", ">", ">=", "<",
 * "<=", "in", "not in", "like", "is null", "is not null") and a value; for "in" and "not in" the value
 * lists the items comma separated.
 */
public class CollConfigFilterService {

	/**
	 * 归集方案 -> 源单过滤条件. Every scheme asked for has a list, empty if it puts no condition; the list
	 * is the caller's to add to.
	 */
	public Map<Long, List<QFilter>> getCollConfigFilterMap(List<DynamicObject> configs) {
		Map<Long, List<QFilter>> filterMap = new LinkedHashMap<>(16);
		List<Long> configIds = new ArrayList<>(configs.size());
		for (DynamicObject config : configs) {
			configIds.add(config.getLong("id"));
			// The map is pre-filled, so the get below is never null, and schemes with no filter
			// rows keep an empty list.
			filterMap.put(config.getLong("id"), new ArrayList<>(8));
		}
		QFilter configFilter = new QFilter("id", "in", configIds);
		// The query gives one row per filter entry. A scheme without entries gives null fields,
		// which the check below skips.
		for (DynamicObject row : QueryServiceHelper.query("cad_collconfig", "id,filterentry.filterfield,filterentry.compare,filterentry.filtervalue",
				configFilter.toArray())) {
			String field = row.getString("filterentry.filterfield");
			String compare = row.getString("filterentry.compare");
			if (CadEmptyUtils.isEmpty(field) || CadEmptyUtils.isEmpty(compare)) {
				continue;
			}
			String value = row.getString("filterentry.filtervalue");
			// The compare is trimmed and its case ignored, so this catches "in" and "not in". For
			// example, "A, B ,C" becomes [A, B, C], and the items stay strings.
			Object filterValue = compare.trim().toLowerCase().endsWith("in") && value != null
					? Arrays.asList(value.split("\\s*,\\s*")) : value;
			// The compare is passed on as stored, untrimmed.
			filterMap.get(row.getLong("id")).add(new QFilter(field, compare, filterValue));
		}
		return filterMap;
	}
}
