package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Product groups (cad_productintogroup) of the cost objects: a main product (entry product type "C") with
 * the joint and by-products made with it, each entry weighted for the split of the group's costs. With
 * independent grouping a group belongs to one production order entry of its main product (the group's
 * probill); otherwise one group of the org serves every order of the main product (probill 0).
 */
public class CostObjectProductGroupHelper {

	/** 产品组实体 */
	private static final String ENTITY_PRODUCT_GROUP = "cad_productintogroup";

	/** 主产品 */
	private static final String MAIN_PRODUCT = "C";

	/**
	 * The production order entries, of those given, that already have a cost object in a product group,
	 * with the cost object of the group's main product: the entry's own one for a main product, else the
	 * main product cost object it points to.
	 *
	 * @param orgId         核算组织
	 * @param costCenterIds 成本中心
	 * @param entryIds      生产工单分录
	 * @return 分录id -> 主产品成本核算对象id
	 */
	public static Map<Long, Long> getExistEntryIdMainObjMap(Long orgId, List<Long> costCenterIds, List<Object> entryIds) {
		Map<Long, Long> entryIdMainObjMap = new HashMap<>(16);
		QFilter filter = new QFilter("org", "=", orgId).and("costcenter", "in", costCenterIds).and("probill", "in", entryIds)
				.and("productgroup", ">", 0L);
		for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,probill,producttype,mainproobj", filter.toArray())) {
			// A main product's own id, else the main product cost object it points to; a 0 pointer
			// leaves the entry out.
			long mainObjId = MAIN_PRODUCT.equals(costObject.getString("producttype")) ? costObject.getLong("id") : costObject.getLong("mainproobj");
			if (mainObjId != 0L) {
				entryIdMainObjMap.put(costObject.getLong("probill"), mainObjId);
			}
		}
		return entryIdMainObjMap;
	}

	/**
	 * The product groups of the org whose main product is one of the materials: with independent grouping
	 * those of the main product entries, keyed by the entry id; otherwise the org's shared ones (the entry
	 * list holds 0), keyed by the main product.
	 *
	 * @param orgId          核算组织
	 * @param mainMatIds     主产品物料
	 * @param mainProBillIds 主产品分录; [0] without independent grouping
	 * @param groupPOGen     是否独立分组
	 * @return 分录id或主产品物料id -> 产品组
	 */
	public static Map<String, DynamicObject> getProductGruopMainMatMap(String orgId, Set<Object> mainMatIds, List<Long> mainProBillIds,
			boolean groupPOGen) {
		Map<String, DynamicObject> productGroupMap = new HashMap<>(16);
		// Without independent grouping mainProBillIds holds 0, so only the org's shared groups
		// match.
		QFilter filter = new QFilter("org", "=", Long.valueOf(orgId)).and("probill", "in", mainProBillIds)
				.and("entryentity.material", "in", mainMatIds).and("entryentity.producttype", "=", MAIN_PRODUCT);
		Object[] groupIds = QueryServiceHelper.queryPrimaryKeys(ENTITY_PRODUCT_GROUP, filter.toArray(), null, -1).toArray();
		for (DynamicObject group : BusinessDataServiceHelper.load(groupIds, EntityMetadataCache.getDataEntityType(ENTITY_PRODUCT_GROUP))) {
			// The key must match the one getOrCreatPg looks up. Groups sharing a key leave only
			// the last one loaded.
			String key = groupPOGen ? group.getString("probill") : String.valueOf(getMainMaterial(group));
			productGroupMap.put(key, group);
		}
		return productGroupMap;
	}

	/**
	 * The cost objects of the org made from the production order entries, as full objects to update.
	 *
	 * @param orgId    核算组织
	 * @param entryIds 生产工单分录
	 * @return 分录id -> 成本核算对象
	 */
	public static Map<Long, DynamicObject> getExistCostObjectNoGroup(Long orgId, Set<Long> entryIds) {
		Map<Long, DynamicObject> costObjectMap = new HashMap<>(16);
		QFilter filter = new QFilter("org", "=", orgId).and("probill", "in", entryIds);
		Object[] costObjectIds = QueryServiceHelper.queryPrimaryKeys("cad_costobject", filter.toArray(), null, -1).toArray();
		for (DynamicObject costObject : BusinessDataServiceHelper.load(costObjectIds, EntityMetadataCache.getDataEntityType("cad_costobject"))) {
			// An entry with several cost objects keeps the last one loaded.
			costObjectMap.put(costObject.getLong("probill"), costObject);
		}
		return costObjectMap;
	}

	/**
	 * The weights that the BOMs of the main product rows give their joint and by-products (the BOM's
	 * co-product entry).
	 *
	 * @param mainMatRows 主产品行 (with bomid)
	 * @return BOM id@物料id -> 权重
	 */
	public static Map<String, BigDecimal> getProBillBomComp(List<DynamicObject> mainMatRows) {
		Map<String, BigDecimal> bomCompMap = new HashMap<>(16);
		Set<Long> bomIds = new HashSet<>(16);
		mainMatRows.forEach(row -> bomIds.add(row.getLong("bomid")));
		for (DynamicObject comp : QueryServiceHelper.query(CostBomImportHelper.ENTITY_MFT_BOM, "id,copentry.material material,copentry.weight weight",
				new QFilter[]{new QFilter("id", "in", bomIds)})) {
			if (comp.get("material") != null && comp.get("weight") != null) {
				// Co-product rows without a material or weight are skipped. A key looks like
				// "800@502" for BOM 800 and material 502.
				bomCompMap.put(comp.getLong("id") + "@" + comp.getLong("material"), comp.getBigDecimal("weight"));
			}
		}
		return bomCompMap;
	}

	/**
	 * The product group of a main product's rows: the known one (from pgMainMap), else a new one when the
	 * main product is made with other products, none for a main product made alone. Rows whose product
	 * the group lacks are added to it, weighted 1 for the main product and by the BOM for the others; the
	 * weight of each row's product in the group is put into weightMap.
	 *
	 * @param pgMainMap        分录id或主产品物料id -> 产品组; a new group is added
	 * @param entryIdGroupMap  主产品分录id -> 主产品及其联副产品行
	 * @param proBillBomComp   BOM id@物料id -> 权重
	 * @param orgId            核算组织
	 * @param weightMap        分录id -> 权重, filled here
	 * @param groupPOGen       是否独立分组
	 * @return 产品组; null for a main product made alone, or a group without its main product row
	 */
	public static DynamicObject getOrCreatPg(Map<String, DynamicObject> pgMainMap, Map.Entry<Long, List<DynamicObject>> entryIdGroupMap,
			Map<String, BigDecimal> proBillBomComp, String orgId, Map<Long, BigDecimal> weightMap, boolean groupPOGen) {
		List<DynamicObject> rows = entryIdGroupMap.getValue();
		DynamicObject mainRow = null;
		for (DynamicObject row : rows) {
			// The main row is the one whose entry id is the map key. Without it no group is made.
			if (entryIdGroupMap.getKey().equals(row.getLong("entryId"))) {
				mainRow = row;
				break;
			}
		}
		if (mainRow == null) {
			return null;
		}
		String key = groupPOGen ? String.valueOf(entryIdGroupMap.getKey()) : String.valueOf(mainRow.getLong("material"));
		DynamicObject group = pgMainMap.get(key);
		if (group == null) {
			// A main product made alone gets no group.
			if (rows.size() < 2) {
				return null;
			}
			group = BusinessDataServiceHelper.newDynamicObject(ENTITY_PRODUCT_GROUP);
			// The id is set now so that dealProductGroup can tell groups apart by id before they
			// are saved.
			group.set("id", DB.genLongId(ENTITY_PRODUCT_GROUP));
			group.set("org", Long.valueOf(orgId));
			group.set("probill", groupPOGen ? entryIdGroupMap.getKey() : 0L);
			group.set("status", "C");
			// Kept in the map so that further main product entries with the same key add to this
			// group.
			pgMainMap.put(key, group);
		}
		DynamicObjectCollection entries = group.getDynamicObjectCollection("entryentity");
		for (DynamicObject row : rows) {
			long material = row.getLong("material");
			DynamicObject entry = null;
			for (DynamicObject groupEntry : entries) {
				// A product already in the group keeps its type and weight; only missing products
				// are added.
				if (groupEntry.getLong("material.id") == material) {
					entry = groupEntry;
					break;
				}
			}
			if (entry == null) {
				boolean main = row == mainRow;
				entry = entries.addNew();
				entry.set("material", material);
				entry.set("producttype", main ? MAIN_PRODUCT : row.getString("producttype"));
				// Other products take the weight the main row's BOM gives them, e.g. 0.3 for a
				// by-product. The weight is null when that BOM names none.
				entry.set("weight", main ? BigDecimal.ONE : proBillBomComp.get(mainRow.getLong("bomid") + "@" + material));
			}
			// Rows without a weight are left out of weightMap.
			if (entry.get("weight") != null) {
				weightMap.put(row.getLong("entryId"), entry.getBigDecimal("weight"));
			}
		}
		return group;
	}

	/**
	 * The product groups to save, each once; a new group (no number yet) gets its number here.
	 *
	 * @param pgMainMap 分录id或主产品物料id -> 产品组
	 * @return 产品组
	 */
	public static List<DynamicObject> dealProductGroup(Map<String, DynamicObject> pgMainMap) {
		Map<Long, DynamicObject> groups = new LinkedHashMap<>(16);
		// A group reached under several keys is kept once, in first-seen order.
		pgMainMap.values().forEach(group -> groups.putIfAbsent(group.getLong("id"), group));
		for (DynamicObject group : groups.values()) {
			// Only groups without a number get one, so known groups keep theirs.
			if (CadEmptyUtils.isEmpty(group.getString("number"))) {
				group.set("number", CodeRuleServiceHelper.getBatchNumber(ENTITY_PRODUCT_GROUP, group, group.getLong("org"), 1)[0]);
			}
		}
		return new ArrayList<>(groups.values());
	}

	private static long getMainMaterial(DynamicObject group) {
		for (DynamicObject entry : group.getDynamicObjectCollection("entryentity")) {
			// The first main product entry counts; a group without one gives 0.
			if (MAIN_PRODUCT.equals(entry.getString("producttype"))) {
				return entry.getLong("material.id");
			}
		}
		return 0L;
	}
}
