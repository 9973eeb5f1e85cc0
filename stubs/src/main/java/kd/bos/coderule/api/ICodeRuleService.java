/* Stand-in for the ERP host platform's code rule service interface: only the members the project calls. */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
	String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
