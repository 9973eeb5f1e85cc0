/* Stand-in for the ERP host platform's OrgChangeCheckReport: what an org-change plug-in reports back. */
package kd.bos.org.model;

public class OrgChangeCheckReport {
	private Long eventId;
	private Long changeRecordId;

	public Long getEventId() {
		return eventId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public Long getChangeRecordId() {
		return changeRecordId;
	}

	public void setChangeRecordId(Long changeRecordId) {
		this.changeRecordId = changeRecordId;
	}
}
