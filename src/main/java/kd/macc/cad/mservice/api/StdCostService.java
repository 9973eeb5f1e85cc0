/*
 * Contract with calculate and update calls, each in an org-set form and a sale-order-log form;
 * only the calculation by orgs returns ids.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calculates and updates standard costs, automatically or manually.
 */
public interface StdCostService {

	List<Long> doCalc(Set<Long> orgs, Set<Long> manuOrgs);

	void doUpdate(Set<Long> orgs, Set<Long> manuOrgs);

	Map<String, String> doUpdateForManu(List<Long> saleOrderLogIds);

	void doCalcForManu(List<Long> saleOrderLogIds, String progressId);
}
