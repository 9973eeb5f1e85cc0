package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * The calculation key (calckeycol, keycolfield) of cost objects: the key of the cost object's values of
 * the dimensions that cost accounting calculates it by.
 */
public class CalcKeycolHelper {

	/**
	 * Gives the cost objects their calculation key. A cost record names the calculation dimensions
	 * (caldimension, comma separated key columns: material, auxproperty, configuredcode, tracknumber,
	 * project, ...) and those of them it does not update (noupdatecalfields); the key is made of the cost
	 * object's values of the other dimensions and registered (cad_keycol) when new. The key's dimensions
	 * are written as the key field (keycolfield) of the cost objects listed for it.
	 *
	 * @param org                  核算组织
	 * @param costCenterIds        成本中心; null for all of the org
	 * @param appNum               应用编码
	 * @param costobjectKeyColMap  成本核算对象 -> (核算维度, 不更新的维度)
	 * @param keycolfieldUpdateSet 需要写核算维度字段的成本核算对象
	 */
	public static void costobjectGenKeyCol(Long org, List<Long> costCenterIds, String appNum,
			Map<Long, Tuple2<String, String>> costobjectKeyColMap, Set<Long> keycolfieldUpdateSet) {
		// With no cost objects nothing is queried or saved.
		if (costobjectKeyColMap.isEmpty()) {
			return;
		}
		QFilter filter = new QFilter("id", "in", costobjectKeyColMap.keySet()).and("org", "=", org);
		if (costCenterIds != null) {
			filter.and("costcenter", "in", costCenterIds);
		}
		// Only the cost objects of the org, and of the given cost centers when given, are keyed;
		// other ids in the map are skipped.
		Object[] costObjectIds = QueryServiceHelper.queryPrimaryKeys("cad_costobject", filter.toArray(), null, -1).toArray();
		DynamicObject[] costObjects = BusinessDataServiceHelper.load(costObjectIds, EntityMetadataCache.getDataEntityType("cad_costobject"));
		for (DynamicObject costObject : costObjects) {
			Tuple2<String, String> dimension = costobjectKeyColMap.get(costObject.getLong("id"));
			// String.valueOf turns a null list into "null", which names no column, so a null
			// noupdatecalfields leaves every dimension in the key.
			List<String> noUpdate = Arrays.asList(String.valueOf(dimension.t2).split(","));
			List<String> cols = new ArrayList<>(8);
			Map<String, Object> values = new LinkedHashMap<>(8);
			for (String col : String.valueOf(dimension.t1).split(",")) {
				col = col.trim();
				// Blank names, "null" (from a null caldimension) and dimensions not updated are
				// skipped; a null caldimension gives an empty key.
				if (!col.isEmpty() && !"null".equals(col) && !noUpdate.contains(col)) {
					cols.add(col);
					// Values are stored under the key column name though read from the cost
					// object's own field.
					values.put(col, costObject.get(getCostObjectField(col)));
				}
			}
			// The columns go in as extension dimensions, but the standard ones still lead the
			// text. caldimension "project,material,tracknumber" with noupdatecalfields "project"
			// gives "material=..;tracknumber=..".
			Keycol keycol = CalcKeyHelper.getCalcKey(values, cols, true);
			costObject.set("calckeycol", keycol.getId());
			if (keycolfieldUpdateSet.contains(costObject.getLong("id"))) {
				// keycolfield keeps the caldimension order, which may differ from the order in the
				// key text.
				costObject.set("keycolfield", String.join(",", cols));
			}
		}
		// All loaded cost objects are written in one update, also those whose keycolfield was left
		// as it was.
		SaveServiceHelper.update(costObjects);
	}

	/** The cost object field of a key column: the auxiliary property and the project are named otherwise. */
	private static String getCostObjectField(String col) {
		switch (col) {
			case "auxproperty":
				return "auxpty";
			case "project":
				return "projectnumber";
			default:
				return col;
		}
	}
}
