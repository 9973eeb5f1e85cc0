/*
 * Stand-in for the ERP host platform's KDBizEvent: a business event as its plug-ins receive it. The setters
 * are for the host's part (the runner fills the event from a call file).
 */
package kd.bos.bec.model;

public class KDBizEvent {
	private Long eventId;
	private String source;
	private String variables;

	public Long getEventId() {
		return eventId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getVariables() {
		return variables;
	}

	public void setVariables(String variables) {
		this.variables = variables;
	}
}
