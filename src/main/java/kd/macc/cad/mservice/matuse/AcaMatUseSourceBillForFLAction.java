/*
 * Gathers material requisition outbound bills with status C for classification-method cost centers
 * and, on a covering system import, turns each bill entry into a material-use collection bill.
 * doExecute builds the query from the shared match context (cost centers, business units, admin
 * orgs, production orgs, and excluded business types and inventory schemes) and passes the rows to
 * transferToCollectBillCover. That method matches each entry to a main-product cost object,
 * chooses to create, update or skip a collection bill, and fills it through copyProperties,
 * setEntry and setRowsBySrcBillCostObject. The context's cost-object map is filled before
 * setRowsBySrcBillCostObject reads it, and counts, new bills and a per-entity result are written
 * back into the context.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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

@SuppressWarnings("Duplicates")
@Deprecated
public class AcaMatUseSourceBillForFLAction extends BaseImportDataAction {

	private static final Log logger = LogFactory.getLog(AcaMatUseSourceBillForFLAction.class);
	/**
	 * Key in the scheme-filter map whose filter selects requisition outbound bills; doExecute
	 * passes over every other key in that map.
	 */
	private static final String INVRANGE = "invRange";

	/**
	 * Runs only when classification-method cost centers exist, and for a non-system import it only
	 * logs and reports completion. On a system import, missing collection parameters stop the
	 * whole run through setContinueExecute(false).
	 */
	@Override
	protected void doExecute() {
		// Cost centers of the classification business type; if there are none, there is nothing to
		// collect.
		List<Long> plCostCenterIds = getMatUseContext().getCostCenterMap().get(CostObjectEnum.BIZTYPE_FL.getValue());
		if (CadEmptyUtils.isEmpty(plCostCenterIds)) {
			return;
		}
		getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取分类法成本中心","AcaMatUseSourceBillForFLAction_0","macc-cad-mservice",new Object[0]));
		getMatUseContext().getCollectReport().setFlCostCenters(plCostCenterIds);
		getMatUseContext().getCollectReport()
				.logCheckDesc(String.format(ResManager.loadKDString("获取到分类法成本中心“%s”个。","AcaMatUseSourceBillForFLAction_15","macc-cad-mservice",new Object[0]), plCostCenterIds.size()));

		refreshProgress(ResManager.loadKDString("正在处理分类法的数据，请稍候。","AcaMatUseSourceBillForFLAction_17","macc-cad-mservice",new Object[0]), 1, 0, true);
		MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
		Long acctOrgId = matUseArgs.getAcctOrgId();
		String appNum = matUseArgs.getAppNum();
		String importType = matUseArgs.getImportType();
		List<Long> manuOrgIds = matUseArgs.getManuOrgs();
		Map<Long, List<Long>> costCenterBizUnitMap = getMatUseContext().getCostCenterBizUnitMap();
		Map<Long, Long> workCenterMap = getMatUseContext().getWorkCenterMap();
		Map<String,String> responseInfo = getMatUseContext().getResponseInfo();
		if (matUseArgs.isSysImport()) {
			getRangeCostCenters(acctOrgId, plCostCenterIds, appNum);
			boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);

			Map<String, QFilter> map = getQFilter(acctOrgId, plCostCenterIds, appNum);
			// An empty filter map means the accounting org has no collection parameters, so the
			// error goes into the response and later steps are told not to continue.
			if (map.size() == 0) {
				logger.info("引入失败。组织%s在成本参数中未设置成本归集参数。");
				MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败，组织%s在成本参数中未设置成本归集参数。","AcaMatUseSourceBillForFLAction_2","macc-cad-mservice",new Object[0]), getOrgName(acctOrgId)), responseInfo);
				refreshProgress(ResManager.loadKDString("分类法的数据处理完成。","AcaMatUseSourceBillForFLAction_18","macc-cad-mservice",new Object[0]), -1, 0, false);
				getMatUseContext().setContinueExecute(false);
				return;
			}
			// Business units linked to each cost center become the bizorg values a source bill may
			// carry; a cost center with no linked units adds nothing.
			List<Long> bizOrgIds = new ArrayList<>();
			if (!CadEmptyUtils.isEmpty(plCostCenterIds)) {
				for (Long cc : plCostCenterIds) {
					List<Long> bizOrgIdList = costCenterBizUnitMap.get(cc);
					if (!CadEmptyUtils.isEmpty(bizOrgIdList)) {
						bizOrgIds.addAll(bizOrgIdList);
					}
				}
			} else {
				for (List<Long> orgIds : costCenterBizUnitMap.values()) {
					bizOrgIds.addAll(orgIds);
				}
			}
			// Stays null when no business unit is linked, so only admin orgs can still supply a
			// source filter below.
			QFilter acctOrgFilter = null;
			if (!CollectionUtils.isEmpty(bizOrgIds)) {
				acctOrgFilter = new QFilter("bizorg", "in", bizOrgIds);
			}
			// The accounting org's import scope dates are passed with the cost centers to look up
			// their admin orgs.
			List<Map<String, Date>> importScopeDate = getMatUseContext().getOrgImportScopeDate().get(acctOrgId);

			List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(plCostCenterIds, importScopeDate);

			QFilter billStatusQf = new QFilter("billstatus", "=", "C");
			QFilter impTypeQf = null;
			// Only a covering import limits bills by bookdate to the configured import time
			// window; for other import types impTypeQf stays null.
			if (SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
				impTypeQf = SysParamHelper.getImportTimeScope(acctOrgId, "bookdate", appNum);
			}
			for (Iterator<Entry<String, QFilter>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
				Entry<String, QFilter> entry = iterator.next();
				QFilter schemeFilter = entry.getValue();
				// Only the INVRANGE entry is handled, and its value becomes the scheme filter of
				// the query.
				if (INVRANGE.equals(entry.getKey())) {
					refreshProgress(ResManager.loadKDString("分类法的数据处理中，正在处理领料出库单。","AcaMatUseSourceBillForFLAction_19","macc-cad-mservice",new Object[0]), 1, 0, true);
					getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("分类法-获取领料出库单","AcaMatUseSourceBillForFLAction_3","macc-cad-mservice",new Object[0]));

					String entity = "im_materialreqoutbill";
					String selectProps = "id,billno,billstatus," + "biztype,invscheme,invscheme.billform.number," + "bizorg,bizdept,biztime,bookdate,auditdate,"
							+ "settleorg,billentry.material.masterid.id,billentry.id,billentry.seq,billentry.mversion,billentry.auxpty,billentry.lotnumber,billentry.outinvtype," + "billentry.product,billentry.unit, "
							+ "billentry.baseqty, billentry.qty,billentry.warehouse," + "billentry.location,billentry.isrework";
					// When admin orgs exist, a bill qualifies if its bizorg is a linked business
					// unit or its bizdept is one of those admin orgs.
					if (!CadEmptyUtils.isEmpty(adminOrgIds)) {
						if (acctOrgFilter != null) {
							acctOrgFilter = acctOrgFilter.or(new QFilter("bizdept", "in", adminOrgIds));
						}else {
							acctOrgFilter = new QFilter("bizdept", "in", adminOrgIds);
						}
					}
					// No business unit and no admin org means the cost centers have no source, so
					// a reminder is logged and no bills are queried.
					if (acctOrgFilter == null) {
						getMatUseContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("分类法成本中心未设置来源，分类法获取领料出库单结束。","AcaMatUseSourceBillForFLAction_4","macc-cad-mservice",new Object[0]));
						continue;
					}
					// Under multi-factory, bills are further limited to the production orgs named
					// in the arguments, or otherwise to those the current user may use under the
					// accounting org.
					if (isMultiFactory) {
						if (!StringUtils.isEmpty(manuOrgIds)) {
							acctOrgFilter = acctOrgFilter.and(new QFilter("bizorg", "in", manuOrgIds));
						} else {
							List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, getEntityId(appNum), getMatUseContext().getMatUseArgs().getAppNum());
							acctOrgFilter = acctOrgFilter.and(new QFilter("bizorg", "in", manuorgList));
						}
					}
					// Business types and inventory schemes marked as not to be collected for this
					// entity are excluded; either set may be missing or empty.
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

					QFilter[] filters = new QFilter[] { acctOrgFilter, schemeFilter, impTypeQf, billStatusQf, bizQf };
					// Rows carry entry fields, so there is one row per bill entry, ordered with
					// the newest ids first; they are stored in the context before any conversion.
					DynamicObjectCollection sourceBills = QueryServiceHelper.query(entity, selectProps, filters, "id desc");
					logger.info("分类法下材料耗用归集，元数据:{},源单条数：{}", entity, sourceBills == null ? 0 : sourceBills.size());
					getMatUseContext().setSourceBills(sourceBills);

					getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("分类法：获取到领料出库单%s条。","AcaMatUseSourceBillForFLAction_16","macc-cad-mservice",new Object[0]), sourceBills == null ? 0 : sourceBills.size()));
					// Collection bills are built only for a covering import; other import types
					// stop after the query.
					if (SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
						transferToCollectBillCover(entity, sourceBills, workCenterMap, acctOrgId, appNum);
					}
					refreshProgress(ResManager.loadKDString("分类法的数据处理中，领料出库单处理完成。","AcaMatUseSourceBillForFLAction_20","macc-cad-mservice",new Object[0]), 1, 0, true);

				}
			}

		}
		refreshProgress(ResManager.loadKDString("分类法的数据处理完成。","AcaMatUseSourceBillForFLAction_18","macc-cad-mservice",new Object[0]), 21, 0, false);

	}

	/**
	 * Converts each queried entry into a collection bill numbered billno-seq, reusing an existing
	 * bill found by source id and number. Entries with no cost center, production org, product or
	 * main-product cost object are skipped with a logged reason. Entries whose audit date is
	 * unchanged are also skipped, so rerunning on the same bills adds and updates nothing.
	 */
	private void transferToCollectBillCover(String entity, DynamicObjectCollection srcBills, Map<Long, Long> workCenterMap, Long acctOrgId, String appNum) {
		boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
		List<Long> flCostCenterIds = getMatUseContext().getCostCenterMap().get(CostObjectEnum.BIZTYPE_FL.getValue());
		// With no source rows, delMatUseAndAllocBillByCostCenter is called for all classification
		// cost centers before returning.
		if (CadEmptyUtils.isEmpty(srcBills)) {
			delMatUseAndAllocBillByCostCenter(entity, Sets.newHashSet(flCostCenterIds),
					getMatUseContext().getMatUseArgs().getMftOrderEntryIds(), getMatUseContext().getMatUseArgs().getCollectParamMap());
			return;
		}

		getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("分类法-生成材料耗用归集单","AcaMatUseSourceBillForFLAction_6","macc-cad-mservice",new Object[0]));

		// The first pass gathers the source ids, bill numbers and cost centers used to load
		// existing collection bills and cost objects in bulk.
		Set<Long> aduitedSrcBillIds = new HashSet<>(16);
		Set<String> aduitedSrcBillnos = new HashSet<>(16);
		Set<Long> impCostCenters = new HashSet<>(16);
		for (DynamicObject srcBill : srcBills) {
			aduitedSrcBillIds.add(srcBill.getLong("id"));
			// "billno-seq" is the same string copyProperties writes as the collect bill number,
			// which lets billNoCollectMap find bills created earlier.
			aduitedSrcBillnos.add(srcBill.getString("billno").concat("-").concat(srcBill.getString("billentry.seq")));
			Long costCenterId = srcBizOrgOrWorkCenterToCostCenterId(entity, srcBill, workCenterMap);
			if (!CadEmptyUtils.isEmpty(costCenterId)) {
				impCostCenters.add(costCenterId);
			}
		}
		// 筛选出本次相关成本中心
		impCostCenters.retainAll(flCostCenterIds);
		// If no entry maps to a classification cost center, nothing is created, updated or
		// recorded in the context.
		if (CadEmptyUtils.isEmpty(impCostCenters)) {
			return;
		}

		Map<String, DynamicObject> repeatCollecMap = new HashMap<>(16);
		Map<String, DynamicObject> billNoCollectMap = new HashMap<>(16);
		// Loaded twice with the same arguments: the first array is edited below, and the second is
		// recorded as the old bills in the context and in the result.
		DynamicObject[] matUseCollects = getCurrMatUseBills(aduitedSrcBillIds, appNum,aduitedSrcBillnos);
		DynamicObject[] oldMatUseCollects = getCurrMatUseBills(aduitedSrcBillIds, appNum,aduitedSrcBillnos);
		getMatUseContext().setOldMatUseCollects(ArrayUtils.addAll(getMatUseContext().getOldMatUseCollects(), oldMatUseCollects));

		// repeatCollecMap keys on source id and collection number, so source id 555 with number
		// LL001-2 gives 555@LL001-2; billNoCollectMap keys on the number alone.
		for (DynamicObject bill : matUseCollects) {
			repeatCollecMap.put(bill.getString("sourcebillid").concat("@").concat(bill.getString("billno")), bill);
			billNoCollectMap.put(bill.getString("billno"), bill);
		}

		// Cost objects of the imported cost centers are indexed by product, and separately by
		// product group plus main product. The product index is merged into the context map that
		// setRowsBySrcBillCostObject reads later.
		DynamicObjectCollection existCostObjects = getExistCostObjectsByProduct(acctOrgId, impCostCenters, null, getMatUseContext().getMatUseArgs().getManuOrgs());
		// 按产品id包装的成本对象数据
		Map<String, DynamicObject> productCostObjectMap = wrapCostObjectMapByProduct(existCostObjects);

		// 按产品组信息包装的成本对象数据
		Map<String, DynamicObject> productGroupCostObjectMap = wrapCostObjectMapByProductGroup(existCostObjects);

		Map<String, DynamicObject> existCostObjectMap = getMatUseContext().getExistCostObjectMap();
		existCostObjectMap.putAll(productCostObjectMap);

		List<DynamicObject> newBillList = new ArrayList<>();

		int addNum = 0;
		int updNum = 0;

		for (DynamicObject srcBill : srcBills) {
			Long costCenterId = srcBizOrgOrWorkCenterToCostCenterId(entity, srcBill, workCenterMap);
			// An entry whose bizorg or work center yields no cost center is logged under
			// billno@seq and skipped.
			if (costCenterId == null) {
				getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("billentry.seq")), ResManager.loadKDString("未匹配上成本中心来源","AcaMatUseSourceBillForFLAction_7","macc-cad-mservice",new Object[0]));
				logger.info("源单:{}未找到成本中心，跳过此单", srcBill.getString("billno"));
				continue;
			}
			Long bizorg = srcBill.getLong("bizorg");
			if (isMultiFactory) {
				// 多工厂模式下判断当前生管组织是否有对应的生产组织。
				List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg, getEntityId(appNum), appNum);
				// Such entries are logged and skipped, so no collection bill is made for them.
				if (CadEmptyUtils.isEmpty(manuorgList)) {
					getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("billentry.seq")),
							ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。","AcaMatUseSourceBillForFLAction_8","macc-cad-mservice",new Object[0]));
					logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", srcBill.getString("billno"));
					continue;
				}

			}
			Set<Long> removeSrcEntryIds = new HashSet<>(16);
			long productId = srcBill.getLong("billentry.product");
			// An entry without a product is skipped with only a log line, not an error message.
			if (CadEmptyUtils.isEmpty(productId)) {
				logger.info("源单:{},分录id:{},未找到产品", srcBill.getLong("id"), srcBill.getLong("billentry.id"));
				continue;
			}
			// bizType@org@costcenter@product
			StringBuilder key = new StringBuilder();
			// For example, acctOrgId 100, cost center 200 and product 300 give the FL business
			// type value followed by @100@200@300; setRowsBySrcBillCostObject rebuilds this same
			// key.
			key.append(CostObjectEnum.BIZTYPE_FL.getValue()).append("@").append(acctOrgId).append("@").append(costCenterId).append("@").append(productId);
			DynamicObject existCostObject = existCostObjectMap.get(key.toString());
			// A cost object that is not a main product is replaced by the main-product cost object
			// of its product group, found through the group's entry whose product type is C.
			if (existCostObject != null && !isMainProduct(existCostObject)) {
				long productGroupId = existCostObject.getLong("productgroup");
				if (!CadEmptyUtils.isEmpty(productGroupId)) {
					String selectFields = "id, entryentity.material as materialId";
					QFilter qFilter = new QFilter("id", "=", productGroupId);
					qFilter.and("entryentity.producttype", "=", "C");
					DynamicObject productMaterial = QueryServiceHelper.queryOne("cad_productintogroup", selectFields, qFilter.toArray());
					if (productMaterial != null) {
						long mainProductId = productMaterial.getLong("materialId");
						// bizType@org@costcenter@productgroup@product
						StringBuilder mainKey = new StringBuilder();
						mainKey.append(CostObjectEnum.BIZTYPE_FL.getValue()).append("@").append(acctOrgId).append("@").append(costCenterId).append("@").append(productGroupId)
								.append("@").append(mainProductId);
						// The replacement is cached under the product key, so later entries and
						// setRowsBySrcBillCostObject get the main-product cost object directly.
						existCostObject = productGroupCostObjectMap.get(mainKey.toString());
						if (existCostObject != null) {
							// 匹配上主产品对应的成本核算对象后放到map中，避免重复查询
							existCostObjectMap.put(key.toString(), existCostObject);
						}
					}
				} else {
					// Without a product group, the error is logged and the non-main cost object
					// stays, so the entry then falls into the missing-main-product branch below.
					getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("billentry.seq")), ResManager.loadKDString("未找到产品组","AcaMatUseSourceBillForFLAction_9","macc-cad-mservice",new Object[0]));
				}
			}
			if (existCostObject != null && isMainProduct(existCostObject)) {
				// Matches on source id plus number: id 555, billno LL001 and seq 2 look up
				// 555@LL001-2.
				DynamicObject matUseCollect = repeatCollecMap.get(srcBill.getString("id").concat("@").concat(srcBill.getString("billno")).concat("-").concat(srcBill.getString("billentry.seq")));
				if (matUseCollect == null) {
					// If a bill already has this number under another source id, that bill is left
					// untouched and the entry is skipped; only a number with no bill at all yields
					// a new one.
					if (billNoCollectMap.get(srcBill.getString("billno").concat("-").concat(srcBill.getString("billentry.seq"))) == null) {
						matUseCollect = BusinessDataServiceHelper.newDynamicObject(getEntity(appNum));
						addNum++;
					} else {
						continue;
					}
				} else {
					// An existing bill is rewritten only when the source audit date differs from
					// the stored nsrcauditdate or either date is missing; equal dates skip the
					// entry.
					Date sourceDate = srcBill.getDate("auditdate");
					Date oldDate = matUseCollect.getDate("nsrcauditdate");
					boolean auditDateIsNotChanged = (oldDate != null && sourceDate != null) ? sourceDate.compareTo(oldDate) == 0 : false;
					if (!auditDateIsNotChanged) {
						updNum++;
					} else {
						continue;
					}
				}

				logger.info("源单:{}开始创建材料耗用归集单", srcBill.getLong("id"));

				matUseCollect.set("srcbilltype", entity);
				copyProperties(srcBill, matUseCollect, costCenterId, removeSrcEntryIds);
				// Bills whose entry collection ends up empty are not queued.
				if (!matUseCollect.getDynamicObjectCollection("entryentity").isEmpty()) {
					newBillList.add(matUseCollect);
				}
			} else {
				// The new message is joined with any text already stored under msg in the response
				// before it is put as an error.
				logger.info("源单:{},分录id:{},主产品未找到对应成本核算对象，跳过此单", srcBill.getLong("id"), srcBill.getLong("billentry.id"));
				Map<String, String> responseInfo = getMatUseContext().getResponseInfo();
				String errorMsg = String.format(ResManager.loadKDString("导入失败，单据“%1$s”行号“%2$s”记录的产品没有维护主产品类型的成本核算对象。","AcaMatUseSourceBillForFLAction_13","macc-cad-mservice",new Object[0]),srcBill.getString("billno"),srcBill.getString("billentry.seq"));
				getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("billentry.seq")),ResManager.loadKDString("未维护主产品类型的成本核算对象。","AcaMatUseSourceBillForFLAction_11","macc-cad-mservice",new Object[0]));
				if(!StringUtils.isEmpty(responseInfo.get("msg"))){
					errorMsg = errorMsg.concat("；\n").concat(responseInfo.get("msg"));
				}
				MsgUtils.putMsg2Map("error", errorMsg, responseInfo);
			}

		}
		getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("分类法：新增材料耗用归集单%1$s条，更新材料耗用归集单%2$s条。","AcaMatUseSourceBillForFLAction_14","macc-cad-mservice",new Object[0]), addNum, updNum));


		// Counts and new bills are added to the totals already held in the context.
		getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
		getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
		getMatUseContext().getNewBillList().addAll(newBillList);
		// Results are stored under the business type and entity, for example the FL value followed
		// by @im_materialreqoutbill.
		StringBuilder mapKey = new StringBuilder();
		mapKey.append(CostObjectEnum.BIZTYPE_FL.getValue()).append("@").append(entity);
		MatUseResultArgs matUseResultArgs = new MatUseResultArgs();
		matUseResultArgs.setExistCostObjects(existCostObjects);
		matUseResultArgs.setNewBillList(newBillList);
		matUseResultArgs.setOldMatUseCollects(oldMatUseCollects);
		matUseResultArgs.setImpCostCenters(impCostCenters);
		getMatUseContext().getMatUseResultMap().put(mapKey.toString(), matUseResultArgs);

	}

	/**
	 * A cost object counts as a main product when its producttype is C; null counts as not main.
	 */
	private boolean isMainProduct(DynamicObject costObject) {
		if(costObject == null) {
			return false;
		}
		return "C".equals(costObject.getString("producttype"));
	}

	/**
	 * Fills the collection header from one source entry, setting creator fields only for a bill
	 * without an id and modifier fields otherwise. The bill is given status C here, before
	 * setEntry runs, because setEntry can reset the status to A.
	 */
	private void copyProperties(DynamicObject srcBill, DynamicObject matUseCollect, Long costCenterId, Set<Long> removeSrcEntryIds) {
		// For example, billno LL001 with seq 2 becomes LL001-2, the number that billNoCollectMap
		// and repeatCollecMap match on.
		matUseCollect.set("billno", srcBill.getString("billno").concat("-").concat(srcBill.getString("billentry.seq")));
		matUseCollect.set("bizdate", srcBill.getDate("biztime"));
		matUseCollect.set("bookdate", srcBill.getDate("bookdate"));
		matUseCollect.set("org", getMatUseContext().getMatUseArgs().getAcctOrgId());
		matUseCollect.set("manuorg", srcBill.getLong("bizorg"));
		matUseCollect.set("costcenter", costCenterId);
		matUseCollect.set("appnum", getMatUseContext().getMatUseArgs().getAppNum());
		matUseCollect.set("sourcebillid", srcBill.getLong("id"));
		setSourceAndBiztype(matUseCollect, srcBill);
		Date now = new Date();
		Long userId = RequestContext.get().getCurrUserId();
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
		// srcauditdate holds the price date derived from the audit and book dates, while
		// nsrcauditdate keeps the raw audit date that transferToCollectBillCover compares to
		// detect changed sources.
		matUseCollect.set("srcauditdate", DateUtils.getPriceDate(srcBill.getDate("auditdate"), srcBill.getDate("bookdate")));
		matUseCollect.set("nsrcauditdate", srcBill.getDate("auditdate"));
		setEntry(matUseCollect, srcBill, costCenterId);

	}

	/**
	 * Rebuilds the entry as exactly one row mirroring the source entry, after clearing any rows
	 * left from an earlier run.
	 */
	protected void setEntry(DynamicObject matUseCollect, DynamicObject srcBill, Long costCenterId) {
		Long materialId = srcBill.getLong("billentry.material.masterid.id");
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
		DynamicObjectCollection entryEntity = matUseCollect.getDynamicObjectCollection("entryentity");
		entryEntity.clear();
		DynamicObject row = entryEntity.addNew();
		row.set("seq", srcBill.getInt("billentry.seq"));
		row.set("material", srcBill.get("billentry.material.masterid.id"));
		// Version and auxiliary property are copied only when the material enables them; an
		// enabled auxiliary property left empty on the source puts the bill back to status A.
		if (material != null) {
			if (BomRouterHelper.isEnableMatversion(material)) {
				row.set("matversion", srcBill.get("billentry.mversion"));
			}
			if (BomRouterHelper.isEnableAuxprop(material)) {
				if (StringUtils.isEmpty(srcBill.get("billentry.auxpty"))) {
					matUseCollect.set("billstatus", "A");
				}
				row.set("auxpty", srcBill.get("billentry.auxpty"));
			}
		}
		row.set("lotcoderule", srcBill.get("billentry.lotnumber"));
		row.set("unit", srcBill.get("billentry.unit"));
		// The quantity is taken from the source base quantity.
		row.set("qty", srcBill.get("billentry.baseqty"));
		row.set("warehouse", srcBill.get("billentry.warehouse"));
		row.set("location", srcBill.get("billentry.location"));
		row.set("outinvtype", srcBill.get("billentry.outinvtype"));
		// The cost object comes from the context map filled in transferToCollectBillCover, so that
		// method must run first.
		setRowsBySrcBillCostObject(srcBill, costCenterId, row);
		row.set("sourcebillentryid", srcBill.getLong("billentry.id"));
		row.set("isrework", srcBill.get("billentry.isrework"));
	}

	/**
	 * Sets the row's cost object from the context map, using the same org, cost center and product
	 * key as transferToCollectBillCover, or 0 when no cost object is found.
	 */
	private void setRowsBySrcBillCostObject(DynamicObject srcBill, Long costCenterId, DynamicObject row) {
		Map<String, DynamicObject> existCostObjectMap = getMatUseContext().getExistCostObjectMap();
		StringBuilder costObjectKey = new StringBuilder();
		long orgId = getMatUseContext().getMatUseArgs().getAcctOrgId();
		// biztype@org@costcenter@product
		costObjectKey.append(CostObjectEnum.BIZTYPE_FL.getValue()).append("@").append(orgId).append("@").append(costCenterId).append("@")
				.append(srcBill.getLong("billentry.product"));
		DynamicObject existCostObject = existCostObjectMap.get(costObjectKey.toString());
		if (existCostObject == null) {
			row.set("costobject", 0L);
		} else {
			boolean isExistMulCostObjects = false;
			long mainProductId = existCostObject.getLong("material");
			
			DynamicObject product = BusinessDataServiceHelper.loadSingleFromCache(mainProductId, "bd_material");
			// When the main product enables version or auxiliary property, several main-product
			// cost objects with status C may exist for the same org, cost center and material.
			// With more than one, the choice is ambiguous and costobject is set to 0.
			if(product != null && (BomRouterHelper.isEnableMatversion(product)||BomRouterHelper.isEnableAuxprop(product))) {
				QFilter qFilter = new QFilter("org", "=", orgId);
				qFilter.and("costcenter", "=", costCenterId);
				qFilter.and("billstatus", "=", "C");
				qFilter.and("material", "=", mainProductId);
				qFilter.and("producttype","=","C");
				List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("cad_costobject", qFilter.toArray(), null, -1);
				if(!CadEmptyUtils.isEmpty(primaryKeys) && primaryKeys.size() > 1) {
					logger.info("核算组织:{},成本中心:{},产品:{},找到多个成本核算对象", orgId, costCenterId, mainProductId);
					isExistMulCostObjects = true;
				}
			}
			if(isExistMulCostObjects) {
				row.set("costobject", 0L);
			}else {
				row.set("costobject", existCostObject.getLong("id"));
			}
			
		}

	}

}
