/* Stand-in for the ERP host platform's ConvertOperationResult: the outcome of a push, by source bill. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class ConvertOperationResult {
	private final List<SourceBillReport> billReports = new ArrayList<>();
	private String message = "";

	public boolean isSuccess() {
		return billReports.stream().allMatch(SourceBillReport::isSuccess);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}
}
