/* Stand-in for the ERP host platform's business event plug-in interface: only the members the project calls. */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
	Object handleEvent(KDBizEvent evt);
}
