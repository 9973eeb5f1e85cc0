/*
 * Stand-in for the ERP host platform's CodeRuleServiceHelper: bill numbers in sequence, one sequence per
 * entity ("<ENTITY>-000001", "<ENTITY>-000002", ...), started anew by reset() on every load of a data file.
 */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
	private static final Map<String, Integer> LAST = new HashMap<>();

	/**
	 * Ignores dataEntity and orgId, which the host's code rules use.
	 */
	public static synchronized String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, long orgId, int count) {
		String[] numbers = new String[count];
		int last = LAST.getOrDefault(entityNumber, 0);
		for (int i = 0; i < count; i++) {
			numbers[i] = String.format("%s-%06d", entityNumber.toUpperCase(), ++last);
		}
		LAST.put(entityNumber, last);
		return numbers;
	}

	/** Not a host member: starts every entity's sequence anew (the runner's load of a data file). */
	public static synchronized void reset() {
		LAST.clear();
	}
}
