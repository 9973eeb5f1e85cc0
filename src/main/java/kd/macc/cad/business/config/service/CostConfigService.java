package kd.macc.cad.business.config.service;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Cost collection configuration schemes (cad_collconfig): what their field mappings need beyond the plain
 * source fields.
 */
public class CostConfigService {

	/** A source field in a formula: a name or a path of names, e.g. "billentry.baseqty". */
	private static final Pattern FIELD = Pattern.compile("[A-Za-z_]\\w*(\\.\\w+)*");

	/**
	 * 公式字段映射: for each target field that the scheme fills by a formula (mappingentry.formula, e.g.
	 * "billentry.baseqty * billentry.price"), the source fields the formula reads.
	 *
	 * @param config 归集方案
	 * @return 目标字段 -> 源单字段
	 */
	public static Map<String, Set<String>> getFormulaFieldMap(DynamicObject config) {
		Map<String, Set<String>> formulaFieldMap = new LinkedHashMap<>(8);
		// One row per mapping entry of the scheme.
		for (DynamicObject row : QueryServiceHelper.query("cad_collconfig", "mappingentry.targetfield targetfield,mappingentry.formula formula",
				new QFilter("id", "=", config.getLong("id")).toArray())) {
			String formula = row.getString("formula");
			// Entries without a formula map plain fields and are not collected here.
			if (CadEmptyUtils.isEmpty(formula)) {
				continue;
			}
			// Rows for the same target field share one set. The set keeps the first-seen order and
			// holds no duplicates.
			Set<String> fields = formulaFieldMap.computeIfAbsent(row.getString("targetfield"), k -> new LinkedHashSet<>());
			// Every name or dotted path in the formula counts; numbers do not, as a match must
			// start with a letter or "_". E.g. "billentry.baseqty * 1.5" yields only
			// "billentry.baseqty".
			Matcher m = FIELD.matcher(formula);
			while (m.find()) {
				fields.add(m.group());
			}
		}
		return formulaFieldMap;
	}
}
