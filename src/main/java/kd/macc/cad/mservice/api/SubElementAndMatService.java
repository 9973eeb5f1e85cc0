/*
 * Contract for per-org lookups: two overloads keyed by four-tuples of longs paired with dates, two
 * keyed by material ids with an effect date, and a per-org cache clear.
 */
package kd.macc.cad.mservice.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;

/**
 * Maps materials to cost elements and sub-elements.
 */
public interface SubElementAndMatService {

	Map<String, Pair<Long, Long>> getAcaSubElementByOrg(Long orgId,
			Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> materialToDateThreeTuple);

	/**
	 * Adds a key format string and returns string values instead of pairs of longs.
	 */
	Map<String, String> getAcaSubElementByOrg(Long orgId,
			Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> materialToDateThreeTuple, String keyFormat);

	Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialKeys, Date effectDate);

	void clearSubElementConfigCache(Long orgId);

	Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialKeys, Date effectDate,
			boolean isGetDefSubElement);
}
