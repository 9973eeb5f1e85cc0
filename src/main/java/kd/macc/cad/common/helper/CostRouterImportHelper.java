/*
 * Loads the routes of the given manufacturing orgs, ordered by number, with their process and
 * activity entries. It then passes them to the shared BOM sync routine with a callback that fills
 * each cost router. The callback copies the process entries first, then the activity entries of
 * each process.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本工艺路线引入：把生产组织的工艺路线（mpdm_route）同步为使用组织的成本工艺路线（cad_router），
 * 工序分录（processentry）连同其作业分录（actentryentity）一并复制。
 * 成本工艺路线按来源工艺路线（srcroute）对应，已同步过的更新，未同步的新增。
 */
public final class CostRouterImportHelper {

	/** 工艺路线 */
	public static final String ENTITY_MFT_ROUTE = "mpdm_route";

	/** 成本工艺路线 */
	public static final String ENTITY_COST_ROUTER = "cad_router";

	/** 表头同步字段 */
	private static final String[] HEAD_FIELDS = {"number", "name", "material"};

	/** 工序分录同步字段 */
	private static final String[] PROCESS_FIELDS = {"processseq", "operationno", "workcentre"};

	/** 作业分录同步字段 */
	private static final String[] ACT_FIELDS = {"actresource", "actqty"};

	private CostRouterImportHelper() {
	}

	/**
	 * 同步工艺路线到成本工艺路线
	 *
	 * @param useOrgId   使用组织（核算组织）
	 * @param manuOrgIds 生产组织
	 * @param progressId 进度id
	 * @return 结果：success（true/false）、message，成功时另有 addcount、updatecount
	 */
	public static Map<String, String> syncRoute(Long useOrgId, List<Long> manuOrgIds, String progressId) {
		// A non-null result from the shared parameter check is returned unchanged, so no routes
		// are loaded.
		Map<String, String> result = CostBomImportHelper.checkParam(useOrgId, manuOrgIds);
		if (result != null) {
			return result;
		}
		// The selected properties cover every name in the three field arrays; a field added to an
		// array must be selected here too.
		DynamicObject[] routes = BusinessDataServiceHelper.load(ENTITY_MFT_ROUTE, "id,org,number,name,material,processentry.processseq,"
				+ "processentry.operationno,processentry.workcentre,processentry.actentryentity.actresource,processentry.actentryentity.actqty",
				new QFilter[]{new QFilter("org", QCP.in, manuOrgIds)}, "number");
		return CostBomImportHelper.sync(routes, useOrgId, ENTITY_COST_ROUTER, "srcroute", HEAD_FIELDS, (source, target) -> {
			DynamicObjectCollection sourceProcesses = source.getDynamicObjectCollection("processentry");
			DynamicObjectCollection targetProcesses = CostBomImportHelper.copyEntries(source, target, "processentry", PROCESS_FIELDS);
			// Rows are paired by index, which assumes the returned target collection holds one row
			// per source process, in the same order.
			for (int i = 0; i < sourceProcesses.size(); i++) {
				CostBomImportHelper.copyEntries(sourceProcesses.get(i), targetProcesses.get(i), "actentryentity", ACT_FIELDS);
			}
		}, progressId);
	}
}
