package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Cost objects (cad_costobject) and the rules (cad_costobjectrule) by which source bills find theirs.
 */
public class CostObjectHelper {

	/** 核算维度规则编码 -> 成本核算对象字段 */
	private static final Map<String, String> DIMENSION_FIELDS = new HashMap<>(16);

	static {
		// Codes not listed here are taken as field names as they stand by getCostObjectFields.
		DIMENSION_FIELDS.put("YDDH", "srcbillnumber");
		DIMENSION_FIELDS.put("YDHH", "srcbillrow");
		DIMENSION_FIELDS.put("CP", "material");
		DIMENSION_FIELDS.put("XMH", "projectnumber");
		DIMENSION_FIELDS.put("GZH", "tracknumber");
		DIMENSION_FIELDS.put("PZH", "configuredcode");
		DIMENSION_FIELDS.put("SCBH", "producenum");
		DIMENSION_FIELDS.put("PH", "lot");
	}

	/**
	 * The enabled cost object rules of the accounting org that apply to the cost centers. A rule without
	 * a cost center applies to the whole org and is keyed "org@biztype@dimension"; a rule of one of the
	 * cost centers is keyed "org@costcenter@biztype@dimension", the dimension being the rule's cost
	 * calculation dimension (costcalcdimension), by which a collection scheme finds its rule.
	 *
	 * @param orgId         核算组织
	 * @param costCenterIds 成本中心
	 * @return 规则标识 -> 成本核算对象规则
	 */
	public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, List<Long> costCenterIds) {
		// Keys split on "@" into 3 parts for an org-wide rule and 4 for a cost center's;
		// groupCostCenterByRules tells the two apart by that count. A later rule with the same key
		// replaces an earlier one.
		Map<String, DynamicObject> rules = new LinkedHashMap<>(16);
		QFilter filter = new QFilter("org", "=", orgId).and("enable", "=", Boolean.TRUE);
		for (DynamicObject rule : QueryServiceHelper.query("cad_costobjectrule",
				"id,costcenter,biztype,costcalcdimension,objrule,objruleass,objrulenameass,rulenumberext,rulenameext,sotype,rule", filter.toArray())) {
			long costCenterId = rule.getLong("costcenter");
			String tail = rule.getString("biztype") + "@" + rule.getLong("costcalcdimension");
			// Cost center 0 marks an org-wide rule. Rules of cost centers not in the list are
			// dropped, and with a null list only org-wide rules are kept.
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
		// Field values are joined with no separator, in this order. getCostObjectHashCodeBySrcBill
		// builds the source side the same way, so both sides must change together.
		String[] fields = costObjectFields.split(",");
		Map<String, Map<String, DynamicObject>> costObjects = new HashMap<>(16);
		for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,costcenter," + costObjectFields, filter.toArray())) {
			StringBuilder match = new StringBuilder();
			for (String field : fields) {
				match.append(costObject.getString(field.trim()));
			}
			// With cost centers, the org id and cost center id run together, e.g. org 100 and cost
			// center 205 give "100205". Callers must build the same key to look up.
			String key = costCenterIds == null ? String.valueOf(orgId) : String.valueOf(orgId) + costObject.getLong("costcenter");
			// Two cost objects with the same match string under one key leave only the later one
			// of the query.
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
			// The TreeMap orders the rule fields by name, e.g. {material, lot} gives the lot
			// source value then the material one. costObjectFields must list the fields in that
			// order. Rule fields naming no source field add nothing.
			for (String srcField : new TreeMap<>(ruleMappingMap).values()) {
				if (!CadEmptyUtils.isEmpty(srcField)) {
					match.append(srcBill.getString(srcField));
				}
			}
		}
		return match.toString();
	}

	/**
	 * As {@link #groupCostCenterByRules(List, Map)}, for the cost centers of the accounting org.
	 *
	 * @param orgId         核算组织
	 * @param costCenterIds 成本中心
	 * @param rulesMap      as {@link #getRulesMap} gives it
	 * @return 核算组织id + 计算方法 -> 成本中心
	 */
	public static Map<String, List<Long>> groupCostCenterByRules(Long orgId, List<Long> costCenterIds, Map<String, DynamicObject> rulesMap) {
		return groupCostCenterByRules(costCenterIds, rulesMap);
	}

	/**
	 * Groups the cost centers by the calculation method (biztype) of the cost object rules that apply to
	 * them: a cost center's own rules, or else the org-wide ones.
	 *
	 * @param costCenterIds 成本中心
	 * @param rulesMap      as {@link #getCostObjectRulesMap} gives it
	 * @return 核算组织id + 计算方法 (e.g. "100RO") -> 成本中心
	 */
	public static Map<String, List<Long>> groupCostCenterByRules(List<Long> costCenterIds, Map<String, DynamicObject> rulesMap) {
		Map<String, List<Long>> groups = new LinkedHashMap<>(8);
		// A cost center's own rules take precedence. The org-wide methods count only for a cost
		// center that has none of its own.
		for (Long costCenterId : costCenterIds) {
			Set<String> orgMethods = new LinkedHashSet<>(4);
			Set<String> orgWideMethods = new LinkedHashSet<>(4);
			for (String key : rulesMap.keySet()) {
				String[] parts = key.split("@");
				// Keys added by getRulesMap hold no "@" and split into one part, so neither branch
				// takes them.
				if (parts.length == 4 && parts[1].equals(String.valueOf(costCenterId))) {
					// Org id + biztype, e.g. "100" and "RO" give "100RO". The dimension part is
					// dropped, so rules differing only in dimension fall into one group.
					orgMethods.add(parts[0] + parts[2]);
				} else if (parts.length == 3) {
					orgWideMethods.add(parts[0] + parts[1]);
				}
			}
			// The sets drop duplicates, so a cost center is listed once per method. It appears in
			// several groups when it has several methods.
			for (String orgMethod : orgMethods.isEmpty() ? orgWideMethods : orgMethods) {
				groups.computeIfAbsent(orgMethod, k -> new ArrayList<>(16)).add(costCenterId);
			}
		}
		return groups;
	}

	/**
	 * The production order entries, of those given, that already have a cost object in one of the cost
	 * centers of the accounting org.
	 *
	 * @param orgId         核算组织
	 * @param costCenterIds 成本中心
	 * @param probillIds    生产工单分录
	 * @return 核算组织id -> 已生成成本核算对象的分录
	 */
	public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(Long orgId, List<Long> costCenterIds, List<Long> probillIds) {
		return getExistCostObjectManuEntryIdsMap(orgId, costCenterIds, probillIds, null);
	}

	/**
	 * As {@link #getExistCostObjectManuEntryIdsMap(Long, List, List)}, also putting each entry's cost
	 * center into probillCostcenterMap when one is given.
	 */
	public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(Long orgId, List<Long> costCenterIds, List<Long> probillIds,
			Map<Long, Long> probillCostcenterMap) {
		Map<String, Set<Long>> entryIdsMap = new HashMap<>(4);
		// All entries go under the single key of the org id. The map stays empty when no cost
		// object is found.
		QFilter filter = new QFilter("org", "=", orgId).and("costcenter", "in", costCenterIds).and("probill", "in", probillIds);
		for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "probill,costcenter", filter.toArray())) {
			entryIdsMap.computeIfAbsent(String.valueOf(orgId), k -> new HashSet<>(16)).add(costObject.getLong("probill"));
			if (probillCostcenterMap != null) {
				// An entry with cost objects in several cost centers keeps the cost center of the
				// last row queried.
				probillCostcenterMap.put(costObject.getLong("probill"), costObject.getLong("costcenter"));
			}
		}
		return entryIdsMap;
	}

	/**
	 * The unsettled cost objects of the batch method (SO) in the cost centers, each as
	 * "material@bomversion@auxpty@period" for sca and "material@bomversion@auxpty@producenum" otherwise
	 * (an empty BOM version or auxiliary property as 0).
	 *
	 * @return 核算组织id + 成本中心id -> 物料串
	 */
	public static Map<String, List<String>> getExistCostObjectMaterialMapForFP(Long orgId, List<Long> costCenterIds, String appNum) {
		QFilter filter = new QFilter("biztype", "=", CostObjectEnum.BIZTYPE_SO.getValue());
		filter.and("bizstatus", "=", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
		// sca tells batch cost objects apart by period, other apps by producenum.
		return getExistCostObjectMaterialMap(orgId, costCenterIds, filter, "sca".equals(appNum) ? "period" : "producenum");
	}

	/**
	 * The cost objects in the cost centers, each as "material@bomversion@auxpty" (an empty BOM version or
	 * auxiliary property as 0).
	 *
	 * @param includeSettled whether settled cost objects count too; else only the unsettled ones
	 * @return 核算组织id + 成本中心id -> 物料串
	 */
	public static Map<String, List<String>> getExistCostObjectMaterialMap(Long orgId, List<Long> costCenterIds, boolean includeSettled) {
		// A null filter means no condition on business status.
		QFilter filter = includeSettled ? null : new QFilter("bizstatus", "=", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
		return getExistCostObjectMaterialMap(orgId, costCenterIds, filter, null);
	}

	private static Map<String, List<String>> getExistCostObjectMaterialMap(Long orgId, List<Long> costCenterIds, QFilter more, String tailField) {
		// more may be null when settled cost objects are included.
		QFilter filter = new QFilter("org", "=", orgId).and("costcenter", "in", costCenterIds).and(more);
		String fields = "costcenter,material,bomversion,auxpty" + (tailField == null ? "" : "," + tailField);
		Map<String, List<String>> materialMap = new HashMap<>(16);
		for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", fields, filter.toArray())) {
			// Reference ids, e.g. material 501 with no BOM version and auxiliary property 7, give
			// "501@0@7". The key is org id and cost center id run together, e.g. "100205".
			String mat = costObject.getLong("material") + "@" + costObject.getLong("bomversion") + "@" + costObject.getLong("auxpty");
			if (tailField != null) {
				mat = mat + "@" + costObject.getString(tailField);
			}
			materialMap.computeIfAbsent(String.valueOf(orgId) + costObject.getLong("costcenter"), k -> new ArrayList<>(16)).add(mat);
		}
		return materialMap;
	}

	/**
	 * The materials, of those given, that use auxiliary properties of which one affects the cost.
	 *
	 * @param materialIds 物料
	 * @return 辅助属性影响核算的物料
	 */
	public static Set<Long> getAffectPriceDs(Set<Long> materialIds) {
		Set<Long> ids = new HashSet<>(16);
		QFilter filter = new QFilter("id", "in", materialIds).and("isuseauxpty", "=", Boolean.TRUE)
				.and("auxptyentry.isaffectprice", "=", Boolean.TRUE);
		// The ids are cast to Long, as the primary keys of bd_material are.
		QueryServiceHelper.queryPrimaryKeys("bd_material", filter.toArray(), null, -1).forEach(id -> ids.add((Long) id));
		return ids;
	}

	/**
	 * The cost object fields of a cost object dimension: its comma separated calculation rule codes (源单单号
	 * YDDH, 源单行号 YDHH, 产品 CP, 项目号 XMH, 跟踪号 GZH, 配置号 PZH, 生产编号 SCBH, 批号 PH) as the fields
	 * that hold them, and any other item as a field name itself.
	 *
	 * @param dimension 核算维度
	 * @return 成本核算对象字段
	 */
	public static List<String> getCostObjectFields(String dimension) {
		List<String> fields = new ArrayList<>(8);
		if (CadEmptyUtils.isEmpty(dimension)) {
			return fields;
		}
		// Blank items are skipped, and a field reached twice is kept once at its first place. For
		// example, "CP, PH,CP,xyz" gives [material, lot, xyz].
		for (String item : dimension.split(",")) {
			String code = item.trim();
			String field = code.isEmpty() ? null : DIMENSION_FIELDS.getOrDefault(code, code);
			if (field != null && !fields.contains(field)) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * The match string of a bill by the given fields, as {@link #getExistCostObjectMap} keys the cost
	 * objects: the fields' values in order, a reference as its id.
	 *
	 * @param bill      单据
	 * @param fields    字段
	 * @param separator 字段分隔符
	 * @return 匹配串
	 */
	public static String getCostObjectStr(DynamicObject bill, String fields, String separator) {
		StringBuilder match = new StringBuilder();
		// String.split takes the separator as a regular expression, so characters such as "|" or
		// "." must be escaped.
		for (String field : fields.split(separator)) {
			Object value = bill.get(field.trim());
			// A reference adds its primary key and a null value adds "null", so the string lines
			// up with one built from ids.
			match.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		}
		return match.toString();
	}

	/**
	 * Moves cost objects to other cost centers.
	 *
	 * @param updateCenterObjs "成本核算对象id@成本中心id" items
	 */
	public static void updateCostObject(Set<String> updateCenterObjs) {
		List<DynamicObject> costObjects = new ArrayList<>(updateCenterObjs.size());
		for (String item : updateCenterObjs) {
			// Each item is "costObjectId@costCenterId". Ids that load no cost object are skipped,
			// and the rest are saved in one call.
			String[] parts = item.split("@");
			DynamicObject costObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(parts[0]), "cad_costobject");
			if (costObject != null) {
				costObject.set("costcenter", Long.valueOf(parts[1]));
				costObjects.add(costObject);
			}
		}
		SaveServiceHelper.save(costObjects.toArray(new DynamicObject[0]));
	}

	/**
	 * The cost objects, of those given, that are settled (their business status is no longer unsettled).
	 *
	 * @param costObjectIds 成本核算对象
	 * @return 已结算的成本核算对象
	 */
	public static List<Long> getSettlCostObject(List<Long> costObjectIds) {
		List<Long> ids = new ArrayList<>(16);
		// Any business status other than unsettled counts as settled.
		QFilter filter = new QFilter("id", "in", costObjectIds).and("bizstatus", "!=", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
		QueryServiceHelper.queryPrimaryKeys("cad_costobject", filter.toArray(), null, -1).forEach(id -> ids.add((Long) id));
		return ids;
	}

	/**
	 * The cost object rules of the accounting org for the cost centers, as {@link #getCostObjectRulesMap}
	 * gives them; each rule is also found under the key a caller without collection schemes looks it up
	 * by: org id followed by the cost center id for a cost center's rule, the org id alone for an org-wide
	 * one (the first such rule of each).
	 *
	 * @param orgId         核算组织
	 * @param costCenterIds 成本中心
	 * @return 规则标识 -> 成本核算对象规则
	 */
	public static Map<String, DynamicObject> getRulesMap(Long orgId, List<Long> costCenterIds) {
		Map<String, DynamicObject> rules = getCostObjectRulesMap(orgId, costCenterIds);
		// Values are copied first because adding keys while iterating the map's own values would
		// fail. putIfAbsent keeps the first rule per key, e.g. "100205" for cost center 205 of org
		// 100 and "100" for the org.
		new ArrayList<>(rules.values()).forEach(rule -> rules.putIfAbsent(rule.getLong("costcenter") == 0L ? String.valueOf(orgId)
				: String.valueOf(orgId) + rule.getLong("costcenter"), rule));
		return rules;
	}

	/**
	 * The cost center mapping, of those of a source, that is effective on the date: effective from its
	 * effect date up to (not including) its expiry date; an empty date takes the first mapping.
	 *
	 * @param date    源单日期
	 * @param centers 来源的成本中心对应关系 (id, orgid, effectdate, expdate)
	 * @return 成本中心对应关系; null when none is effective
	 */
	public static DynamicObject getCostCenterBySrcBillDate(Date date, List<DynamicObject> centers) {
		if (centers == null) {
			return null;
		}
		for (DynamicObject center : centers) {
			// Effect date is inclusive and expiry date exclusive. Without a date the first mapping
			// in list order is taken, and an empty list gives null.
			if (date == null || !center.getDate("effectdate").after(date) && center.getDate("expdate").after(date)) {
				return center;
			}
		}
		return null;
	}

	/**
	 * Whether the cost object is settled (its business status is no longer unsettled).
	 *
	 * @param costObjectId 成本核算对象
	 * @return 是否已结算
	 */
	public static boolean isSettlement(long costObjectId) {
		return !getSettlCostObject(Collections.singletonList(costObjectId)).isEmpty();
	}

	/**
	 * The material (bd_material) of the id.
	 *
	 * @param materialId 物料
	 * @return 物料; null when there is none
	 */
	public static DynamicObject getMaterialById(Long materialId) {
		// Read through the cache, so repeated calls for one material avoid a query each.
		return materialId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
	}

	/**
	 * The auxiliary property that a cost object takes: the given one when the material uses auxiliary
	 * properties of which one affects the cost, else none (0).
	 *
	 * @param material 物料
	 * @param auxpty   源单辅助属性
	 * @return 辅助属性id; 0 for none
	 */
	public static Long getEffectCostAuxpty(DynamicObject material, DynamicObject auxpty) {
		if (material == null || auxpty == null) {
			return 0L;
		}
		// One query per call; getEffectCostAuxptyNew uses a map built once for many materials
		// instead.
		return getAffectPriceDs(Collections.singleton(material.getLong("id"))).isEmpty() ? 0L : auxpty.getLong("id");
	}

	/**
	 * As {@link #getEffectCostAuxpty(DynamicObject, DynamicObject)}, with whether each material's
	 * auxiliary properties affect the cost given by {@link #getAssistMap}.
	 *
	 * @param material    物料
	 * @param auxpty      源单辅助属性
	 * @param materialMap 物料 -> 辅助属性是否影响核算
	 * @param calMethod   计算方法
	 * @return 辅助属性id; 0 for none
	 */
	public static Long getEffectCostAuxptyNew(DynamicObject material, DynamicObject auxpty, Map<Long, Boolean> materialMap, String calMethod) {
		if (material == null || auxpty == null) {
			return 0L;
		}
		// A material missing from the map gets no auxiliary property (0).
		return Boolean.TRUE.equals(materialMap.get(material.getLong("id"))) ? auxpty.getLong("id") : 0L;
	}

	/**
	 * Whether the auxiliary properties of each material affect the cost, as {@link #getAffectPriceDs}
	 * tells.
	 *
	 * @param materialIds 物料
	 * @param orgId       核算组织
	 * @return 物料 -> 辅助属性是否影响核算
	 */
	public static Map<Long, Boolean> getAssistMap(Set<Long> materialIds, Long orgId) {
		Set<Long> affect = getAffectPriceDs(materialIds);
		Map<Long, Boolean> assistMap = new HashMap<>(16);
		// Every given material gets an entry, false when its auxiliary properties do not affect
		// the cost.
		materialIds.forEach(id -> assistMap.put(id, affect.contains(id)));
		return assistMap;
	}

	/**
	 * The auxiliary property of a production order entry: its auxproperty in the tree entry of the
	 * order entity (pom_mftorder or om_mftorder).
	 *
	 * @param billType 工单实体
	 * @param entryId  工单分录
	 * @return 辅助属性; null when it has none
	 */
	public static DynamicObject getAuxptyByManuBill(String billType, long entryId) {
		DynamicObject entry = QueryServiceHelper.queryOne(billType, "treeentryentity.auxproperty auxpty",
				new QFilter[]{new QFilter("treeentryentity.id", "=", entryId)});
		// An auxiliary property id of 0 means none, so nothing is loaded.
		return entry == null || entry.getLong("auxpty") == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(entry.getLong("auxpty"), "bd_flexauxprop");
	}

	/**
	 * The work center of the operations of production order entries: of the first valid operation of
	 * their audited operation plan (sfc_manftech for pom_mftorder, om_mfttechnics for om_mftorder).
	 *
	 * @param manuBills 工单分录行 (entryId, billtype)
	 * @return 工单分录 -> 工作中心
	 */
	public static Map<Long, Long> getManuEntryIdAndWorkCenterMap(DynamicObjectCollection manuBills) {
		Map<String, Set<Long>> entityEntryIds = new HashMap<>(2);
		for (DynamicObject manuBill : manuBills) {
			// Any bill type other than om_mftorder takes the sfc_manftech plan.
			String entity = "om_mftorder".equals(manuBill.getString("billtype")) ? "om_mfttechnics" : "sfc_manftech";
			entityEntryIds.computeIfAbsent(entity, k -> new HashSet<>(16)).add(manuBill.getLong("entryId"));
		}
		Map<Long, Long> workCenterMap = new HashMap<>(16);
		entityEntryIds.forEach((entity, entryIds) -> {
			QFilter filter = new QFilter("mftentryseq.id", "in", entryIds).and("billstatus", "=", "C").and("oprentryentity.oprinvalid", "=", Boolean.FALSE);
			for (DynamicObject opr : QueryServiceHelper.query(entity, "mftentryseq.id entryid,oprentryentity.oprworkcenter workcenter", filter.toArray())) {
				// The first row per entry wins, so which operation counts follows the query's row
				// order. Entries with no audited plan are absent.
				workCenterMap.putIfAbsent(opr.getLong("entryid"), opr.getLong("workcenter"));
			}
		});
		return workCenterMap;
	}

	/**
	 * The effective mappings (bos_costcentersourcemap) of the cost centers from the sources of production
	 * order entries: their org, their work center (or that of their operations) and their production
	 * department, for the import time scope.
	 *
	 * @param manuBills       工单分录行 (org, workcenter, producedept, entryId)
	 * @param costCenterIds   成本中心
	 * @param workCenterMap   工单分录 -> 工序工作中心
	 * @param importScopeDate 引入时间范围
	 * @return "sourcedata@sourcetype" -> 成本中心对应关系 (id, costcenter, orgid, effectdate, expdate)
	 */
	public static Map<String, List<DynamicObject>> getCenterByManuBill(DynamicObject[] manuBills, ArrayList<Long> costCenterIds,
			Map<Long, Long> workCenterMap, List<Map<String, Date>> importScopeDate) {
		Set<Long> sourceData = new HashSet<>(16);
		for (DynamicObject manuBill : manuBills) {
			sourceData.add(manuBill.getLong("org"));
			sourceData.add(manuBill.getLong("workcenter"));
			sourceData.add(manuBill.getLong("producedept"));
			// Entries without an operation work center add 0 as a source.
			sourceData.add(workCenterMap.getOrDefault(manuBill.getLong("entryId"), 0L));
		}
		Map<String, List<DynamicObject>> centers = new HashMap<>(16);
		// The sources are gathered first, but without an import scope no mapping is looked up and
		// the map is empty.
		if (CadEmptyUtils.isEmpty(importScopeDate)) {
			return centers;
		}
		QFilter dateFilter = null;
		for (Map<String, Date> scope : importScopeDate) {
			// A mapping counts when its effective range overlaps any scope: it starts before the
			// scope ends and expires after it starts.
			QFilter scopeFilter = new QFilter("effectdate", "<", scope.get("end")).and("expdate", ">", scope.get("start"));
			dateFilter = dateFilter == null ? scopeFilter : dateFilter.or(scopeFilter);
		}
		QFilter filter = new QFilter("entryentity.sourcedata", "in", sourceData).and("costcenter", "in", costCenterIds)
				.and("costcenter.enable", "=", Boolean.TRUE);
		// The alias "costcenter id" makes each row's id the cost center id, as the callers of
		// getCostCenterBySrcBillDate read it.
		for (DynamicObject center : QueryServiceHelper.query("bos_costcentersourcemap",
				"costcenter id,costcenter,costcenter.accountorg orgid,effectdate,expdate,entryentity.sourcetype sourcetype,entryentity.sourcedata sourcedata",
				new QFilter[]{filter, dateFilter})) {
			// Key as "sourcedata@sourcetype", e.g. "300@bos_org". getCostCenter looks up bos_org,
			// mpdm_workcentre and bos_adminorg.
			centers.computeIfAbsent(center.getLong("sourcedata") + "@" + center.getString("sourcetype"), k -> new ArrayList<>(2)).add(center);
		}
		return centers;
	}

	/**
	 * The cost center mapping of a production order entry on its transmit date: by its org, else by the
	 * work center of its operations (or its own), else by its production department.
	 *
	 * @param manuBill      工单分录行
	 * @param costInfo      as {@link #getCenterByManuBill} gives it
	 * @param workCenterMap 工单分录 -> 工序工作中心
	 * @return 成本中心对应关系 (costcenter, orgid); null when none
	 */
	public static DynamicObject getCostCenter(DynamicObject manuBill, Map<String, List<DynamicObject>> costInfo, Map<Long, Long> workCenterMap) {
		Date date = manuBill.getDate("transmittime");
		// The operation's work center takes precedence over the entry's own.
		long workCenter = workCenterMap.getOrDefault(manuBill.getLong("entryId"), manuBill.getLong("workcenter"));
		// Order of precedence: org, then work center, then production department. Without a
		// transmit time each list's first mapping is taken.
		DynamicObject center = getCostCenterBySrcBillDate(date, costInfo.get(manuBill.getLong("org") + "@bos_org"));
		if (center == null) {
			center = getCostCenterBySrcBillDate(date, costInfo.get(workCenter + "@mpdm_workcentre"));
		}
		return center != null ? center : getCostCenterBySrcBillDate(date, costInfo.get(manuBill.getLong("producedept") + "@bos_adminorg"));
	}

	/**
	 * The condition that production orders come from the cost centers' sources: their entries, their org
	 * or their production department.
	 *
	 * @param entryIds    工单分录
	 * @param orgIds      生产组织
	 * @param adminOrgIds 生产部门
	 * @param treeEntry   whether the entries are the order's tree entries (treeentryentity) rather than
	 *                    its bill entries (billentry)
	 * @return 条件; null when there is no source
	 */
	public static QFilter getWcOrOrgOrAoQFByWay(List<Long> entryIds, List<Long> orgIds, List<Long> adminOrgIds, boolean treeEntry) {
		String entry = treeEntry ? "treeentryentity" : "billentry";
		QFilter filter = null;
		// The given sources are ORed. Empty lists add no condition, and with all of them empty the
		// result is null, which callers must handle.
		for (Object[] source : new Object[][]{{entry + ".id", entryIds}, {"org", orgIds}, {entry + ".producedept", adminOrgIds}}) {
			if (!CadEmptyUtils.isEmpty(source[1])) {
				QFilter sourceFilter = new QFilter((String) source[0], "in", source[1]);
				filter = filter == null ? sourceFilter : filter.or(sourceFilter);
			}
		}
		return filter;
	}

	/**
	 * The audited cost objects of the accounting org (for sca the unsettled ones) by cost center and
	 * product: "costcenter@material@bomversion@auxpty", and also without the cost center, an empty BOM
	 * version or auxiliary property as 0.
	 *
	 * @param orgId         核算组织
	 * @param costCenterIds 成本中心
	 * @param appNum        应用编码
	 * @return 物料串 -> 成本核算对象
	 */
	public static Map<String, DynamicObject> getExistCostObjectMapForMaterial(Long orgId, List<Long> costCenterIds, String appNum) {
		QFilter filter = new QFilter("org", "=", orgId).and("costcenter", "in", costCenterIds).and("billstatus", "=", "C");
		if ("sca".equals(appNum)) {
			filter.and("bizstatus", "=", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
		}
		Map<String, DynamicObject> costObjects = new HashMap<>(16);
		for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,costcenter,material,bomversion,auxpty,probill",
				filter.toArray())) {
			String mat = costObject.getLong("material") + "@" + costObject.getLong("bomversion") + "@" + costObject.getLong("auxpty");
			// Each cost object is keyed with its cost center, e.g. "205@501@0@7", and without,
			// "501@0@7". The key without cost center holds the last such object queried over all
			// the cost centers.
			costObjects.put(costObject.getLong("costcenter") + "@" + mat, costObject);
			costObjects.put(mat, costObject);
		}
		return costObjects;
	}

	/**
	 * The rule mapping of a collection configuration scheme (its ruleentry), as
	 * {@link CollConfigMappingService#getCollConfigRuleMappingMap} gives it: a field of the cost object
	 * rule to the source field that gives it, for the rule fields that name one.
	 *
	 * @param config    归集方案
	 * @param withEmpty unused: rule fields that name no source field are left out
	 * @return 规则字段 -> 源单字段
	 */
	public static Map<String, String> getCollConfigRuleMappingMap(DynamicObject config, Boolean withEmpty) {
		return new CollConfigMappingService().getCollConfigRuleMappingMap(Collections.singletonList(config)).get(config.getLong("id"));
	}

	/**
	 * The audited cost objects of a calculation method (biztype) of the accounting org, by the values of
	 * the given fields as {@link #getCostObjectHashCodeBySrcBill} matches a source row to them.
	 *
	 * @param orgId            核算组织
	 * @param costCenterIds    成本中心; null for all of the org
	 * @param costObjectFields 匹配字段, comma separated in the order of the rule fields
	 * @param calMethod        计算方法
	 * @return org id + cost center id + calculation method (org id alone without cost centers) -> match string -> cost object
	 */
	public static Map<String, Map<String, DynamicObject>> getEcaExistCostObjectMap(Long orgId, List<Long> costCenterIds,
			String costObjectFields, String calMethod) {
		QFilter filter = new QFilter("org", "=", orgId).and("billstatus", "=", "C").and("biztype", "=", calMethod);
		if (costCenterIds != null) {
			filter.and("costcenter", "in", costCenterIds);
		}
		String[] fields = costObjectFields.split(",");
		Map<String, Map<String, DynamicObject>> costObjects = new HashMap<>(16);
		for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,costcenter,material," + costObjectFields, filter.toArray())) {
			StringBuilder match = new StringBuilder();
			for (String field : fields) {
				match.append(costObject.getString(field.trim()));
			}
			// Without cost centers the key is the org id alone. Otherwise org, cost center and
			// method run together, e.g. "100205RO".
			String key = costCenterIds == null ? String.valueOf(orgId) : orgId + String.valueOf(costObject.getLong("costcenter")) + calMethod;
			costObjects.computeIfAbsent(key, k -> new HashMap<>(16)).put(match.toString(), costObject);
		}
		return costObjects;
	}
}
