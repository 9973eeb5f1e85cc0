/* Stand-in for the ERP host platform's ValidateResult: the errors that one check of an operation found. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
	private final List<OperateErrorInfo> errors = new ArrayList<>();

	public void addErrorInfo(OperateErrorInfo error) {
		errors.add(error);
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}
}
