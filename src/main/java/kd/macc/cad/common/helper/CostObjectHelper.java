package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Cost objects (cad_costobject) and the rules (cad_costobjectrule) by which source bills find theirs.
 */
public class CostObjectHelper {

	/**
	 * The enabled cost object rules of the accounting org that apply to the cost centers. A rule without
	 * a cost center applies to the whole org and is keyed "org@biztype@rule"; a rule of one of the cost
	 * centers is keyed "org@costcenter@biztype@rule".
	 *
	 * @param orgId         核算组织
	 * @param costCenterIds 成本中心
	 * @return 规则标识 -> 成本核算对象规则
	 */
	public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, List<Long> costCenterIds) {
		Map<String, DynamicObject> rules = new LinkedHashMap<>(16);
		QFilter filter = new QFilter("org", "=", orgId).and("enable", "=", Boolean.TRUE);
		for (DynamicObject rule : BusinessDataServiceHelper.load("cad_costobjectrule", "id", filter.toArray())) {
			long costCenterId = rule.getLong("costcenter");
			String tail = rule.getString("biztype") + "@" + rule.getLong("id");
			if (costCenterId == 0L) {
				rules.put(orgId + "@" + tail, rule);
			} else if (costCenterIds != null && costCenterIds.contains(costCenterId)) {
				rules.put(orgId + "@" + costCenterId + "@" + tail, rule);
			}
		}
		return rules;
	}

	/**
	 * The audited cost objects of the accounting org by the values of the given fields, as a source bill
	 * gives them in {@link #getCostObjectHashCodeBySrcBill}. For sca only unsettled cost objects count.
	 *
	 * @param orgId            核算组织
	 * @param costCenterIds    成本中心; null for all of the org
	 * @param costObjectFields 匹配字段, comma separated in the order of the rule fields
	 * @param appNum           应用编码
	 * @return org id (followed by the cost center id when cost centers are given) -> match string -> cost object
	 */
	public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long orgId, List<Long> costCenterIds,
			String costObjectFields, String appNum) {
		return getExistCostObjectMap(orgId, costCenterIds, costObjectFields, appNum, null);
	}

	/**
	 * As {@link #getExistCostObjectMap(Long, List, String, String)}, limited to the cost objects of the
	 * production order entries when they are given.
	 */
	public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long orgId, List<Long> costCenterIds,
			String costObjectFields, String appNum, List<Long> manuEntryIds) {
		QFilter filter = new QFilter("org", "=", orgId).and("billstatus", "=", "C");
		if (costCenterIds != null) {
			filter.and("costcenter", "in", costCenterIds);
		}
		if (!CadEmptyUtils.isEmpty(manuEntryIds)) {
			filter.and("probill", "in", manuEntryIds);
		}
		if ("sca".equals(appNum)) {
			filter.and("bizstatus", "=", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
		}
		String[] fields = costObjectFields.split(",");
		Map<String, Map<String, DynamicObject>> costObjects = new HashMap<>(16);
		for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,costcenter," + costObjectFields, filter.toArray())) {
			StringBuilder match = new StringBuilder();
			for (String field : fields) {
				match.append(costObject.getString(field.trim()));
			}
			String key = costCenterIds == null ? String.valueOf(orgId) : String.valueOf(orgId) + costObject.getLong("costcenter");
			costObjects.computeIfAbsent(key, k -> new HashMap<>(16)).put(match.toString(), costObject);
		}
		return costObjects;
	}

	/**
	 * The match string of a source bill row: the values of the source fields that the rule fields map to,
	 * in the order of the rule fields, as {@link #getExistCostObjectMap} keys the cost objects.
	 *
	 * @param srcBill          源单行
	 * @param ruleMappingMap   规则字段 -> 源单字段
	 * @return 匹配串; empty without rule fields
	 */
	public static String getCostObjectHashCodeBySrcBill(DynamicObject srcBill, Map<String, String> ruleMappingMap) {
		StringBuilder match = new StringBuilder();
		if (ruleMappingMap != null) {
			for (String srcField : new TreeMap<>(ruleMappingMap).values()) {
				if (!CadEmptyUtils.isEmpty(srcField)) {
					match.append(srcBill.getString(srcField));
				}
			}
		}
		return match.toString();
	}
}
