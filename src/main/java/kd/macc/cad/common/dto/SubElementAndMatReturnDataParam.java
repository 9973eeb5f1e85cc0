package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The material to sub-element rules of an org, read once for a span of dates, from which each material
 * and date is then resolved to its element and sub-element without another query.
 */
public class SubElementAndMatReturnDataParam {

	/** One rule: valid from effectDate to expDate (both inclusive), giving element and sub-element. */
	public static class Rule {
		public final Date effectDate;
		public final Date expDate;
		/**
		 * The array is kept as given, not copied, so changing it afterwards changes the rule.
		 */
		public final Long[] eleAndSubEle;

		public Rule(Date effectDate, Date expDate, Long[] eleAndSubEle) {
			this.effectDate = effectDate;
			this.expDate = expDate;
			this.eleAndSubEle = eleAndSubEle;
		}

		public boolean isValid(Date date) {
			// Both ends count as valid; Date compares to the millisecond, so an expDate at
			// midnight leaves out the later hours of that day. A null end throws.
			return effectDate.compareTo(date) <= 0 && expDate.compareTo(date) >= 0;
		}
	}

	/** Rules for a material, by material id, in the order read. */
	private final Map<Long, List<Rule>> matRules = new HashMap<>(16);
	/** Rules for a material group, by the group's long number, in the order read. */
	private final Map<String, List<Rule>> groupRules = new HashMap<>(16);
	/** Long numbers of the groups each material is classified under. */
	private final Map<Long, Set<String>> matGroups = new HashMap<>(16);
	/** Delimiter of the parts of a group long number. */
	private String groupDlm = "";
	/** Element and sub-element of materials no rule covers; null when there is no default. */
	private Long[] defaultEleAndSubEle;

	/**
	 * The getters hand out the live maps, which are filled in place.
	 */
	public Map<Long, List<Rule>> getMatRules() {
		return matRules;
	}

	public Map<String, List<Rule>> getGroupRules() {
		return groupRules;
	}

	public Map<Long, Set<String>> getMatGroups() {
		return matGroups;
	}

	public String getGroupDlm() {
		return groupDlm;
	}

	public void setGroupDlm(String groupDlm) {
		this.groupDlm = groupDlm;
	}

	public Long[] getDefaultEleAndSubEle() {
		return defaultEleAndSubEle;
	}

	public void setDefaultEleAndSubEle(Long[] defaultEleAndSubEle) {
		this.defaultEleAndSubEle = defaultEleAndSubEle;
	}

	/** Adds a material rule. */
	public void addMatRule(Long materialId, Rule rule) {
		// The list is made on a material's first rule; rules are neither sorted nor deduplicated,
		// so overlapping rules are met in the order they were read.
		matRules.computeIfAbsent(materialId, k -> new ArrayList<>()).add(rule);
	}

	/** Adds a material group rule. */
	public void addGroupRule(String groupLongNumber, Rule rule) {
		groupRules.computeIfAbsent(groupLongNumber, k -> new ArrayList<>()).add(rule);
	}
}
