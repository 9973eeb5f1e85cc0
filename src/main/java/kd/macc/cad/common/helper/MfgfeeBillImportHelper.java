package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;

/**
 * Helpers of the manufacturing fee import (cad_mfgfeebill).
 */
public class MfgfeeBillImportHelper {

	/** 核算维度取值条件：不包含 (any other condition, or none, includes) */
	private static final String CONDITION_EXCLUDE = "not in";

	/**
	 * Whether a source row falls outside the assist dimensions (核算维度) of a collection configuration
	 * scheme: for each dimension of the scheme, the row's value (compared as text) must be one of the scheme's values, or
	 * none of them when the dimension's condition is "not in".
	 *
	 * @param assgrpValueMap     源单核算维度取值: dimension -> value (an id)
	 * @param assgrpMap          方案核算维度: dimension -> values
	 * @param assgrpConditionMap 方案核算维度取值条件: dimension -> condition
	 * @return true when the row is not to be collected
	 */
	public static boolean isFilterAssgrp(Map<String, Object> assgrpValueMap, Map<String, List<String>> assgrpMap,
			Map<String, String> assgrpConditionMap) {
		for (Map.Entry<String, List<String>> assgrp : assgrpMap.entrySet()) {
			Object value = assgrpValueMap.get(assgrp.getKey());
			// Values compare as text, so a Long 5 matches "5". A missing value never counts as in.
			boolean isIn = value != null && assgrp.getValue().stream().anyMatch(v -> String.valueOf(v).equals(String.valueOf(value)));
			// A row is filtered out when its value is in an excluded list or missing from an
			// included one, and one such dimension is enough. Dimensions the scheme does not name
			// are ignored.
			if (isIn == CONDITION_EXCLUDE.equals(assgrpConditionMap.get(assgrp.getKey()))) {
				return true;
			}
		}
		return false;
	}
}
