/* Stand-in for the ERP host platform's SourceBillReport: the outcome of pushing one source bill. */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
	private final String failMessage;

	/** The report of a source bill: pushed when failMessage is null. */
	public SourceBillReport(String failMessage) {
		this.failMessage = failMessage;
	}

	public boolean isSuccess() {
		return failMessage == null;
	}

	public String getFailMessage() {
		return failMessage == null ? "" : failMessage;
	}
}
