/*
 * Loads the manufacturing BOMs of the chosen production orgs and mirrors them into cost BOMs of
 * the using org, then reports what was added and updated. syncBom checks its parameters, loads the
 * source BOMs and hands them to the generic sync with the head fields and an entry copier. sync
 * pairs each source with a cost BOM already linked to it, copies fields into it or into a new
 * bill, and saves all of them at once. The helpers keep no state between calls.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本BOM引入：把生产组织的制造BOM（mpdm_bom）同步为使用组织的成本BOM（cad_bom）。
 * 成本BOM按来源BOM（srcbom）对应，已同步过的更新表头并重建分录，未同步的新增。
 */
public final class CostBomImportHelper {

	/** 制造BOM */
	public static final String ENTITY_MFT_BOM = "mpdm_bom";

	/** 成本BOM */
	public static final String ENTITY_COST_BOM = "cad_bom";

	/** 表头同步字段 */
	private static final String[] HEAD_FIELDS = {"number", "name", "material", "version", "auxproperty"};

	/** 分录同步字段 */
	private static final String[] ENTRY_FIELDS = {"material", "qty", "unit"};

	private CostBomImportHelper() {
	}

	/**
	 * 同步制造BOM到成本BOM
	 *
	 * @param useOrgId   使用组织（核算组织）
	 * @param manuOrgIds 生产组织
	 * @param progressId 进度id
	 * @return 结果：success（true/false）、message，成功时另有 addcount、updatecount
	 */
	public static Map<String, String> syncBom(Long useOrgId, List<Long> manuOrgIds, String progressId) {
		// A non-null result means a parameter failed; it goes back unchanged and nothing is
		// loaded.
		Map<String, String> result = checkParam(useOrgId, manuOrgIds);
		if (result != null) {
			return result;
		}
		// Only the listed properties are loaded, so any field added to HEAD_FIELDS or ENTRY_FIELDS
		// must be added here as well; id and org are read later by sync.
		DynamicObject[] mftBoms = BusinessDataServiceHelper.load(ENTITY_MFT_BOM, "id,org,number,name,material,version,auxproperty,"
				+ "entryentity.material,entryentity.qty,entryentity.unit",
				new QFilter[]{new QFilter("org", QCP.in, manuOrgIds)}, "number");
		return sync(mftBoms, useOrgId, ENTITY_COST_BOM, "srcbom", HEAD_FIELDS,
				(source, target) -> copyEntries(source, target, "entryentity", ENTRY_FIELDS), progressId);
	}

	/**
	 * 校验使用组织和生产组织，不通过时返回失败结果
	 */
	static Map<String, String> checkParam(Long useOrgId, List<Long> manuOrgIds) {
		String message = null;
		// The using org is checked first, so only the first failure's message is returned.
		if (CadEmptyUtils.isEmpty(useOrgId)) {
			message = ResManager.loadKDString("请选择使用组织。", "CostBomImportHelper_0", "macc-cad-common");
		} else if (CadEmptyUtils.isEmpty(manuOrgIds)) {
			message = ResManager.loadKDString("请选择生产组织。", "CostBomImportHelper_1", "macc-cad-common");
		}
		// Null means both checks passed.
		return message == null ? null : result(false, message);
	}

	/**
	 * 把来源单据同步为目标实体的单据：按来源id找到已同步的目标单据更新，找不到的新增；
	 * 表头复制 headFields，分录由 copyEntries 重建；完成后刷新进度。
	 */
	static Map<String, String> sync(DynamicObject[] sources, Long useOrgId, String targetEntity, String srcField,
			String[] headFields, BiConsumer<DynamicObject, DynamicObject> copyEntries, String progressId) {
		List<Object> srcIds = new ArrayList<>(sources.length);
		for (DynamicObject source : sources) {
			srcIds.add(source.getPkValue());
		}
		// Only target bills of the using org are matched, so each using org keeps its own copy of
		// a source BOM.
		QFilter filter = new QFilter("org", QCP.equals, useOrgId);
		filter.and(srcField, QCP.in, srcIds);
		Map<Long, DynamicObject> existMap = new HashMap<>(16);
		Object[] existPks = QueryServiceHelper.queryPrimaryKeys(targetEntity, new QFilter[]{filter}, null, -1).toArray();
		for (DynamicObject exist : BusinessDataServiceHelper.load(existPks, EntityMetadataCache.getDataEntityType(targetEntity))) {
			// The link field's id is the key, which is compared with the source id below.
			existMap.put(exist.getLong(srcField + "_id"), exist);
		}
		int updateCount = 0;
		List<DynamicObject> targets = new ArrayList<>(sources.length);
		for (DynamicObject source : sources) {
			DynamicObject target = existMap.get(source.getLong("id"));
			if (target == null) {
				target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
				// The org and the source link are set only on new bills; a matched bill already
				// has both, since the filter found it by them.
				target.set("org_id", useOrgId);
				target.set(srcField + "_id", source.getLong("id"));
			} else {
				updateCount++;
			}
			// The production org is taken from the source each time, so it follows the source even
			// on updates.
			target.set("manuorg_id", source.getLong("org_id"));
			copyFields(source, target, headFields);
			copyEntries.accept(source, target);
			targets.add(target);
		}
		// One save covers both new and updated bills; the counts are worked out only after it.
		SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
		// For example, 5 sources with 2 matched bills give addCount 3 and updateCount 2.
		int addCount = targets.size() - updateCount;
		Map<String, String> result = result(true, String.format(ResManager.loadKDString("同步完成：新增%1$s条，更新%2$s条。",
				"CostBomImportHelper_2", "macc-cad-common"), addCount, updateCount));
		// The count-bearing message is reported as progress before the counts are put into the
		// result.
		ProgressHelper.refreshProgress(result.get("message"), -1, targets.size(), false, progressId);
		result.put("addcount", String.valueOf(addCount));
		result.put("updatecount", String.valueOf(updateCount));
		return result;
	}

	/**
	 * 按字段重建目标的分录，返回重建的分录行（与来源行一一对应）
	 */
	static DynamicObjectCollection copyEntries(DynamicObject source, DynamicObject target, String entryName, String[] fields) {
		DynamicObjectCollection targetEntries = target.getDynamicObjectCollection(entryName);
		// Clearing first means rows removed from the source also vanish from the target, and no
		// target-only row survives.
		targetEntries.clear();
		for (DynamicObject sourceEntry : source.getDynamicObjectCollection(entryName)) {
			// addNew appends, so target rows keep the source order.
			copyFields(sourceEntry, targetEntries.addNew(), fields);
		}
		return targetEntries;
	}

	private static void copyFields(DynamicObject source, DynamicObject target, String[] fields) {
		for (String field : fields) {
			target.set(field, source.get(field));
		}
	}

	private static Map<String, String> result(boolean success, String message) {
		Map<String, String> result = new HashMap<>(4);
		result.put("success", String.valueOf(success));
		result.put("message", message);
		return result;
	}
}
