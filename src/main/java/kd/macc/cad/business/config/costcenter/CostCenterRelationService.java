package kd.macc.cad.business.config.costcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;

/**
 * 成本中心来源: where cost centers take their source bills from. A cost center source mapping
 * (bos_costcentersourcemap) names a cost center, the dates it is effective in (effectdate to expdate) and,
 * in its entries, the source data: a work center (mpdm_workcentre), a department (bos_adminorg) or a
 * business org (bos_org), by sourcetype and sourcedata.
 */
public class CostCenterRelationService {

	/**
	 * The source mappings of the cost centers that are effective within the import time scope.
	 *
	 * @param costCenterIds   成本中心
	 * @param importScopeDate 引入时间范围 ("start", "end")
	 * @return "sourcetype@sourcedata" -> the mapping rows (costcenter, effectdate, expdate) of that source data
	 */
	public Map<String, List<DynamicObject>> getCostCenterSourceDataMap(Long[] costCenterIds, List<Map<String, Date>> importScopeDate) {
		// Insertion order follows the query rows, and CommonBillTransfer.getCostCenter takes the
		// first key that matches, so this order decides which cost center a source id maps to.
		Map<String, List<DynamicObject>> sourceDataMap = new LinkedHashMap<>(16);
		QFilter dateFilter = CostCenterHelper.getImportScopeDateFilter(importScopeDate);
		// costCenterIds must not be null, because Arrays.asList throws on a null array.
		QFilter costCenterFilter = new QFilter("costcenter", "in", Arrays.asList(costCenterIds));
		for (DynamicObject row : QueryServiceHelper.query("bos_costcentersourcemap",
				"costcenter,effectdate,expdate,entryentity.sourcetype sourcetype,entryentity.sourcedata sourcedata",
				new QFilter[]{costCenterFilter, dateFilter})) {
			// Rows without a source type are skipped, so a mapping with no entries adds no key.
			if (row.get("sourcetype") != null) {
				// For example, type "t" with data 1001 gives the key "t@1001". Several mapping
				// rows with the same source data, from other cost centers or other dates, share
				// one list.
				sourceDataMap.computeIfAbsent(row.getString("sourcetype") + "@" + row.getLong("sourcedata"), k -> new ArrayList<>(2)).add(row);
			}
		}
		return sourceDataMap;
	}

	/**
	 * The condition that a source field of the bills names one of the cost centers' source data: a work
	 * center, a department or a business org (ids are unique across them).
	 *
	 * @param workCenterIds 工作中心
	 * @param adminOrgIds   部门
	 * @param bosOrgIds     业务组织
	 * @param srcField      源单字段
	 * @param sourceEntity  源单
	 * @return the condition; null when there is no source data
	 */
	public QFilter getWcOrOrgOrAoQFByWay(Set<Long> workCenterIds, Set<Long> adminOrgIds, Set<Long> bosOrgIds, String srcField,
			String sourceEntity) {
		Set<Long> sourceData = new HashSet<>(16);
		// Null sets are passed over, so any of the three may be null.
		for (Set<Long> ids : Arrays.asList(workCenterIds, adminOrgIds, bosOrgIds)) {
			if (ids != null) {
				sourceData.addAll(ids);
			}
		}
		return sourceData.isEmpty() ? null : new QFilter(srcField, "in", sourceData);
	}
}
