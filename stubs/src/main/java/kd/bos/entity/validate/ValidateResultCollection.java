/*
 * Stand-in for the ERP host platform's ValidateResultCollection: the checks of an operation that found
 * errors, and the positions (in the operation's data array) of the data objects they refused.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ValidateResultCollection {
	private final List<ValidateResult> errors = new ArrayList<>();
	private final HashSet<Integer> errorDataIndexs = new HashSet<>();

	public void addValidateError(ValidateResult result, int dataIndex) {
		if (!errors.contains(result)) {
			errors.add(result);
		}
		errorDataIndexs.add(dataIndex);
	}

	public List<ValidateResult> getValidateErrors() {
		return errors;
	}

	public HashSet<Integer> getErrorDataIndexs() {
		return errorDataIndexs;
	}
}
