/*
 * Stand-in for the ERP host platform's OperationResult: what an operation did: the ids of the data objects
 * it succeeded on, the bill numbers of all it was given, and why it refused the others.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
	private final List<Object> successPkIds = new ArrayList<>();
	private final Map<Object, String> billNos = new LinkedHashMap<>();
	private final ValidateResultCollection validateResult = new ValidateResultCollection();
	private final List<IOperateInfo> errors = new ArrayList<>();
	private String message;

	public boolean isSuccess() {
		return errors.isEmpty() && validateResult.getValidateErrors().isEmpty();
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	/** Bill number (or number) of every data object the operation was given, by its id as text. */
	public Map<Object, String> getBillNos() {
		return billNos;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	/** An error not tied to a check, e.g. an unknown operation. */
	public void addErrorInfo(IOperateInfo error) {
		errors.add(error);
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		List<IOperateInfo> all = new ArrayList<>(errors);
		for (ValidateResult r : validateResult.getValidateErrors()) {
			all.addAll(r.getAllErrorInfo());
		}
		return all;
	}
}
