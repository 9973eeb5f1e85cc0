package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Material groups (bd_materialgroup) and how materials are classified under them
 * (bd_materialgroupdetail).
 */
public class MaterialGroupHelper {

	/** The material classification standard used where none is named. */
	public static final Long DEFAULT_STANDARD = 730148448254487552L;

	/**
	 * The long numbers of the groups each material is classified under by the given standards, by
	 * material id. A material classified under none has no entry.
	 */
	public static Map<Long, Set<String>> getGroupLongNumbers(Set<Long> materialIds, Set<Long> standardIds) {
		QFilter filter = new QFilter("material", "in", materialIds);
		filter.and("standard", "in", standardIds);
		Map<Long, Set<String>> result = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material,group.longnumber longnumber",
				filter.toArray())) {
			// A material classified in several groups or standards collects several long numbers,
			// and duplicates collapse.
			result.computeIfAbsent(row.getLong("material"), k -> new HashSet<>()).add(row.getString("longnumber"));
		}
		return result;
	}

	/**
	 * The delimiter between the numbers of a group's long number, as the parent property of the group
	 * entity declares it; "" when the parent is not a tree reference.
	 */
	public static String getLongNumberDLM() {
		DynamicProperty parent = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
		// The delimiter is read from the entity metadata, so it follows the configured parent
		// property rather than a fixed character.
		return parent instanceof ParentBasedataProp ? ((ParentBasedataProp) parent).getLongNumberDLM() : "";
	}
}
