package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.dto.SubElementAndMatReturnDataParam;
import kd.macc.cad.common.dto.SubElementAndMatReturnDataParam.Rule;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Cost elements and sub-elements of materials: the rules (aca_subelementandmat) that give a material, or
 * the material group it is classified under, a sub-element of the org, and the element above each
 * sub-element (cad_elementdetail).
 */
public class ElementHelper {

	/**
	 * The element and sub-element ({element, sub-element}) of each material under the org's rules valid
	 * today, by material id, as the sub-element service resolves them. With isGetDefSubElement false a
	 * material no rule covers has no entry; with true it gets the default sub-element of the material
	 * element.
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds, boolean isGetDefSubElement) {
		// The service returns an untyped result, hence the unchecked cast. Rules are checked
		// against the current time, not a booking date.
		return (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService",
				"getSubElementByOrg", orgId, materialIds, TimeServiceHelper.now(), isGetDefSubElement);
	}

	/**
	 * Reads, in one go, the audited rules of the org that are valid on some day from startDate to endDate
	 * and concern the materials or a group they are classified under, and the default sub-element of the
	 * material element; {@link #matToSubEleAndEle} then resolves each material and date from them.
	 * Groups are taken under the given classification standard, or (null) under each rule's own standard,
	 * the default one when the rule names none. Nothing is read for no materials.
	 */
	public static SubElementAndMatReturnDataParam getAcaSubElementByOrg(Long orgId, Long groupStandardId,
			Set<Long> materialIds, Date startDate, Date endDate) {
		SubElementAndMatReturnDataParam data = new SubElementAndMatReturnDataParam();
		if (CadEmptyUtils.isEmpty(materialIds)) {
			return data;
		}
		QFilter filter = new QFilter("org", "=", orgId);
		// Only audited rules (status C) count.
		filter.and("status", "=", "C");
		// These two conditions together keep the rules whose validity overlaps [startDate,
		// endDate]. For example, a rule valid 1–31 March passes for a range of 15 March to 15
		// April.
		filter.and("effectdate", "<=", endDate);
		filter.and("expdate", ">=", startDate);
		DynamicObject[] bills = BusinessDataServiceHelper.load("aca_subelementandmat",
				"subelement,groupstandard,effectdate,expdate,entryentity.material,entryentity.materialgroup", filter.toArray());
		Set<Long> subElementIds = new HashSet<>(16);
		Set<Long> standardIds = new HashSet<>(16);
		for (DynamicObject bill : bills) {
			Long subElementId = bill.getLong("subelement.id");
			// A rule without a sub-element is skipped whole: its materials, groups and standard
			// are ignored.
			if (CadEmptyUtils.isEmpty(subElementId)) {
				continue;
			}
			subElementIds.add(subElementId);
			Long standardId = groupStandardId == null ? bill.getLong("groupstandard.id") : groupStandardId;
			standardIds.add(CadEmptyUtils.isEmpty(standardId) ? MaterialGroupHelper.DEFAULT_STANDARD : standardId);
			// the element is filled in below, once for all sub-elements
			Rule rule = new Rule(bill.getDate("effectdate"), bill.getDate("expdate"), new Long[]{0L, subElementId});
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entries) {
				Long materialId = entry.getLong("material.id");
				if (!CadEmptyUtils.isEmpty(materialId)) {
					// An entry naming a material is a material rule even if it also names a group.
					data.addMatRule(materialId, rule);
				} else if (!CadEmptyUtils.isEmpty(entry.getLong("materialgroup.id"))) {
					data.addGroupRule(entry.getString("materialgroup.longnumber"), rule);
				}
			}
		}
		Map<Long, Long> subEleToEle = new HashMap<>(16);
		if (!subElementIds.isEmpty()) {
			for (DynamicObject rel : QueryServiceHelper.query("cad_elementdetail", "element,subelement",
					new QFilter("subelement", "in", subElementIds).toArray())) {
				subEleToEle.put(rel.getLong("subelement"), rel.getLong("element"));
			}
		}
		for (List<Rule> rules : data.getMatRules().values()) {
			// A sub-element with no cad_elementdetail row leaves the element null.
			rules.forEach(rule -> rule.eleAndSubEle[0] = subEleToEle.get(rule.eleAndSubEle[1]));
		}
		for (List<Rule> rules : data.getGroupRules().values()) {
			rules.forEach(rule -> rule.eleAndSubEle[0] = subEleToEle.get(rule.eleAndSubEle[1]));
		}
		// Material group long numbers are read only when some group rule exists, since only group
		// matching needs them.
		if (!data.getGroupRules().isEmpty()) {
			data.getMatGroups().putAll(MaterialGroupHelper.getGroupLongNumbers(materialIds, standardIds));
			data.setGroupDlm(MaterialGroupHelper.getLongNumberDLM());
		}
		// The default is not limited to the org; it is the material element's sub-element that is
		// flagged as default.
		QFilter defFilter = new QFilter("element", "=", ElementConstant.MATERIAL_ID);
		defFilter.and("subelement.defaultvalue", "=", true);
		DynamicObject def = QueryServiceHelper.queryOne("cad_elementdetail", "element,subelement", defFilter.toArray());
		// Without a default row, a material that no rule covers resolves to null.
		if (def != null) {
			data.setDefaultEleAndSubEle(new Long[]{def.getLong("element"), def.getLong("subelement")});
		}
		return data;
	}

	/**
	 * The element and sub-element (value0, value1) of a material on a date: the last rule read for the
	 * material itself that is valid on the date; else the last valid rule of the nearest group it is
	 * classified under (the longest rule group number that is its group's long number or a leading part
	 * of it); else the default; null without a default. The rules are kept per material and group, so
	 * every version, auxiliary property and manufacturing org of a material gets the same pair.
	 */
	public static Pair<Long, Long> matToSubEleAndEle(Long materialId, Long matVersionId, Long auxptyId, Long manuorgId,
			Date bookDate, SubElementAndMatReturnDataParam data) {
		// Group rules are looked at only when no rule of the material itself is valid on the date.
		Long[] eleAndSubEle = validRule(data.getMatRules().get(materialId), bookDate);
		if (eleAndSubEle == null) {
			String selectGroup = null;
			String dlm = data.getGroupDlm();
			for (String groupNumber : data.getMatGroups().getOrDefault(materialId, new HashSet<>())) {
				for (Map.Entry<String, List<Rule>> groupRule : data.getGroupRules().entrySet()) {
					String ruleGroup = groupRule.getKey();
					Long[] valid = validRule(groupRule.getValue(), bookDate);
					// Adding the delimiter stops false prefixes. Were it ".", group "01.02.03"
					// would match rules "01" and "01.02", but "010" would not match "01".
					if (valid != null && (groupNumber.equals(ruleGroup) || groupNumber.startsWith(ruleGroup + dlm))
							&& (selectGroup == null || selectGroup.length() < ruleGroup.length())) {
						selectGroup = ruleGroup;
						eleAndSubEle = valid;
					}
				}
			}
		}
		if (eleAndSubEle == null) {
			eleAndSubEle = data.getDefaultEleAndSubEle();
		}
		// Returns a new Pair, so callers never hold the shared rule array.
		return eleAndSubEle == null ? null : new Pair<>(eleAndSubEle[0], eleAndSubEle[1]);
	}

	/**
	 * The key of a material combination in the maps of the sub-element service:
	 * material@version@auxpty@manuorg, an empty part written as 0, and "@" plus the date's millis when a
	 * date is given.
	 */
	public static String getStrKey(String materialId, Long matVersionId, Long auxptyId, Long manuorgId, Date date) {
		// Example: ("100", null, 5L, 7L, null) gives "100@0@5@7", and a date adds a fifth part.
		String key = materialId + "@" + (CadEmptyUtils.isEmpty(matVersionId) ? 0L : matVersionId);
		key = key + "@" + (CadEmptyUtils.isEmpty(auxptyId) ? 0L : auxptyId);
		key = key + "@" + (CadEmptyUtils.isEmpty(manuorgId) ? 0L : manuorgId);
		if (date != null) {
			key = key + "@" + date.getTime();
		}
		return key;
	}

	/**
	 * The last valid rule in read order wins, not the one with the latest effect date.
	 */
	private static Long[] validRule(List<Rule> rules, Date date) {
		Long[] eleAndSubEle = null;
		if (rules != null) {
			for (Rule rule : rules) {
				if (rule.isValid(date)) {
					eleAndSubEle = rule.eleAndSubEle;
				}
			}
		}
		return eleAndSubEle;
	}
}
