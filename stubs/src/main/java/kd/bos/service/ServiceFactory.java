/* Stand-in for the ERP host platform's ServiceFactory: the host services that the stand-in offers, by interface. */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ServiceFactory {
	private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

	static {
		SERVICES.put(ICodeRuleService.class, (ICodeRuleService) (entity, obj, org) ->
				CodeRuleServiceHelper.getBatchNumber(entity, obj, 0L, 1)[0]);
	}

	public static <T> T getService(Class<T> type) {
		return type.cast(SERVICES.get(type));
	}
}
