package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Builds calculation keys (keycol): one text per combination of dimension values, registered once in
 * cad_keycol so that price bills, cost information and calculation results of the same dimensions share
 * one key and one key id.
 * <p>
 * The text lists the dimensions that have a value as "field=value" joined by ";": the standard
 * dimensions first in a fixed order, then the extension dimensions in the order given, then any other
 * field by name. A dimension whose value is empty (null, blank, 0) is left out, so "material=1" is the
 * key of a material with no configured code whether the code is absent or 0.
 */
public final class CalcKeyHelper {

	/** The standard dimensions, in key order. */
	private static final List<String> STD_COLS = Arrays.asList("material", "auxproperty", "configuredcode", "tracknumber", "project");

	private CalcKeyHelper() {
	}

	/**
	 * The key of a bill's dimensions: material, auxpty (as auxproperty), configuredcode, tracknumber and
	 * project.
	 *
	 * @param bill   bill carrying the dimension fields
	 * @param create whether an unregistered key is registered (true) or given back empty (false)
	 */
	public static Keycol getCalcKey(DynamicObject bill, boolean create) {
		Map<String, Object> values = new LinkedHashMap<>(8);
		values.put("material", bill.get("material"));
		// The bill's auxpty is keyed as auxproperty, so a bill gets the same key as a cost object
		// of the same dimensions.
		values.put("auxproperty", bill.get("auxpty"));
		values.put("configuredcode", bill.get("configuredcode"));
		values.put("tracknumber", bill.get("tracknumber"));
		values.put("project", bill.get("project"));
		// An empty extension list: the bill key holds at most the five standard dimensions.
		return getCalcKey(values, new ArrayList<>(), create);
	}

	/**
	 * The key of the given dimension values.
	 *
	 * @param values  dimension field to value (an id, a referenced object or a text)
	 * @param extCols extension dimensions, in key order
	 * @param create  whether an unregistered key is registered (true) or given back empty (false)
	 */
	public static synchronized Keycol getCalcKey(Map<String, Object> values, List<String> extCols, boolean create) {
		// Synchronized, so two threads of this JVM cannot both register the same new text.
		// Standard dimensions come first whatever the map order, then the extension dimensions not
		// already listed.
		List<String> order = new ArrayList<>(STD_COLS);
		extCols.stream().filter(c -> !order.contains(c)).forEach(order::add);
		// Any remaining field goes last, sorted by name, so the text never depends on the map's
		// order: {project=7, zz=2, material=1, aa=3} gives "material=1;aa=3;project=7;zz=2" only
		// when aa is an extension; with none it gives "material=1;project=7;aa=3;zz=2".
		new TreeSet<>(values.keySet()).stream().filter(c -> !order.contains(c)).forEach(order::add);
		StringBuilder text = new StringBuilder();
		for (String col : order) {
			Object value = values.get(col);
			if (value instanceof DynamicObject) {
				// A referenced object counts by its primary key, so passing the object or its id
				// gives the same text.
				value = ((DynamicObject) value).getPkValue();
			}
			// Null, blank and 0 are left out, so an absent and a zero value give one key.
			if (!CadEmptyUtils.isEmpty(value)) {
				text.append(text.length() == 0 ? "" : ";").append(col).append('=').append(value);
			}
		}
		String keycol = text.toString();
		// Looked up by the exact text, so equal dimension values always find the same cad_keycol
		// row.
		DynamicObject exist = QueryServiceHelper.queryOne("cad_keycol", "id", new QFilter[]{new QFilter("keycol", "=", keycol)});
		if (exist != null) {
			return new Keycol(exist.getLong("id"), keycol);
		}
		if (!create) {
			// Without create an unknown key comes back as id 0 and empty text; nothing is saved.
			return new Keycol(0L, "");
		}
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
		record.set("keycol", keycol);
		SaveServiceHelper.save(new DynamicObject[]{record});
		return new Keycol(record.getLong("id"), keycol);
	}
}
