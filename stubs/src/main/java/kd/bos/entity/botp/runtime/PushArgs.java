/* Stand-in for the ERP host platform's PushArgs: which source bills to push to which target entity. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
	private String sourceEntityNumber;
	private String targetEntityNumber;
	private List<ListSelectedRow> selectedRows = new ArrayList<>();

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	/** Whether the caller may push: the stand-in has no rights to check, so it always may. */
	public void setHasRight(boolean hasRight) {
	}

	/** Whether to report each source bill's outcome: the stand-in always does. */
	public void setBuildConvReport(boolean buildConvReport) {
	}

	public List<ListSelectedRow> getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(List<ListSelectedRow> selectedRows) {
		this.selectedRows = selectedRows;
	}
}
