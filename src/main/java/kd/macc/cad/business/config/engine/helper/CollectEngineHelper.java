package kd.macc.cad.business.config.engine.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Helpers of the collection configuration engine.
 */
public class CollectEngineHelper {

	/** 生产工单, 委外工单 */
	private static final List<String> PRODUCTION_ORDERS = Arrays.asList("pom_mftorder", "om_mftorder");

	/**
	 * The fields to select from the source bills of a scheme: the id and bill number, every source field
	 * of the field and rule mappings, and, when the mappings read an entry, the entry's id and row number
	 * as "entryId" and "entryseq" (a source field "entry.field" reads the entry "entry"), and when they read
	 * a sub entry ("entry.subentry.field"), its id and row number as "subentryId" and "subentryseq"; also the
	 * bill type's form (the source bill where it has no bill type) as "billtype" and, for production orders,
	 * their tree entry fields as "nodeId", "pnodeId", "producttype", "material" and "bomid".
	 *
	 * @param config          归集方案
	 * @param fieldMappingMap 目标字段 -> 源单字段
	 * @param ruleMappingMap  规则字段 -> 源单字段
	 * @return comma separated fields; empty when the scheme maps no field
	 */
	public static String getSrcSelectFields(DynamicObject config, Map<String, String> fieldMappingMap, Map<String, String> ruleMappingMap) {
		// An empty result makes the engine skip the scheme.
		if (CadEmptyUtils.isEmpty(fieldMappingMap)) {
			return "";
		}
		Set<String> fields = new LinkedHashSet<>(16);
		// The linked set drops repeated fields and keeps their first order.
		fields.add("id");
		fields.add("billno");
		String entryName = null;
		String subEntryName = null;
		for (Map<String, String> mappingMap : Arrays.asList(fieldMappingMap, ruleMappingMap)) {
			if (mappingMap == null) {
				continue;
			}
			for (String srcFields : mappingMap.values()) {
				for (String srcField : srcFields.split(",")) {
					if (CadEmptyUtils.isEmpty(srcField)) {
						continue;
					}
					fields.add(srcField.trim());
					if (srcField.contains(".")) {
						// The last dotted source field decides the entry. For example,
						// "entryentity.qty" gives "entryentity".
						entryName = srcField.trim().substring(0, srcField.trim().indexOf('.'));
					}
					String[] path = srcField.trim().split("\\.");
					// A sub entry counts only when the second segment contains "entry".
					// "entryentity.subentryentity.qty" counts, but "entryentity.material.number"
					// does not.
					if (path.length > 2 && path[1].contains("entry")) {
						subEntryName = path[0] + "." + path[1];
					}
				}
			}
		}
		// 单据类型: the form of the bill's type, or the source bill itself where it has none, as the collected
		// rows are reported by "billno@entryseq@billtype" and checked against the scheme's source bill
		String sourceEntity = config.getString("sourcebill.id");
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(sourceEntity);
		// Where no such property exists, instanceof is false and the next case is tried.
		if (entityType.findProperty("billtype") instanceof BasedataProp) {
			fields.add("billtype.billformid billtype");
		} else if (entityType.findProperty("docbilltype") instanceof BasedataProp) {
			fields.add("docbilltype.billformid billtype");
		} else {
			// The source bill's own name is selected as a quoted constant under the same alias.
			fields.add("'" + sourceEntity + "' billtype");
		}
		// 生产工单: the tree entry fields by which cost objects group main products with their joint and
		// by-products, under the names that the cost object import reads the orders' rows by
		if (PRODUCTION_ORDERS.contains(sourceEntity)) {
			fields.add("treeentryentity.id nodeId");
			fields.add("treeentryentity.pid pnodeId");
			fields.add("treeentryentity.producttype producttype");
			fields.add("treeentryentity.material.masterid material");
			fields.add("treeentryentity.bomid bomid");
			// Production orders always use the tree entry, even over an entry read by the
			// mappings.
			entryName = "treeentryentity";
		}
		if (entryName != null) {
			// CommonBillTransfer reads these aliases to number the bills and record the row
			// numbers.
			fields.add(entryName + ".id entryId");
			fields.add(entryName + ".seq entryseq");
		}
		if (subEntryName != null) {
			fields.add(subEntryName + ".id subentryId");
			fields.add(subEntryName + ".seq subentryseq");
		}
		return String.join(",", fields);
	}
}
