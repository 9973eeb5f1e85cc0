/*
 * Collects completion output for the cost centers of each accounting org that use the work-order
 * cost method, turning in-house production receipts and outsourced completion receipts into
 * completion output bills. doExecute walks the orgs and the configured document ranges and calls
 * importData, which loads source bills per manufacturing org, builds bills in dealManuInBill, then
 * removes output bills that are no longer backed by a source. Existing output bills are matched on
 * the key "sourceBillId-sourceEntryId" and reused when the source audit date has changed. New and
 * changed bills, the added, updated and deleted counts, the cost objects to drop and the report
 * all live in the shared completion context, and bills are only queued there, not saved.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.UUIDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Marked deprecated, yet still a completion action whose work starts in doExecute and uses the
 * completion context kept by the base class.
 */
@Deprecated
public class AcaCompletionImportDataAction extends AbstractCompletionAction {

    private Log logger = LogFactory.getLog(AcaCompletionImportDataAction.class);

    @Override
    protected void doExecute() {
        // Maps each accounting org to its cost centers; only the keys are used here, because the
        // cost centers actually processed come from the order-method lookup below.
        Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();
        String appNum = getCompletionContext().getCompletionArgs().getAppNum();
        List<Long> manuOrgs = getCompletionContext().getCompletionArgs().getManuOrgs();
        List<Long> mftOrderEntryIds = getCompletionContext().getCompletionArgs().getMftOrderEntryIds();
        Map<String, Object> collectParamMap = getCompletionContext().getCompletionArgs().getCollectParamMap();
        //获取工单成本法成本中心
        Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();
        // Each accounting org is handled on its own, and every query below is scoped to it.
        for (Map.Entry<Long, Set<Long>>orgAndCostCenter : acctOrgCostCentersMap.entrySet()) {
            //获取核算组织
            Long accountOrg = orgAndCostCenter.getKey();
            //获取组织成本方法为工单成本法的所有成本中心
            List<Long> orderCostCenters = orgMethodCostCenters.get(String.valueOf(accountOrg).concat(CostObjectEnum.BIZTYPE_RO.getValue()));
            // The lookup key is the org id as text followed by the enum's value, so org 1001 uses
            // "1001" plus that value; when nothing is found, the return ends the whole action,
            // including any orgs not yet visited.
            if (CadEmptyUtils.isEmpty(orderCostCenters)) {
                logger.info("未找到工单法成本中心，工单法完工产量归集结束");
                return;
            }
            // Report entries are written in order, so the detail line comes before the count that
            // logCheckDesc adds.
            getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取工单成本法成本中心","AcaCompletionImportDataAction_0",
                    "macc-cad-mservice"));
            // The order-method cost centers for this org replace any set stored earlier, so each
            // org overwrites the value left by the one before it.
            getCompletionContext().getCollectReport().setReProCostCenters(orderCostCenters);
            getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到工单成本法成本中心“%s”个。", "AcaCompletionImportDataAction_22", "macc-cad-mservice"),orderCostCenters.size()));
            //按单据范围获取核算组织下成本中心
            Map<String, List<Long>> rangeCcMap = getInnerSys(accountOrg, orderCostCenters, appNum);
            // getInnerSys groups the cost centers by document range, and a null or empty result
            // marks the report with REMIND and stops the whole action.
            if(rangeCcMap == null || rangeCcMap.size() == 0){
                getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND,
                        ResManager.loadKDString("未获取到完工产量归集单据范围，工单法完工产量归集结束。",
                                "AcaCompletionImportDataAction_3", "macc-cad-mservice"));
                logger.info("核算组织{}，成本中心{}，未设置完工产量归集单归集单据范围",accountOrg,orderCostCenters);
                // Returning here skips every remaining org, the same as the empty-cost-center case
                // above.
                return;
            }
            // Only these two ranges are imported; any other keys in rangeCcMap are ignored.
            String[] ranges = {"WIPCOMPELETE", "WWGRK"};
            for (String range : ranges) {
                // orderCostCenters is reused to hold the cost centers of this range only, so each
                // range imports with its own subset.
                orderCostCenters = rangeCcMap.get(range);
                if(orderCostCenters == null || orderCostCenters.isEmpty()){
                    continue;
                }
                // Each range maps to one source entity: WIPCOMPELETE to in-house production
                // receipts and WWGRK to outsourced completion receipts.
                switch (range) {
                    case "WIPCOMPELETE":
                        importData(accountOrg, orderCostCenters, manuOrgs, mftOrderEntryIds ,"im_mdc_mftmanuinbill", appNum, collectParamMap);
                        break;
                    case "WWGRK":
                        importData(accountOrg, orderCostCenters, manuOrgs, mftOrderEntryIds ,"im_mdc_omcmplinbill", appNum, collectParamMap);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 获取数据并保存
     * @param accountOrg
     * @param costCenters
     * @param manuOrgs
     * @param entityName
     */
    private void importData(Long accountOrg, List<Long> costCenters, List<Long> manuOrgs,List<Long> mftorderentryids,String entityName, String appNum,Map<String, Object> collectParamMap ) {
        //根据billType获取单据
        Map<String, Map<Long, Set<Long>>> manuBillsMap = getManuBill(entityName, accountOrg, costCenters, manuOrgs, mftorderentryids, appNum,collectParamMap);
        // getManuBill returns source bill type mapped to manufacturing org mapped to source bill
        // ids, and the import and cleanup below run once for each inner entry.
        logger.info("完工产量归集-归集开始。");
        // Both levels are walked, so the delete check runs for every manufacturing org returned,
        // even one with no matching bills.
        manuBillsMap.forEach((billtype, manuOrgAndBillIds)->{
            for (Map.Entry<Long, Set<Long>> manuOrgAndBills : manuOrgAndBillIds.entrySet()) {
                Long manuOrgId = manuOrgAndBills.getKey();
                Set<Long> resultBillIds = manuOrgAndBills.getValue();
                // Bills are loaded and processed only when both the org and its bill id set are
                // non-empty; the cleanup after this block still runs in either case.
                if(!CadEmptyUtils.isEmpty(manuOrgId) && !CadEmptyUtils.isEmpty(resultBillIds)){
                    DynamicObject[] sourceBills = BusinessDataServiceHelper.load(resultBillIds.toArray(), EntityMetadataCache.getDataEntityType(entityName));
                    // The manufacturing org is passed as a single-element list, which limits the
                    // existing-bill lookup in dealExitsData to that org.
                    dealManuInBill(accountOrg, costCenters, Collections.singletonList(manuOrgId), sourceBills, entityName, appNum);
                }
                //删除非符合条件的逻辑信息
                deleteFactnedBillForNoSrource(accountOrg, costCenters, manuOrgId, resultBillIds,mftorderentryids,entityName,billtype,appNum,collectParamMap);
                // Logs this org's parameters after both the import and the cleanup have finished.
                logger.info("完工产量归集进行中。参数：，核算组织："+accountOrg+"，成本中心："+costCenters.toString()+"，源单类型："+billtype+"，符合条件的源单："+resultBillIds.toString());
            }
        });
        logger.info("完工产量归集-归集结束。");
    }

    /**
     * 删除完工产量归集单，源单不存在的单据
     * @param accountOrg
     * @param costCenters
     * @param manuOrgId
     */
    private void deleteFactnedBillForNoSrource(Long accountOrg,List<Long> costCenters,Long manuOrgId, Set<Long> sourceBillIds,List<Long> mftorderentryids,String entityName,String billtype,String appNum, Map<String, Object> collectParamMap) {
        // Holds the count from whichever delete path runs, and it is added to the context total
        // below.
        int delNum = 0;
        getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("请检查是否有需要删除的单据。", "AcaCompletionImportDataAction_10", "macc-cad-mservice"));
        // When no work order entries are given, cleanup compares against the source bills that
        // matched; when entries are given, it removes output bills whose source bills are not in
        // audited status.
        if(CadEmptyUtils.isEmpty(mftorderentryids)){
            // 根据核算组织及成本中心查询并删除不存在源单的数据
            delNum = deleteFactBillForNotExistSourceBill(accountOrg, costCenters, manuOrgId, sourceBillIds,billtype,appNum,collectParamMap);
        } else{
            // 指定了工单分录时，删除源单未审核的数据
            delNum = deleteFactBillForNotExistSourceBillWIP(accountOrg, mftorderentryids, entityName, billtype, appNum);
        }
        // The delete count builds up across every manufacturing org and range in this run, because
        // each call adds to the value already in the context.
        getCompletionContext().setDelNum(getCompletionContext().getDelNum() + delNum);
        getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("检查本批需要删除单据%s条。", "AcaCompletionImportDataAction_23", "macc-cad-mservice"), delNum));
    }

    /**
     * 处理源单
     * @param accountOrg
     * @param costCenters
     * @param manuOrgs
     * @param sourceBill
     * @param entityName
     */
    private void dealManuInBill(Long accountOrg, List<Long> costCenters, List<Long> manuOrgs, DynamicObject[] sourceBill, String entityName, String appNum) {
        // Each batch holds the source bills of one manufacturing org.
        getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("分批处理源单数据，本批源单%s条。", "AcaCompletionImportDataAction_24", "macc-cad-mservice"),sourceBill.length));
        // Date ranges set for this accounting org; getCenterByBill uses them when it builds the
        // candidate cost centers.
        List<Map<String, Date>> importScopeDate = getCompletionContext().getOrgImportScopeDate().get(accountOrg);
        //根据条件取对应的成本中心
        Map<String,List<DynamicObject>> costInfo = getCenterByBill(entityName, sourceBill, costCenters, importScopeDate);
        // Filled by dealExitsData with the existing output bills to be rewritten, keyed
        // "sourceBillId-sourceEntryId".
        Map<String, DynamicObject> changeFactMap = new HashMap<>(16);
        //找到源单id+分录id为标识的已引入源单
        Set<String> existsIds = dealExitsData(accountOrg, costCenters, manuOrgs, sourceBill, changeFactMap, appNum);
        //查询已生成分子的成本核算对象
        Map<Long,DynamicObject> existCostObjectByFactnedBills = getExistCostObjectByFactnedBills(accountOrg, costCenters, sourceBill);
        // Holds only the bills built in this batch; they are added to the context list at the end
        // if any exist.
        List<DynamicObject> factnedBill = new ArrayList<>();
        //获取成本协同的值
        Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getEntryCostRecordMap(sourceBill);
        // The context list is shared by every batch and range in the run, so it already holds the
        // bills queued by earlier calls.
        List<DynamicObject> factnedBills = getCompletionContext().getFactnedBills();
        // Source entries already queued in the context, possibly from other cost centers, are
        // gathered so the same source line is not collected twice.
        Set<String> willSaveBillNoSet = factnedBills.stream().map(o->o.getLong("sourcebill") + "-" + o.getLong("sourcebillentry")).collect(Collectors.toSet());
        // These counters are raised when a bill is assigned and lowered again if no cost center is
        // matched, so they count only bills that are actually queued.
        int updNum = 0;
        int addNum = 0;
        // Master material ids of the built bills, used later by setGradeProdGroup.
        Set<Long> materialSet = new HashSet<>();
        //根据不同的单据类型,取不同的值,对应上不同的成本中心
        for (DynamicObject manu : sourceBill) {
            // Book date is used to pick the cost center in effect at that date from the
            // candidates.
            logger.info("完工产量归集-源单{}引入赋值开始",manu.getString("billno"));
            Date bookDate = manu.getDate("bookdate");
            // The branch below uses the bill form number from the inventory scheme, not the entity
            // name passed in.
            String billType = manu.getString("invscheme.billform.number");
            DynamicObjectCollection manuBillEntry = manu.getDynamicObjectCollection("billentry");
            // The property names of the entry are read so that producedept is only used by bill
            // types whose entry has it.
            Set<String> billentrySet = EntityPropertyHelper.getEntryPropertys(billType, "billentry");
            //循环处理源单分录
            for (DynamicObject entry : manuBillEntry) {
                //若成本沟通记录表中未生成记录，则无需引入完工产量归集，直接跳过
                if (CollectionUtils.isEmpty(costSyncInfoMap.get(entry.getLong("id")))) {
                    // Entries with no cost record are skipped before any existing-bill check, so
                    // their earlier output bills are left as they are.
                    logger.info("源单分录{}没有生成成本核算记录!",entry.getLong("id"));
                    continue;
                }
                //引入单号、行号、UUID共同生成完工产量归集单单据编号
                String billNo = manu.getString("billno") + "-"+ entry.getString("Seq") + "-" + UUIDUtils.getUUIDN(5).toUpperCase();//完工产量归集单的单据编号
                //判断源单+分录的标识是否存在已生成的完工产量归集且是否有修改需要再次生成
                String sourceId = manu.getString("id") + "-" + entry.getString("id");
                // True when an output bill already exists for this entry and its stored source
                // audit date differs from the current one.
                boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
                // An entry that already has a bill and whose audit date has not changed is not
                // collected again.
                if (existsIds.contains(sourceId) && !isNeedChangeData) {
                    logger.info("源单{}已引入且没有变更。",manu.getString("billno"));
                    continue;
                }
                //没有生成过或者修改生成过的改后重新生成
                //判断当前源单分录是否对应相关的工单分录
                Long manuBillEntryId = entry.getLong("manuentryid");//单据对应的工单分录
                // manuentryid links the source entry to a work order entry, and the cost object
                // map below is keyed by that id.
                logger.info("完工产量归集-源单:{}对应的工单分录id:{}",manu.getString("billno"),manuBillEntryId);
                // Cost objects are looked up by work order entry id; a missing one is logged as an
                // error keyed "billno@Seq" and the entry is skipped.
                DynamicObject costObject = existCostObjectByFactnedBills.get(manuBillEntryId);
                if(costObject == null){
                    getCompletionContext().logErrorMsg(manu.getString("billno").concat("@").concat(entry.getString("Seq")),
                            ResManager.loadKDString("未找到已审核的成本核算对象。", "AcaCompletionImportDataAction_13", "macc-cad-mservice"));
                    logger.info("完工产量归集-没有对应成本核算对象，源单{}引入赋值结束",manu.getString("billno"));
                    continue;
                }
                // This check uses the keys taken from the context before the loop started, so it
                // catches entries queued by earlier batches or cost centers, not those built
                // earlier in this batch.
                if(willSaveBillNoSet.contains(sourceId)){
                    logger.info("完工产量归集-源单{}行号{}已在其他成本中心下引入，该单引入结束！", manu.getString("billno"), entry.getString("Seq"));
                    continue;
                }
                //组装完工产量归集单
                DynamicObject factned = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
                if (isNeedChangeData) {
                    factned = changeFactMap.get(sourceId);
                    updNum++;
                } else {
                    // Only new bills get a fresh id; updated bills keep their id so saving
                    // overwrites them.
                    factned.set("id", ID.genLongId());
                    addNum++;
                }
                // The bill number is regenerated even on update, so a changed bill gets a new
                // number made of the source number, line sequence and a fresh random suffix.
                factned.set("billno", billNo);
                DynamicObject centerInfo = null;
                // Stays 0 when the bill type matches none of the three branches, and centerInfo
                // stays null, so such entries are dropped below.
                Long manuorg = 0L;
                // Candidates are looked up with keys of the form "id@entity"; production org 200
                // looks up "200@bos_org", and the first non-null match wins.
                if ("im_mdc_mftmanuinbill".equals(billType)) {
                    //自制入库进行匹配(1、匹配生产组织；2、通过本附加的工作中心；3通过本附加的生产车间)
                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(manu.getLong("productionorg.id")+"@"+"bos_org"));
                    // Falls back to the work center on the entry.
                    if(centerInfo == null){
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("workcenterid.id")+"@"+"mpdm_workcentre"));
                    }
                    if(centerInfo == null){
                        // When the entry has a producedept property, its value is used if set and
                        // the header's bizdept is used if not; without that property bizdept is
                        // used directly.
                        if(billentrySet.contains("producedept")){
                            if(!CadEmptyUtils.isEmpty(entry.getDynamicObject("producedept"))){
                                centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("producedept.id")+"@"+"bos_adminorg"));
                            }else{
                                centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(manu.getLong("bizdept.id")+"@"+"bos_adminorg"));
                            }
                        }else{
                            centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(manu.getLong("bizdept.id")+"@"+"bos_adminorg"));
                        }
                    }
                    // For in-house receipts the manufacturing org is the production org on the
                    // bill header.
                    manuorg = manu.getDynamicObject("productionorg").getLong("id");
                    // The completion type is what the delete paths later match on for these bills.
                    factned.set("completetype","WIPCOMPELETE");
                }
                // Production returns use the same three-step lookup as receipts and differ only in
                // completion type.
                if("im_mdc_mftreturnbill".equals(billType)){
                    //生产退库进行匹配(1、匹配生产组织；2、通过本附加的工作中心；3通过本附加的生产车间)
                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(manu.getLong("productionorg.id")+"@"+"bos_org"));
                    if(centerInfo == null){
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("workcenterid.id")+"@"+"mpdm_workcentre"));
                    }
                    if(centerInfo == null){
                        if(billentrySet.contains("producedept")){
                            if(!CadEmptyUtils.isEmpty(entry.getDynamicObject("producedept"))){
                                centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("producedept.id")+"@"+"bos_adminorg"));
                            }else{
                                centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(manu.getLong("bizdept.id")+"@"+"bos_adminorg"));
                            }
                        }else{
                            centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(manu.getLong("bizdept.id")+"@"+"bos_adminorg"));
                        }
                    }
                    manuorg = manu.getDynamicObject("productionorg").getLong("id");
                    factned.set("completetype","WIPCOMPELETEBACK");
                }
                // Outsourced receipts try the entry's requesting org first, then the production
                // department and then the work center, all taken from the entry.
                if ("im_mdc_omcmplinbill".equals(billType)) {
                    //委外进行匹配(1、匹配请求组织；2、通过本附加的委外生产部门；3通过本附加的工作中心)
                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("entryreqorg.id")+"@"+"bos_org"));
                    if(centerInfo == null){
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("producedept.id")+"@"+"bos_adminorg"));
                    }
                    if(centerInfo == null){
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("workcenter.id")+"@"+"mpdm_workcentre"));
                    }
                    // For outsourced receipts the manufacturing org is the requesting org on the
                    // entry.
                    manuorg = entry.getDynamicObject("entryreqorg").getLong("id");
                    factned.set("completetype","WWGRK");
                }
                // When no cost center matches, the error is logged and the entry is dropped.
                if (centerInfo == null) {
                    logger.info("完工产量归集-源单{}行号{}未匹配上成本中心来源，该单引入结束！", manu.getString("billno"), entry.getString("Seq"));
                    getCompletionContext().logErrorMsg(manu.getString("billno").concat("@").concat(entry.getString("Seq")),
                            ResManager.loadKDString("未匹配上成本中心来源。", "AcaCompletionImportDataAction_14", "macc-cad-mservice"));
                    // A cost object generated for this work order entry in the current run is
                    // queued for deletion, because no output bill will refer to it.
                    Long proBillId = entry.getLong("manuentryid");
                    //若该工单分录本次生成了成本核算对象，则将其加入待删除列表
                    if(getCompletionContext().getGenerateCostObjectMap().containsKey(proBillId)){
                        getCompletionContext().getNeedDelCostObjects().add(getCompletionContext().getGenerateCostObjectMap().get(proBillId));
                    }
                    // Reverses the increment made when the bill was assigned, so the counts leave
                    // this entry out.
                    if(isNeedChangeData){
                        updNum--;
                    }else{
                        addNum--;
                    }
                    continue;
                }
                // The org and cost center come from the matched cost center record, not from the
                // cost object.
                Long acOrg = centerInfo.getLong("orgid");
                Long csCen = centerInfo.getLong("id");
                //成本中心与成本核算对象的成本中心不一致时记录日志
                if(csCen.longValue() != costObject.getLong("costcenter")) {
                    logger.info("完工产量归集单与成本核算对象的成本中心不一致，源单编号：{}源单行号：{}，插入发生成本中心", manu.getString("billno"), entry.getString("Seq"));
                }
                //关联物料
                long masterId = entry.getLong("material.masterid.id");
                //等级
                materialSet.add(masterId);
                // Both the _id field and the reference field are set to the same master material
                // id; the org, cost center and manufacturing org fields below follow the same
                // pattern.
                factned.set("material_id", masterId);
                factned.set("material", entry.getLong("material.masterid.id"));
                factned.set("baseunit", entry.getLong("baseunit.id"));
                // Completion quantity is the entry's quantity in the base unit.
                BigDecimal completeqty = entry.getBigDecimal("baseqty");
                factned.set("completeqty", completeqty);
                factned.set("warehouse", entry.getLong("warehouse.id"));
                factned.set("location", entry.getLong("location.id"));
                factned.set("batch", entry.getString("lotnumber"));
                factned.set("wareinorg", entry.getLong("owner.id"));
                // The bill is created already in status "C", which is the status the WIP delete
                // path treats as audited, and the current user and time are recorded as auditor.
                factned.set("billstatus", "C");
                factned.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
                factned.set("auditdate", TimeServiceHelper.now());
                factned.set("invtype", entry.getLong("invtype.id"));
                // srcauditdate is derived from the source audit and book dates, while
                // nsrcauditdate keeps the raw audit date that dealExitsData compares on the next
                // run.
                factned.set("srcauditdate", DateUtils.getPriceDate(manu.getDate("auditdate"), manu.getDate("bookdate")));
                factned.set("nsrcauditdate", manu.getDate("auditdate"));//记录源单操作日期
                factned.set("org_id", acOrg);
                factned.set("org", acOrg);
                factned.set("costcenter_id", csCen);
                factned.set("costcenter", csCen);
                factned.set("manuorg_id", manuorg);
                factned.set("manuorg", manuorg);
                // Biz date and book date pass through getBizDate, while sourcebiztime keeps the
                // source's raw biz time.
                factned.set("bizdate",getBizDate(manu.getDate("biztime")));
                factned.set("bookdate", getBizDate(manu.getDate("bookdate")));
                factned.set("appnum", appNum);
                // sourcebill and sourcebillentry together form the key that the existing-bill and
                // queued-bill checks match on.
                factned.set("sourcebill", Long.parseLong(manu.getPkValue().toString()));
                factned.set("sourcebillentry", Long.parseLong(entry.getPkValue().toString()));
                factned.set("sourcebiztime", manu.getDate("biztime"));
                factned.set("producttype",entry.getString("producttype"));
                factned.set("qualitystatus",entry.getString("qualitystatus"));
                // Creator and creation time are set only on new bills, so updates keep the
                // original creator.
                if(!isNeedChangeData) {
                    factned.set("creator", Long.valueOf(RequestContext.get().getUserId()));
                    factned.set("createtime", TimeServiceHelper.now());
                }
                factned.set("srcbilltype", billType);
                //计划归集分录
                DynamicObjectCollection entryentity = factned.getDynamicObjectCollection("entryentity");
                // Clearing first means an updated bill ends up with exactly one entry row and no
                // rows from its earlier version.
                entryentity.clear();
                DynamicObject newEntity = entryentity.addNew();
                newEntity.set("costobject", costObject.getLong("id"));
                newEntity.set("qty", entry.getBigDecimal("baseqty"));
                // Version and accounting auxiliary property come from the cost object, while
                // srcauxpty keeps the source entry's own value.
                factned.set("version", costObject.getLong("bomversion"));//版本号
                factned.set("auxpty", costObject.getLong("auxpty"));//核算辅助属性
                factned.set("srcauxpty", entry.getLong("auxpty.id"));//源单辅助属性
                factnedBill.add(factned);
            }
            logger.info("完工产量归集-源单{}引入赋值结束",manu.getString("billno"));
        }
        // Grade and product group are filled in only when at least one bill was built.
        if(!materialSet.isEmpty()){
            setGradeProdGroup(materialSet, factnedBill);
        }
        //删除未跑通且需要删除的成本核算对象
        if (!getCompletionContext().getNeedDelCostObjects().isEmpty()) {
            // Ids are copied into a set, so a cost object queued more than once is deleted once.
            Set<Long> ids = Sets.newHashSetWithExpectedSize(getCompletionContext().getNeedDelCostObjects().size());
            // Each item is removed through the iterator as it is read, which empties the shared
            // list so later batches do not delete the same objects again.
            Iterator<DynamicObject> iterator = getCompletionContext().getNeedDelCostObjects().iterator();
            while (iterator.hasNext()) {
                DynamicObject needDelCostObject = iterator.next();
                ids.add(needDelCostObject.getLong("id"));
                iterator.remove();
            }
            // The queued cost objects are deleted right away in this batch, while the output bills
            // are only queued.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_costobject"), ids.toArray(new Long[0]));
        }

        // Counts and bills are added to the context only when this batch produced at least one
        // bill; otherwise a zero-count line is reported.
        if(!CadEmptyUtils.isEmpty(factnedBill) && factnedBill.size()>0){
            getCompletionContext().setAddNum(getCompletionContext().getAddNum() + addNum);
            getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + updNum);
            // The bills are only appended to the shared list here; this method does not save them.
            getCompletionContext().getFactnedBills().addAll(factnedBill);
            getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("分批处理源单数据，新增完工产量归集单%1$s条,修改%2$s条。", "AcaCompletionImportDataAction_18", "macc-cad-mservice"),addNum,updNum));
        } else {
            getCompletionContext().getCollectReport().logCheckDesc(ResManager.loadKDString("分批处理源单数据，新增完工产量归集单0条。", "AcaCompletionImportDataAction_15", "macc-cad-mservice"));
            logger.info("完工产量归集-没有需要引入的单据");
        }
    }

    /**
     * 判断已生成的完工产量归集单是否需要修改
     * @return
     */
    private Set<String> dealExitsData(Long accountOrg, List<Long> costCenters, List<Long> manuOrgs,
                                  DynamicObject[] sourceBill, Map<String, DynamicObject> changeFactMap, String appNum) {
        // Holds the keys of every existing output bill found, whether or not it changed.
        Set<String> exitsSourceIds = new HashSet<>(16);
        Set<Long> ids = new HashSet<>(16);
        // Maps source bill id to its current audit date, the value compared against each existing
        // bill's stored date.
        Map<Long,Date> dateMap = new HashMap<>(16);
        for (DynamicObject manu : sourceBill) {
            dateMap.put(manu.getLong("id"), manu.getDate("auditdate"));
        }
        // Existing bills are matched by source bill id; the entry part of the key is compared only
        // through the string keys.
        QFilter qfSourceBill = new QFilter("sourcebill", "in", dateMap.keySet());
        // The time scope here filters on book date.
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(accountOrg, "bookdate", appNum);
        DynamicObjectCollection exitFacts = getExitFact(accountOrg, costCenters, manuOrgs, qfSourceBill, qfbizTime, appNum);
        // With no existing bills, nothing needs loading and changeFactMap stays empty.
        if(exitFacts.size() == 0) {return exitsSourceIds;}
        // The query may return one row per entry row of a bill, and the sets absorb the
        // duplicates.
        exitFacts.forEach(s->{
            ids.add(s.getLong("id"));
            exitsSourceIds.add(s.getString("sourcebill") + "-" + s.getString("sourcebillentry"));
        });
        // Full objects are loaded so a changed bill can be edited in place and saved under its own
        // id.
        DynamicObject[] savaHelpFacts = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_factnedoutputbill"));
        //源单id-源单分录id
        Map<String, DynamicObject> helpFacts = getHelpMap(savaHelpFacts);
        for (DynamicObject fact : exitFacts) {
            String factKey = fact.getString("sourcebill") + "-" + fact.getString("sourcebillentry");
            Long srcBillId = fact.getLong("sourcebill");
            //判断源单的操作日期是否有发生变化
            Date nsrcAuditDate = fact.getDate("nsrcauditdate");
            // A bill with no stored nsrcauditdate is never marked changed; otherwise any
            // difference from the source audit date marks it.
            if(nsrcAuditDate != null && nsrcAuditDate.compareTo(dateMap.get(srcBillId))!=0){
                // The stored object goes into changeFactMap, and dealManuInBill reuses it instead
                // of creating a new bill.
                changeFactMap.put(factKey, helpFacts.get(factKey));
            }
        }
        // The caller uses this set together with changeFactMap to decide whether to skip an entry,
        // update it or create a new bill.
        return exitsSourceIds;
    }

    /**
     * 查询已存在的完工产量归集单
     * @return
     */
    private DynamicObjectCollection getExitFact(Long accountOrg, List<Long> costCenters, List<Long> manuOrgs,
                                                QFilter qfSource, QFilter qfbizTime, String appNum) {
        // An empty org id is replaced by -1 instead of being passed as is.
        QFilter qfOrg = new QFilter("org", "=", CadEmptyUtils.isEmpty(accountOrg) ? -1L : accountOrg);
        QFilter qfCostCenter = new QFilter("costcenter", "in", costCenters);
        QFilter qfAppnum = new QFilter("appnum", "=", appNum);
        // Stays null when no manufacturing orgs are given, and is passed as null in the filter
        // array.
        QFilter manuOrgQf = null;
        if(!CadEmptyUtils.isEmpty(manuOrgs)){
            manuOrgQf = new QFilter("manuorg", "in", manuOrgs);
        }
        // @formatter:off
        String selectfield="id,org,billno,costcenter,sourcebill,sourcebillentry,bizdate biztime,"
            + "bookdate,sourcebiztime,producttype producttype,qualitystatus qualitystatus,material material.masterid.id,"
            + "baseunit.id unit.id,version.id mversion.id,auxpty.id,completeqty baseqty,warehouse.id,location.id,"
            + "batch lotnumber,wareinorg.id productionorg.id,srcauditdate,nsrcauditdate,"
            + "entryentity.id entryid, entryentity.plannedoutput.id plan,"
            + "entryentity.costobject costobject,entryentity.qty qty";
        // @formatter:on
        return QueryServiceHelper.query("cad_factnedoutputbill", selectfield, new QFilter[] {qfSource,qfOrg,manuOrgQf,qfCostCenter,qfbizTime,qfAppnum});
    }

    /**
     * Keys loaded output bills by "sourceBillId-sourceEntryId"; if two bills share a key, the one
     * later in the array is kept.
     */
    private Map<String, DynamicObject> getHelpMap(DynamicObject[] savaHelpFacts) {
        Map<String, DynamicObject> resultMap = new HashMap<>(16);
        // An empty or null array yields an empty map.
        if (CadEmptyUtils.isEmpty(savaHelpFacts)) {
            return resultMap;
        }
        for (DynamicObject fact : savaHelpFacts) {
            resultMap.put(fact.getString("sourcebill") + "-" + fact.getString("sourcebillentry"), fact);
        }
        return resultMap;
    }

    /**
     * 删除源单不存在的完工产量归集单
     * @param resultBill
     * @param billtype
     */
    private int deleteFactBillForNotExistSourceBill(Long accountOrg,List<Long> costCenters, Long manuOrg, Set<Long> resultBill, String billtype, String appNum, Map<String, Object> collectParamMap) {
        // Anything other than the two in-house bill types maps to WWGRK.
        String completetype = "";
        if("im_mdc_mftmanuinbill".equals(billtype)){
            completetype = "WIPCOMPELETE";
        }else if("im_mdc_mftreturnbill".equals(billtype)){
            completetype = "WIPCOMPELETEBACK";
        }else{
            completetype = "WWGRK";
        }
        // With no source bills left for this manufacturing org, every output bill of this
        // completion type in the org and cost centers is removed; the return of 0 means those
        // deletions are not counted.
        if(CadEmptyUtils.isEmpty(resultBill)){
            deleteAll(accountOrg, costCenters, completetype, appNum);
            return 0;
        }
        // Unlike getExitFact, this path filters on biz date, and the manufacturing org filter
        // applies only when one is given.
        QFilter qfOrg = new QFilter("org", "=", CadEmptyUtils.isEmpty(accountOrg) ? -1L : accountOrg);
        QFilter qfCostCenter = new QFilter("costcenter", "in", costCenters);
        // Output bills whose source id is not among the bills that matched this run are the ones
        // removed; with matched sources 101 and 102, a bill from source 103 in the same scope is
        // deleted.
        QFilter qfSourceBill = new QFilter("sourcebill", "not in", resultBill);
        QFilter qfSource = new QFilter("completetype", "=", completetype);
        QFilter qfManuOrg = null;
        if (!CadEmptyUtils.isEmpty(manuOrg)) {
            qfManuOrg = new QFilter("manuorg", "=", manuOrg);
        }
        QFilter qfAppnum = new QFilter("appnum", "=", appNum);
        // The import time scope filters on biz date here; the WIP path uses book date.
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(accountOrg, "bizdate", appNum);
        // 设置了开始、结束日期时，只查找属于时间范围内的完工产量归集单
        if (!CadEmptyUtils.isEmpty(collectParamMap)
            && collectParamMap.get("startDate") != null
            && collectParamMap.get("endDate") != null) {
            // When the run gives both a start and an end date, the scope is narrowed to biz dates
            // inside that range, both ends included.
            QFilter collectTimeQFilter = new QFilter("bizdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bizdate", "<=", collectParamMap.get("endDate")));
            qfbizTime.and(collectTimeQFilter);
        }
        // The source filter is joined into the time filter as well as being passed on its own.
        qfbizTime = qfbizTime.and(qfSourceBill);
        // @formatter:off
        String selectfield="id,org,billno,costcenter,sourcebill,sourcebillentry,"
            + "bizdate biztime,bookdate,sourcebiztime,producttype producttype,qualitystatus qualitystatus,material material.masterid.id,"
            + "baseunit.id unit.id,version.id mversion.id,auxpty.id,"
            + "completeqty,warehouse.id,location.id,batch lotnumber,wareinorg.id productionorg.id,"
            + "srcauditdate,entryentity.id entryid, entryentity.plannedoutput.id plan,entryentity.costobject costobject,entryentity.qty qty";
        // @formatter:on
        DynamicObjectCollection factBillForNotExistSourceBills = QueryServiceHelper.query("cad_factnedoutputbill",
                selectfield,
                new QFilter[] {qfOrg, qfCostCenter, qfManuOrg, qfSourceBill, qfSource, qfAppnum, qfbizTime});
        // Collects only rows whose cost object isSettlement reports as settled; they go to the
        // context's deleted list.
        List<DynamicObject> costChangeRecords = new ArrayList<>(10);
        Set<Long> factIdsByDel = new HashSet<>(16);
        Set<Long> srcIdsByDel = new HashSet<>(16);
        // Output bill ids and their source bill ids are collected for the two delete calls below.
        for (DynamicObject factBillForNotExistSourceBill : factBillForNotExistSourceBills) {
            factIdsByDel.add(factBillForNotExistSourceBill.getLong("id"));
            logger.info("完工产量归集单:{},即将删除。",factBillForNotExistSourceBill.getString("billno"));
            srcIdsByDel.add(factBillForNotExistSourceBill.getLong("sourcebill"));
            if(CostObjectHelper.isSettlement(factBillForNotExistSourceBill.getLong("costobject"))){
                costChangeRecords.add(factBillForNotExistSourceBill);
            }
        }
        // 删除完工产量归集单及对应的变更记录
        if (!CadEmptyUtils.isEmpty(factIdsByDel) && !CadEmptyUtils.isEmpty(srcIdsByDel)) {
            // The output bills are deleted first and then the change records of their source
            // bills, and only when both sets are non-empty.
            deleteFactned(factIdsByDel);
            delChangeRecord(srcIdsByDel);
        }

        // Only the settled rows are passed on through the context; unsettled ones are just
        // deleted.
        getCompletionContext().getDelFactnedBills().addAll(costChangeRecords);
        // Returns the number of distinct output bill ids deleted.
        return factIdsByDel.size();
    }

    /**
     * 删除指定工单分录下源单未审核的完工产量归集单
     * @param accountOrg 核算组织
     * @param mftorderentryids 工单分录ID
     * @param entityName 源单单据标识
     * @param billtype 源单类型
     * @param appNum appNum
     * @return
     */
    private int deleteFactBillForNotExistSourceBillWIP(Long accountOrg,List<Long> mftorderentryids, String entityName, String billtype, String appNum) {
        // As in the other delete paths, only rows with a settled cost object are kept.
        List<DynamicObject> costChangeRecords = new ArrayList<>(10);
        String completetype = "";
        // The mapping from bill type to completion type is the same as in
        // deleteFactBillForNotExistSourceBill.
        if("im_mdc_mftmanuinbill".equals(billtype)){
            completetype = "WIPCOMPELETE";
        }else if("im_mdc_mftreturnbill".equals(billtype)){
            completetype = "WIPCOMPELETEBACK";
        }else{
            completetype = "WWGRK";
        }
        Set<Long> factIdsByDel = new HashSet<>(16);
        Set<Long> srcIdsByDel = new HashSet<>(16);
        // Finds the source bills of entityName that have any entry pointing to one of the given
        // work order entries.
        QFilter qfSourceBill = new QFilter("billentry.manuentryid", "in", mftorderentryids);
        // A limit of -1 is passed, so the number of keys returned is not capped here.
        List<Object> sourceBillIds = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[] {qfSourceBill}, null, -1);
        // Whole bills are loaded only to read their status.
        DynamicObject[] srcs = BusinessDataServiceHelper.load(sourceBillIds.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        List<Long> sourceBillsNotAudito = new ArrayList<>(10);
        for (DynamicObject src : srcs) {
            // Any status other than "C" counts as not audited, and only output bills from those
            // sources are removed.
            if(!"C".equals(src.getString("billstatus"))){
                sourceBillsNotAudito.add(src.getLong("id"));
            }
        }
        // When every matched source bill is audited, nothing is deleted and 0 is returned.
        if(CadEmptyUtils.isEmpty(sourceBillsNotAudito)){
            return 0;
        }
        // @formatter:off
        String selectfield="id,org,billno,costcenter,sourcebill,sourcebillentry,bizdate biztime,bookdate,producttype "
            + "producttype,qualitystatus qualitystatus,material material.masterid.id,baseunit.id unit.id,version.id mversion.id,"
            + "auxpty.id,completeqty baseqty,warehouse.id,location.id,batch lotnumber,wareinorg.id productionorg.id,"
            + "srcauditdate,entryentity.id entryid, entryentity.plannedoutput.id plan,entryentity.costobject costobject,entryentity.qty qty";
        // @formatter:on
        QFilter qfSourceType = new QFilter("completetype", "=", completetype);
        // This path does not filter on org or cost center; accountOrg is used only to build the
        // time scope.
        QFilter qfAppnum = new QFilter("appnum", "=", appNum);
        QFilter qfSource = new QFilter("sourcebill", "in", sourceBillsNotAudito);
        // Time scope on book date, the same field dealExitsData uses.
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(accountOrg, "bookdate", appNum);
        qfbizTime = qfbizTime.and(qfSource);
        // The source filter is passed both on its own and inside the time filter.
        DynamicObjectCollection sourceBills = QueryServiceHelper.query("cad_factnedoutputbill", selectfield,
                new QFilter[] {qfSource,qfSourceType, qfAppnum,qfbizTime});
        // Each row adds its output bill and source bill ids; a settled cost object also adds the
        // row to the records passed on.
        for (DynamicObject sourceBill : sourceBills) {
            factIdsByDel.add(sourceBill.getLong("id"));
            srcIdsByDel.add(sourceBill.getLong("sourcebill"));
            if(CostObjectHelper.isSettlement(sourceBill.getLong("costobject"))){
                costChangeRecords.add(sourceBill);
            }
        }
        // 删除完工产量归集单及对应的变更记录
        if (!CadEmptyUtils.isEmpty(factIdsByDel) && !CadEmptyUtils.isEmpty(srcIdsByDel)) {
            // Output bills are deleted before their sources' change records.
            deleteFactned(factIdsByDel);
            delChangeRecord(srcIdsByDel);
        }
        // Settled rows are added to the context's deleted list even though the bills themselves
        // are already deleted.
        getCompletionContext().getDelFactnedBills().addAll(costChangeRecords);

        // The count goes back to deleteFactnedBillForNoSrource, which adds it to the context.
        return factIdsByDel.size();
    }

    /**
     * 删除全部数据
     * @param accountOrg
     * @param costCenters
     * @param completetype
     * @param appNum
     */
    private void deleteAll(Long accountOrg, List<Long> costCenters, String completetype, String appNum) {
        // Removes every output bill of one completion type in the org's cost centers and time
        // scope, with no source bill or manufacturing org filter.
        QFilter qfSource = new QFilter("completetype", "=",completetype);
        QFilter qfAppnum = new QFilter("appnum", "=", appNum);
        // An empty org id becomes -1, as in the other queries.
        QFilter qfOrg = new QFilter("org", "=", CadEmptyUtils.isEmpty(accountOrg) ? -1L : accountOrg);
        QFilter qfCostCenter = new QFilter("costcenter", "in", costCenters);
        // Scoped by biz date, matching the non-WIP delete path.
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(accountOrg, "bizdate", appNum);
        // @formatter:off
        String selectfield="id,org,billno,costcenter,sourcebill,sourcebillentry,bizdate biztime,bookdate,"
            + "producttype producttype,qualitystatus qualitystatus,material material.masterid.id,baseunit.id unit.id,"
            + "version.id mversion.id,auxpty.id,completeqty baseqty,warehouse.id,"
            + "location.id,batch lotnumber,wareinorg.id productionorg.id,srcauditdate,entryentity.id entryid, "
            + "entryentity.plannedoutput.id plan,entryentity.costobject costobject,entryentity.qty qty";
        // @formatter:on
        DynamicObjectCollection plannedBill = QueryServiceHelper.query("cad_factnedoutputbill", selectfield,
                new QFilter[] {qfSource, qfOrg, qfCostCenter, qfbizTime, qfAppnum});
        // Rows with a settled cost object are kept to be passed on through the context.
        List<DynamicObject> costChangeRecords = new ArrayList<>(10);
        Set<Long> deleteIds = new HashSet<>(16);
        Set<Long> deleteSrcIds = new HashSet<>(16);
        // 成本核算对象已结算的，记录到待删除的完工产量归集单中
        for (DynamicObject fact : plannedBill) {
            // A bill may appear in more than one row, and the sets absorb the duplicates.
            deleteIds.add(fact.getLong("id"));
            deleteSrcIds.add(fact.getLong("sourcebill"));
            // isSettlement is asked for each row's cost object, so one bill can be added more than
            // once if it has several rows.
            if(CostObjectHelper.isSettlement(fact.getLong("costobject"))){
                costChangeRecords.add(fact);
            }
        }
        // 删除完工产量归集单及对应的变更记录
        if (!CadEmptyUtils.isEmpty(deleteIds) && !CadEmptyUtils.isEmpty(deleteSrcIds)) {
            // Runs only when at least one bill was found; the number deleted is not returned.
            deleteFactned(deleteIds);
            delChangeRecord(deleteSrcIds);
        }
        // Settled rows are added to the context even when nothing was found, in which case the
        // list is empty.
        getCompletionContext().getDelFactnedBills().addAll(costChangeRecords);
    }
}
