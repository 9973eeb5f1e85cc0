package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 共耗材料分配标准 (cad_matallocstd): the cost driver by which a material that several cost objects share is
 * allocated to them. A standard of an accounting org and app names a cost driver for a production org, a
 * cost center and a material (with its version and auxiliary property) or material group; a part left
 * empty holds for any.
 */
public class MatAllocDataHelper {

	/**
	 * The allocation standards of the accounting org for the app, as
	 * "org@manuorg@costcenter@material@matversion@auxpty@materialgroup" (0 for an empty part) to cost driver.
	 *
	 * @param orgId  核算组织
	 * @param appNum 应用编码
	 * @return 分配标准
	 */
	public static Map<String, Long> getMatAllocStdMap(Long orgId, String appNum) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("appnum", "=", appNum);
		Map<String, Long> stdMap = new HashMap<>(16);
		for (DynamicObject std : QueryServiceHelper.query("cad_matallocstd",
				"org,manuorg,costcenter,material,matversion,auxpty,materialgroup,costdriver", filter.toArray())) {
			// A null part is keyed as 0, the same as an empty part. When two standards share a
			// key, the last one read is kept.
			stdMap.put(getKey(std.getLong("org"), std.getLong("manuorg"), std.getLong("costcenter"), std.getLong("material"),
					std.getLong("matversion"), std.getLong("auxpty"), std.getLong("materialgroup")), std.getLong("costdriver"));
		}
		return stdMap;
	}

	/**
	 * The cost driver of the most specific standard that holds for the material: one for the material with
	 * its version and auxiliary property before one for the material, one for its group, then one for any
	 * material; at each, one for the cost center before one for any, and one for the production org before
	 * one for any.
	 *
	 * @return 成本动因，没有分配标准时为null
	 */
	public static Long getMatAllocStdCostDriver(Long org, Long manuOrg, Long costCenter, Long material, Long matVersion, Long auxpty,
			Long materialGroup, Map<String, Long> matAllocStdMap) {
		// The levels run from most to least specific. The group level drops the material, and the
		// last level holds for any material.
		Long[][] materialLevels = {{material, matVersion, auxpty, 0L}, {material, 0L, 0L, 0L}, {0L, 0L, 0L, materialGroup}, {0L, 0L, 0L, 0L}};
		for (Long[] mat : materialLevels) {
			// The cost center is kept while the production org is relaxed, so each level tries
			// (cc, mo), (cc, any), (any, mo), then (any, any).
			for (Long cc : new Long[]{costCenter, 0L}) {
				for (Long mo : new Long[]{manuOrg, 0L}) {
					Long costDriver = matAllocStdMap.get(getKey(org, mo, cc, mat[0], mat[1], mat[2], mat[3]));
					// A standard whose cost driver is 0 counts as none, and the search goes on.
					if (costDriver != null && costDriver != 0L) {
						return costDriver;
					}
				}
			}
		}
		return null;
	}

	private static String getKey(Long... parts) {
		StringBuilder key = new StringBuilder();
		for (Long part : parts) {
			// The parts are joined by @. For example, org 1 and cost center 5 with the rest empty
			// give "1@0@5@0@0@0@0".
			key.append(key.length() == 0 ? "" : "@").append(part == null ? 0L : part);
		}
		return key.toString();
	}
}
