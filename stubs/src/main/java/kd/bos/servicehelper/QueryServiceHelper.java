/* Stand-in for the ERP host platform's QueryServiceHelper: flat queries over the in-memory store. */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Query;

/**
 * Builds query results from the store's flat rows. In queryDataSet, each column's type is guessed
 * from its values rather than taken from the entity's metadata as in the host: the first
 * BigDecimal value decides, or else the first non-null one, and a column holding only nulls is
 * typed Long.
 */
public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (Map<String, Object> row : Query.rows(entityName, selectFields, filters, orderBys, top)) {
			DynamicObject obj = new DynamicObject();
			row.forEach(obj::set);
			rows.add(obj);
		}
		return rows;
	}

	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !Query.objects(entityName, filters, null).isEmpty();
	}

	public static boolean exists(String entityName, Object pk) {
		return exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
	}

	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject obj : Query.objects(entityName, filters, orderBys)) {
			if (limit >= 0 && ids.size() >= limit) {
				break;
			}
			ids.add(obj.getPkValue());
		}
		return ids;
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		List<Query.Selected> selected = Query.parse(selectFields);
		List<Map<String, Object>> rows = Query.rows(entityName, selectFields, filters, orderBys, top);
		List<Object[]> data = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			data.add(row.values().toArray());
		}
		Field[] fields = new Field[selected.size()];
		for (int i = 0; i < fields.length; i++) {
			String key = selected.get(i).key;
			Object sample = rows.stream().map(r -> r.get(key)).filter(v -> v instanceof BigDecimal).findFirst()
					.orElse(rows.stream().map(r -> r.get(key)).filter(v -> v != null).findFirst().orElse(null));
			fields[i] = new Field(key, typeOf(sample));
		}
		return Algo.create(algoKey).createDataSet(data.iterator(), new RowMeta(fields));
	}

	private static DataType typeOf(Object sample) {
		if (sample instanceof Long) {
			return DataType.LongType;
		}
		if (sample instanceof BigDecimal) {
			return DataType.BigDecimalType;
		}
		if (sample instanceof Date) {
			return DataType.DateType;
		}
		if (sample instanceof Boolean) {
			return DataType.BooleanType;
		}
		return sample == null ? DataType.LongType : DataType.StringType;
	}

}
