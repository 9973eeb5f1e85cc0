/*
 * Contract with two import calls; the first takes cost center ids as an array plus an operate
 * option and returns an object-valued map.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;

/**
 * Imports manufacturing fees.
 */
public interface MfgfeeService {

	Map<String, Object> inSysImport(Long acctOrgId, Long[] costCenterIds, OperateOption realOption);

	Map<String, String> importMfgBills(Long acctOrg, Set<Long> costAccountSet, List<Long> costCenters,
			String targetEntity, Map<String, Object> paramMap);
}
