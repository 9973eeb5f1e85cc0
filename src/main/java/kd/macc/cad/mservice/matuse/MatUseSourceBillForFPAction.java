/*
 * Collects material requisition outbound bills for batch-method cost centers and turns each bill
 * entry into a material use collect bill. doExecute resolves the cost centers, builds
 * organization, status, scheme and date filters, and queries the source rows. It stores those rows
 * in the shared context and, on cover import, passes them to transferToCollectBillCover. That
 * method matches rows against existing collect bills and cost objects, then fills new or changed
 * bills through copyProperties, setEntry and setRowsBySrcBillCostObject. Counts, new bills and
 * result arguments are added to the shared context rather than saved here.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysImpEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.MsgUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * @Description 获取领料出库单数据，生成分批法的材料耗用归集单
 */
@Deprecated
public class MatUseSourceBillForFPAction extends BaseImportDataAction {
	
	/**
	 * Receives progress and skip messages; the placeholders are filled from the arguments that
	 * follow.
	 */
	private static final Log logger = LogFactory.getLog(MatUseSourceBillForFPAction.class);

	/**
	 * Key in the filter map from getQFilter whose filter scopes requisition outbound bills;
	 * entries under other keys are ignored by doExecute.
	 */
	private static final String INVRANGE = "invRange";

	/**
	 * Runs the batch-method step of material use collection and returns at once when the context
	 * has no cost centers for the SO business type. The bill query and collect-bill generation run
	 * only for system imports; the final progress call runs on every path that gets past the first
	 * check.
	 */
	@Override
	protected void doExecute() {

		List<Long> soCostCenterIds = getMatUseContext().getCostCenterMap()
				.get(CostObjectEnum.BIZTYPE_SO.getValue());
		if (CadEmptyUtils.isEmpty(soCostCenterIds)) {
			return;
		}

		getMatUseContext().getCollectReport().logReportDetail(
				ResManager.loadKDString("获取分批法成本中心", "MatUseSourceBillForFPAction_0", "macc-cad-mservice", new Object[0]));
		// Records the batch-method cost centers on the collect report before any filtering, so the
		// report lists them even when no bills are found.
		getMatUseContext().getCollectReport().setFpCostCenters(soCostCenterIds);
		getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到分批法成本中心“%s”个。", "MatUseSourceBillForFPAction_12", "macc-cad-mservice", new Object[0]), soCostCenterIds.size()));

		refreshProgress(
				ResManager.loadKDString("正在处理分批法的数据，请稍候。", "MatUseSourceBillForFPAction_15", "macc-cad-mservice", new Object[0]), 1, 0, true);

		MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
		Long acctOrgId = matUseArgs.getAcctOrgId();
		String appNum = matUseArgs.getAppNum();
		String importType = matUseArgs.getImportType();
		List<Long> manuOrgIds = matUseArgs.getManuOrgs();

		// 成本中心对应的业务单元
		Map<Long, List<Long>> costCenterBizUnitMap = getMatUseContext().getCostCenterBizUnitMap();

		// 封装消息，用于返回
		Map<String, String> responseInfo = getMatUseContext().getResponseInfo();

		if (matUseArgs.isSysImport()) {
			// 获取成本中心的范围
			getRangeCostCenters(acctOrgId, soCostCenterIds, appNum);
			boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
			Map<String, QFilter> map = getQFilter(acctOrgId, soCostCenterIds, appNum);
			// An empty filter map stops the whole collection: the context is told not to continue,
			// so later actions do not run.
			if (map.size() == 0) {
				logger.info("引入失败。组织%s在成本参数中未设置成本归集参数。");
				MsgUtils.putMsg2Map("error", String.format(
						ResManager.loadKDString("导入失败，组织%s在成本参数中未设置成本归集参数。", "MatUseSourceBillForFPAction_2", "macc-cad-mservice", new Object[0]),
						getOrgName(acctOrgId)), responseInfo);
				refreshProgress(
						ResManager.loadKDString("分批法的数据处理完成。", "MatUseSourceBillForFPAction_16", "macc-cad-mservice", new Object[0]),
						-1, 0, false);
				getMatUseContext().setContinueExecute(false);
				return;
			}
			// 获取成本中心所在的业务单元
			List<Long> bizOrgIds = new ArrayList<>();
			if (!CadEmptyUtils.isEmpty(soCostCenterIds)) {
				// Turns each cost center into its business units; cost centers with no mapped
				// units add nothing, and the list may hold the same unit more than once.
				for (Long cc : soCostCenterIds) {
					List<Long> bizOrgIdList = costCenterBizUnitMap.get(cc);
					if (!CadEmptyUtils.isEmpty(bizOrgIdList)) {
						bizOrgIds.addAll(bizOrgIdList);
					}
				}
			} else {
				// 如果传过来的成本中心为空，则获取当前核算组织下的所有业务单元，用于构建成本中心的过滤条件。
				for (List<Long> orgIds : costCenterBizUnitMap.values()) {
					bizOrgIds.addAll(orgIds);
				}
			}
			// Stays null when no business unit was found. Later it may be widened with a
			// department filter, and if it is still null then, no bills are queried.
			QFilter acctOrgFilter = null;
			if (!CollectionUtils.isEmpty(bizOrgIds)) {
				acctOrgFilter = new QFilter("bizorg", "in", bizOrgIds);
			}
			// 获取组织的引入范围日期
			List<Map<String, Date>> importScopeDate = getMatUseContext().getOrgImportScopeDate().get(acctOrgId);
			List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(soCostCenterIds, importScopeDate);
			// Only audited source bills ("C") are collected, matching the status given to
			// generated bills in copyProperties.
			QFilter billStatusQf = new QFilter("billstatus", "=", "C");
			// 如果是覆盖引入，则根据成本参数中的材料耗用归集业务日期范围来过滤
			QFilter impTypeQf = null;
			// The bookdate range applies only to cover imports. For other import types impTypeQf
			// stays null in the filter array, so the query has no date limit from it.
			if (SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
				impTypeQf = SysParamHelper.getImportTimeScope(acctOrgId, "bookdate", appNum);
			}
			for (Map.Entry<String, QFilter> entry : map.entrySet()) {
				QFilter schemeFilter = entry.getValue();

				// 获取领料出库单数据
				if (INVRANGE.equals(entry.getKey())) {
					refreshProgress(
							ResManager.loadKDString("分批法的数据处理中，正在处理领料出库单。", "MatUseSourceBillForFPAction_17", "macc-cad-mservice", new Object[0]),
							1, 0, true);
					getMatUseContext().getCollectReport()
							.logReportDetail(ResManager.loadKDString("分批法-获取领料出库单", "MatUseSourceBillForFPAction_3", "macc-cad-mservice", new Object[0]));
					String selectProps = "id,billno,billstatus,biztype,invscheme,invscheme.billform.number,bizorg,bizdept,biztime,bookdate,auditdate,settleorg,"
							+ "billentry.material.masterid.id,billentry.id,"
							+ "billentry.seq,billentry.mversion,billentry.auxpty,billentry.lotnumber,billentry.outinvtype,billentry.product,billentry.productnum,"
							+ "billentry.unit, billentry.baseqty, billentry.qty,"
							+ "billentry.warehouse,billentry.location,billentry.isrework";
					// The department filter is OR-ed with the business-unit filter, so a bill
					// matches through either its business org or its business department.
					if (!CadEmptyUtils.isEmpty(adminOrgIds)) {
						if (acctOrgFilter != null) {
							acctOrgFilter = acctOrgFilter.or(new QFilter("bizdept", "in", adminOrgIds));
						} else {
							acctOrgFilter = new QFilter("bizdept", "in", adminOrgIds);
						}
					}
					if (acctOrgFilter == null) {
						// 组织所对应的成本中心未作设置 
						// 没有所属组织
						getMatUseContext().getCollectReport().logStatusChange(CollectStatus.REMIND,
								ResManager.loadKDString("分批法成本中心未设置来源，分批法获取领料出库单结束。", "MatUseSourceBillForFPAction_4", "macc-cad-mservice", new Object[0]));
						continue;
					} else {
						// With multiple factories, the org filter is also AND-ed with a
						// manufacturing-org filter. It uses the orgs passed in the arguments, or,
						// when none were given, the production orgs the user may access under the
						// accounting org.
						if (isMultiFactory) {
							if(!StringUtils.isEmpty(manuOrgIds)) {
								acctOrgFilter = acctOrgFilter.and(new QFilter("bizorg", "in", manuOrgIds));
							}else{
								List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, getEntityId(appNum),appNum);
								acctOrgFilter = acctOrgFilter.and(new QFilter("bizorg", "in", manuorgList));
							}
						}
						// 补充过滤单据类型、方案类型 不能为参数中的类型
						Map<String, Set<Long>> bizIdsMap = getMatUseContext().getNotNeedCollectBillBizIdsMap().get("im_materialreqoutbill");
						Set<Long> bizTypeIds = bizIdsMap == null ? null : bizIdsMap.get("biztype");
						Set<Long> invSchemeIds = bizIdsMap == null ? null : bizIdsMap.get("invscheme");
						QFilter bizQf = null;
						if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
							bizQf = new QFilter("biztype", "not in", bizTypeIds);
						}
						if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
							if (bizQf == null) {
								bizQf = new QFilter("invscheme", "not in", invSchemeIds);
							} else {
								bizQf.and(new QFilter("invscheme", "not in", invSchemeIds));
							}
						}
						// Combines the org, scheme, import-date, status and exclusion filters;
						// impTypeQf and bizQf may be null here.
						QFilter[] filters = new QFilter[] { acctOrgFilter, schemeFilter, impTypeQf, billStatusQf, bizQf };
						// The selected fields include billentry.* properties, so each returned row
						// is one bill entry, and a bill with three entries gives three rows
						// sharing the same id and billno.
						DynamicObjectCollection sourceBills = QueryServiceHelper.query("im_materialreqoutbill", selectProps, filters,
								"id desc");
						getMatUseContext().getCollectReport()
								.logCheckDesc(String.format(ResManager.loadKDString("分批法：获取到领料出库单数据%s条。", "MatUseSourceBillForFPAction_13", "macc-cad-mservice", new Object[0]), sourceBills.size()));
						logger.info("分批法下材料耗用归集，元数据:{},源单条数：{}", "im_materialreqoutbill",
								sourceBills == null ? 0 : sourceBills.size());
						// The source rows are put in the context for every import type; collect
						// bills are built from them only on cover import below.
						getMatUseContext().setSourceBills(sourceBills);
						// 覆盖引入时，根据源单生成或更新材料耗用归集单
						if (SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
							transferToCollectBillCover("im_materialreqoutbill", sourceBills, acctOrgId, appNum);
						}
						refreshProgress(
								ResManager.loadKDString("分批法的数据处理中，领料出库单处理完成。", "MatUseSourceBillForFPAction_18", "macc-cad-mservice", new Object[0]),
								1, 0, true);
					}
					
				}
			}
		}
		// Reports the finished state whether or not any bills were processed; the other progress
		// calls in this method pass 1 or -1.
		refreshProgress(
				ResManager.loadKDString("分批法的数据处理完成。", "MatUseSourceBillForFPAction_16", "macc-cad-mservice", new Object[0]),
				13, 0, false);
	}

	/**
	 * Turns the queried source rows into new or updated collect bills for one source entity. If
	 * there are no rows, bills already generated for the batch-method cost centers are deleted
	 * instead. Rows are skipped when they have no cost center, fail the multi-factory org check,
	 * lack a product or product number, or already have an unchanged collect bill.
	 */
	private void transferToCollectBillCover(String entity, DynamicObjectCollection srcBills, Long acctOrgId, String appNum) {
		boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
		List<Long> soCostCenterIds = getMatUseContext().getCostCenterMap()
				.get(CostObjectEnum.BIZTYPE_SO.getValue());
		// 如果源单据为空，则按成本中心删除已生成的材料耗用归集单和分配单
		if (CadEmptyUtils.isEmpty(srcBills)) {
			// With no source rows, earlier collect bills and allocation bills for these cost
			// centers are removed, so a cover import leaves nothing behind for bills that no
			// longer qualify.
			delMatUseAndAllocBillByCostCenter(entity, Sets.newHashSet(soCostCenterIds), 
					getMatUseContext().getMatUseArgs().getMftOrderEntryIds(), getMatUseContext().getMatUseArgs().getCollectParamMap());
			return;
		}
		getMatUseContext().getCollectReport().logReportDetail(
				ResManager.loadKDString("分批法-生成材料耗用归集单", "MatUseSourceBillForFPAction_6", "macc-cad-mservice", new Object[0]));

		// 收集源单ID、单号及源单对应的成本中心
		Set<Long> aduitedSrcBillIds = new HashSet<>(16);
		Set<String> aduitedSrcBillnos = new HashSet<>(16);
		Set<Long> impCostCenters = new HashSet<>(16);
		// First pass over the rows: gathers bill ids, "billno-seq" keys and cost centers. The ids
		// and keys drive the lookup of existing collect bills, and the cost centers drive the cost
		// object query.
		for (DynamicObject srcBill : srcBills) {
			aduitedSrcBillIds.add(srcBill.getLong("id"));
			// 单据编号-分录序号
			aduitedSrcBillnos.add(srcBill.getString("billno").concat("-").concat(srcBill.getString("billentry.seq")));
			Long costCenterId = srcBizOrgOrWorkCenterToCostCenterId(entity, srcBill, null);
			if (!CadEmptyUtils.isEmpty(costCenterId)) {
				impCostCenters.add(costCenterId);
			}
		}
		// 与分批法成本中心取交集
		impCostCenters.retainAll(soCostCenterIds);
		// 没有需要处理的成本中心则返回
		if (CadEmptyUtils.isEmpty(impCostCenters)) {
			return;
		}
		// 获取当前所有已生成的单据
		Map<String, DynamicObject> repeatCollecMap = new HashMap<>(16);
		Map<String, DynamicObject> billNoCollectMap = new HashMap<>(16);
		// Existing collect bills are loaded twice, once as the working set matched below and once
		// as the old set kept in the context and in the result arguments.
		DynamicObject[] matUseCollects = getCurrMatUseBills(aduitedSrcBillIds, appNum, aduitedSrcBillnos);
		// 收集旧的材料耗用归集单
		DynamicObject[] oldMatUseCollects = getCurrMatUseBills(aduitedSrcBillIds, appNum, aduitedSrcBillnos);
		getMatUseContext().setOldMatUseCollects(ArrayUtils.addAll(getMatUseContext().getOldMatUseCollects(), oldMatUseCollects));
		for (DynamicObject bill : matUseCollects) {
			// Keyed by source bill id and collect bill number, so each source entry finds its own
			// collect bill.
			repeatCollecMap.put(bill.getString("sourcebillid").concat("@").concat(bill.getString("billno")), bill);
			// Indexed by bill number alone as well, so a "billno-seq" already used by a collect
			// bill of another source bill id can be found and skipped.
			billNoCollectMap.put(bill.getString("billno"), bill);
		}
		// 查询范围内所有已存在的成本核算对象
		DynamicObjectCollection existCostObjects = getExistCostObjects(acctOrgId, impCostCenters, getMatUseContext().getMatUseArgs().getManuOrgs());
		// 按产品及产品编码封装已存在的成本核算对象
		Map<String, DynamicObject> existCostObjectMap = wrapCostObjectMapByProductAndPno(existCostObjects);
		// Copies the cost-object map into the context, where setRowsBySrcBillCostObject reads it
		// when filling entry rows.
		getMatUseContext().getExistCostObjectMap().putAll(existCostObjectMap);
		List<DynamicObject> newBillList = new ArrayList<>();
		int addNum = 0;
		int updNum = 0;
		Set<Long> createCostObjectMaterials = new HashSet<>(16);
		// Second pass: each source row gives at most one collect bill. New bills raise addNum,
		// changed ones raise updNum, and skipped rows are logged under a "billno@seq" key.
		for (DynamicObject srcBill : srcBills) {
			Long costCenterId = srcBizOrgOrWorkCenterToCostCenterId(entity, srcBill, null);
			Long billId = srcBill.getLong("id");
			// 当前来源单据未找到对应的成本中心，则提示给用户
			if (costCenterId == null) {
				getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("billentry.seq")),
						ResManager.loadKDString("未匹配上成本中心来源。", "MatUseSourceBillForFPAction_7", "macc-cad-mservice", new Object[0]));
				logger.info("源单:{}未找到成本中心，跳过此单", billId);
				continue;
			}
			
			Long bizorg = srcBill.getLong("bizorg");
			if(isMultiFactory){
				// The production orgs are looked up per row with the bill's business org as the
				// accounting org; an empty list skips this row only.
				List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg, getEntityId(appNum), appNum);
				if(manuorgList.size()<=0){
					getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("billentry.seq")),
							ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。", "MatUseSourceBillForFPAction_8", "macc-cad-mservice", new Object[0]));
					logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", billId);
					continue;
				}
			}
			long productId = srcBill.getLong("billentry.product");
			String productNum = srcBill.getString("billentry.productnum");
			if (CadEmptyUtils.isEmpty(productId) || CadEmptyUtils.isEmpty(productNum)) {
				getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("billentry.seq")),
						ResManager.loadKDString("未找到产品或产品编码，不生成成本核算对象。", "MatUseSourceBillForFPAction_9", "macc-cad-mservice", new Object[0]));
				logger.info("源单:{},分录id:{},未找到产品或产品编号，不生成成本核算对象", billId, srcBill.getLong("billentry.id"));
				continue;
			}
			// 查询该分录的产品及编码是否存在已审核的成本核算对象
			StringBuilder key = new StringBuilder();
			// The key has the form SO value@acctOrg@costCenter@product@productNum, the same form
			// setRowsBySrcBillCostObject builds, so the two lookups agree.
			key.append(CostObjectEnum.BIZTYPE_SO.getValue()).append("@").append(acctOrgId).append("@")
					.append(costCenterId).append("@").append(productId).append("@").append(productNum);
			DynamicObject existCostObject = existCostObjectMap.get(key.toString());
			// 未找到成本核算对象时只提示，仍继续生成归集单
			if (existCostObject == null) {
				getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("billentry.seq")),
						ResManager.loadKDString("未找到已审核的成本核算对象。", "MatUseSourceBillForFPAction_14", "macc-cad-mservice", new Object[0]));
			}
			// 通过源单ID查询已生成的材料耗用归集单
			String collectBillno = srcBill.getString("billno").concat("-").concat(srcBill.getString("billentry.seq"));
			// For example, source id 100 with billno "LL001" and entry seq 3 is looked up as
			// "100@LL001-3".
			DynamicObject matUseCollect = repeatCollecMap.get(srcBill.getString("id").concat("@").concat(collectBillno));
			if (matUseCollect == null) {
				// When no bill matches this source id but "LL001-3" already belongs to a collect
				// bill, the row is skipped so that no second bill gets the same number.
				if (billNoCollectMap.get(collectBillno) != null) {
					continue;
				}
				// 新增
				matUseCollect = BusinessDataServiceHelper.newDynamicObject(getEntity(appNum));
				addNum++;
			} else {
				// 如果源单审核日期未变化，就跳过
				Date sourceDate = srcBill.getDate("auditdate");
				Date oldDate = matUseCollect.getDate("nsrcauditdate");
				// The audit date saved in nsrcauditdate is compared with the source audit date.
				// Equal dates skip the row; a null on either side counts as a change, so the bill
				// is rebuilt.
				boolean auditDateIsNotChanged = oldDate != null && sourceDate != null && sourceDate.compareTo(oldDate) == 0;
				if (auditDateIsNotChanged){
					continue;
				}
				// 修改
				updNum++;
			}
			// 当前准备重新生成或者生成材料耗用归集单
			logger.info("源单:{}开始创建材料耗用归集单", billId);
			// srcbilltype is set before copyProperties, which calls setSourceAndBiztype with the
			// same collect bill.
			matUseCollect.set("srcbilltype", entity);
			copyProperties(srcBill, matUseCollect, costCenterId);
			newBillList.add(matUseCollect);
		}
		getMatUseContext().getCollectReport()
				.logCheckDesc(String.format(ResManager.loadKDString("分批法-新增材料耗用归集单%1$s条，更新%2$s条。", "MatUseSourceBillForFPAction_11", "macc-cad-mservice", new Object[0]), addNum, updNum));
		// The new bills are only added to the context here and not saved; later actions read them
		// from the context, along with the result arguments stored under "SO value@entity".
		getMatUseContext().getCreateCostObjectMaterials().addAll(createCostObjectMaterials);
		getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
		getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
		getMatUseContext().getNewBillList().addAll(newBillList);

		StringBuilder mapKey = new StringBuilder();
		mapKey.append(CostObjectEnum.BIZTYPE_SO.getValue()).append("@").append(entity);
		MatUseResultArgs matUseResultArgs = new MatUseResultArgs();
		matUseResultArgs.setExistCostObjects(existCostObjects);
		matUseResultArgs.setNewBillList(newBillList);
		matUseResultArgs.setOldMatUseCollects(oldMatUseCollects);
		matUseResultArgs.setImpCostCenters(impCostCenters);
		getMatUseContext().getMatUseResultMap().put(mapKey.toString(), matUseResultArgs);
	}

	/**
	 * 拷贝属性
	 */
	private void copyProperties(DynamicObject srcBill, DynamicObject matUseCollect, Long costCenterId) {
		matUseCollect.set("billno",
				srcBill.getString("billno").concat("-").concat(srcBill.getString("billentry.seq")));
		matUseCollect.set("bizdate", srcBill.getDate("biztime"));
		matUseCollect.set("bookdate", srcBill.getDate("bookdate"));
		matUseCollect.set("org", getMatUseContext().getMatUseArgs().getAcctOrgId());
		matUseCollect.set("manuorg", srcBill.getLong("bizorg"));
		matUseCollect.set("costcenter", costCenterId);
		matUseCollect.set("appnum", getMatUseContext().getMatUseArgs().getAppNum());
		matUseCollect.set("sourcebillid", srcBill.getLong("id"));
		setSourceAndBiztype(matUseCollect, srcBill);
		// 设置创建、修改及审核信息
		Date now = new Date();
		Long userId = RequestContext.get().getCurrUserId();
		// A bill without an id is new and gets creator fields; an existing one gets modifier
		// fields and keeps its creator.
		if (CadEmptyUtils.isEmpty(matUseCollect.getLong("id"))) {
			matUseCollect.set("creator", userId);
			matUseCollect.set("createtime", new Date());
		} else {
			matUseCollect.set("modifier", userId);
			matUseCollect.set("modifytime", now);
		}
		matUseCollect.set("auditor", userId);
		matUseCollect.set("auditdate", now);
		matUseCollect.set("billstatus", "C");
		// 记录源单审核日期，用于判断源单是否发生变化
		matUseCollect.set("srcauditdate",
				DateUtils.getPriceDate(srcBill.getDate("auditdate"), srcBill.getDate("bookdate")));
		// The raw source audit date is stored here for the unchanged-date check in
		// transferToCollectBillCover, while srcauditdate holds the value derived from the audit
		// and book dates.
		matUseCollect.set("nsrcauditdate", srcBill.getDate("auditdate"));
		// 设置分录
		setEntry(matUseCollect, srcBill, costCenterId);
	}

	/**
	 * 设置分录数据
	 */
	private void setEntry(DynamicObject matUseCollect, DynamicObject srcBill, Long costCenterId) {
		Long materialId = srcBill.getLong("billentry.material.masterid.id");
		// The material is loaded to check whether it uses versions and auxiliary properties; if it
		// is not found, neither field is set.
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
		DynamicObjectCollection entryEntity = matUseCollect.getDynamicObjectCollection("entryentity");
		entryEntity.clear();
		DynamicObject row = entryEntity.addNew();
		row.set("seq", srcBill.getInt("billentry.seq"));
		row.set("material", srcBill.get("billentry.material.masterid.id"));
		if (material != null) {
			if (BomRouterHelper.isEnableMatversion(material)) {
				row.set("matversion", srcBill.get("billentry.mversion"));
			}
			if (BomRouterHelper.isEnableAuxprop(material)) {
				// A material that needs an auxiliary property but has none on the source entry
				// sets the bill back to status "A", overriding the "C" set in copyProperties.
				if (StringUtils.isEmpty(srcBill.get("billentry.auxpty"))) {
					matUseCollect.set("billstatus", "A");
				}
				row.set("auxpty", srcBill.get("billentry.auxpty"));
			}
		}
		row.set("lotcoderule", srcBill.get("billentry.lotnumber"));

		row.set("unit", srcBill.get("billentry.unit"));
		// 数量取源单的基本数量
		row.set("qty", srcBill.get("billentry.baseqty"));
		row.set("warehouse", srcBill.get("billentry.warehouse"));
		row.set("location", srcBill.get("billentry.location"));

		row.set("outinvtype", srcBill.get("billentry.outinvtype"));
		row.set("product", srcBill.get("billentry.product"));
		row.set("productnum", srcBill.get("billentry.productnum"));
		setRowsBySrcBillCostObject(srcBill, costCenterId, row);
		row.set("sourcebillentryid", srcBill.getLong("billentry.id"));
		// The rework flag is copied only when the app number is "aca"; for other apps it is left
		// unset.
		if ("aca".equals(getMatUseContext().getMatUseArgs().getAppNum())) {
			row.set("isrework", srcBill.get("billentry.isrework"));
		}
	}

	/**
	 * 设置核算对象相关字段
	 * @param srcBill 
	 * @param costCenterId
	 * @param row
	 */
	private void setRowsBySrcBillCostObject(DynamicObject srcBill, Long costCenterId, DynamicObject row) {
		Map<String, DynamicObject> existCostObjectMap = getMatUseContext().getExistCostObjectMap();
		// 从已存在中获取核算对象数据
		StringBuilder costObjectKey = new StringBuilder();
		costObjectKey.append(CostObjectEnum.BIZTYPE_SO.getValue()).append("@").append(getMatUseContext().getMatUseArgs().getAcctOrgId())
				.append("@").append(costCenterId).append("@")
				.append(srcBill.getString("billentry.product")).append("@")
				.append(srcBill.getString("billentry.productnum"));
		DynamicObject existCostObject = existCostObjectMap.get(costObjectKey.toString());
		// 没找到，则置为0
		if (existCostObject == null) {
			row.set("costobject", 0L);
		} else {
			row.set("costobject", existCostObject.getLong("id"));
		}
	}

	/**
	 * 
	* @Title: getExistCostObjects 
	* @Description: 获取已存在的成本核算对象
	* @param orgId 核算组织
	* @param impCostCenters 成本中心
	* @param manuOrgIds 补充生产组织
	* @return
	* @return: DynamicObjectCollection
	 */
	private DynamicObjectCollection getExistCostObjects(Long orgId, Set<Long> impCostCenters, List<Long> manuOrgIds) {
		List<QFilter> qfList = new ArrayList<>();
		if (orgId != null) {
			qfList.add(new QFilter("org", "=", orgId));
		}
		if (impCostCenters != null) {
			qfList.add(new QFilter("costcenter", "in", impCostCenters));
		}
		if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
			qfList.add(new QFilter("manuorg", "in", manuOrgIds));
		}
		// 已审核且类型为SB的成本核算对象
		qfList.add(new QFilter("billstatus", "=", "C"));
		qfList.add(new QFilter("sotype", "in", new String[] { "SB" }));
		return QueryServiceHelper.query("cad_costobject",
				"id, org, manuorg, costcenter, material, biztype, probill, srcbillnumber, srcbillrow, bomversion, auxpty, producenum",
				qfList.toArray(new QFilter[] {}));
	}
}
