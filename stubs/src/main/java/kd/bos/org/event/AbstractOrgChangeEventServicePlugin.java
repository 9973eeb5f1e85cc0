/*
 * Stand-in for the ERP host platform's base of org-change event plug-ins: the event is handed to the
 * plug-in's handleEventAndReturnCheckReport, and its check report is what the event returns to the host.
 */
package kd.bos.org.event;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.org.model.OrgChangeCheckReport;

public abstract class AbstractOrgChangeEventServicePlugin implements IEventServicePlugin {
	@Override
	public Object handleEvent(KDBizEvent evt) {
		return handleEventAndReturnCheckReport(evt);
	}

	protected abstract OrgChangeCheckReport handleEventAndReturnCheckReport(KDBizEvent evt);
}
