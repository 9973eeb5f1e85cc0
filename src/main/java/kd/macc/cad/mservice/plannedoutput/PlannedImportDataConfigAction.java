/*
 * Collects planned output for work-order costing. For each accounting org it takes the cost
 * centers registered under the work-order calculation method. It then walks the collection configs
 * that use that method and whose source is pom_mftorder or om_mftorder, and turns each source row
 * into a planned output collection bill. Before building bills it may auto-generate cost objects
 * from the source entry ids, then loads the existing cost objects. getPlannedBill checks each row
 * against the saved bills held in the shared PlannedContext and creates, updates, syncs close
 * status or skips it; new and updated bills go to the context's pending list and counters.
 */
package kd.macc.cad.mservice.plannedoutput;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @description: 处理工单成本下工单类源单的计划产量归集
 */
public class PlannedImportDataConfigAction extends BaseImportDataAction {
    /**
     * Logger for progress messages; the texts use {} placeholders filled by the arguments.
     */
    private Log logger = LogFactory.getLog(PlannedImportDataConfigAction.class);

    /**
     * Reads every input from PlannedContext, so its maps must already be filled; results are not
     * returned but accumulated into the context by getPlannedBill.
     */
    @Override
    protected void doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        //源单和目标单据的对应关系 --> 配置方案不同，源单也不同
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getPlannedContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
        // Every processed config id must have an entry here, because the TreeMap copy below does
        // not accept a null map.
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();

        // The lambda's return only ends the current accounting org; the remaining orgs still run.
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            //单独处理工单成本计算方法的
            String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            // The key is the org id concatenated as text with the BIZTYPE_RO value, so the
            // calculation-method map must be keyed the same way.
            List<Long> reProduceCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                logger.info("核算组织:{},没有工单成本下的成本中心，计划产量归集结束！", accountOrgId);
                return;
            }
            // The report holds only the latest list; it is overwritten for each org that gets this
            // far.
            getPlannedContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
            // Every config is revisited for each org, so the filters below run once per org and
            // config pair.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
                    continue; //不是工单成本计算方法的，不处理
                }
                if (!("pom_mftorder".equals(sourcebill) || "om_mftorder".equals(sourcebill))) {  //源单不是工单的，不处理
                    continue;
                }
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet()); //源单数据
                //日志记录
                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "PlannedImportDataConfigAction_41", "macc-cad-mservice", new Object[0]), sourcebillName));
                //源单数据
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "PlannedImportDataConfigAction_42", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));
                // A config whose dimension id has no rule in dimensionAndRuleMap produces a tip
                // and no bills.
                long costcalcdimension = config.getLong("costcalcdimension.id"); //成本核算维度
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "PlannedImportDataConfigAction_21", "macc-cad-mservice", new Object[0]), config.getString("number")));
                    continue;
                }
                //配置方案的规则映射
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
                //工单分录ID(用于生成成本对象)
                if (CadEmptyUtils.isEmpty(plannedArgs.getMftOrderEntryIds())) {
                    Set<Long> manuIds = getCollectManuEntryIds(configRuleMappingMap, srcBills);
                    CostObjectService.autoGenerateCostobject(accountOrgId, reProduceCostCenters,
                            plannedArgs.getManuOrgs(), getPlannedContext().getCollectReport(),  plannedArgs.getAppNum(), manuIds);
                }
                String costObjectFields = "probill";

                // Existing cost objects are looked up through the probill field; getPlannedBill
                // reads the result first by org id as text, then by the source entryId string.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, null, costObjectFields,
                        plannedArgs.getAppNum(), plannedArgs.getMftOrderEntryIds());//已经存在的成本对象
                //归集配置方案的字段映射
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "PlannedImportDataConfigAction_25", "macc-cad-mservice", new Object[0]), config.getString("number")));
                // The shared context maps passed here are changed by getPlannedBill, so later
                // configs and orgs see its removals and appended bills.
                List<DynamicObject> plannedBill = getPlannedBill(accountOrgId, reProduceCostCenters, srcAndTargetBillsMap, existCostObjectMap,
                        configRuleMappingMap, configMappingMap, getPlannedContext().getIdEntryIdCompleteMap(),
                        getPlannedContext().getIdentryidMftLogMap(), getPlannedContext().getExistBillNos(), sourcebill, plannedArgs.getAppNum());

                // The count covers both newly built and updated bills for this config.
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "PlannedImportDataConfigAction_26", "macc-cad-mservice", new Object[0]), plannedBill.size()));
            }
        });
    }

    /**
     * 获取工单分录id集合
     * @param configRuleMappingMap
     * @param srcBills
     * @return
     */
    private Set<Long> getCollectManuEntryIds(Map<String, String> configRuleMappingMap, List<DynamicObject> srcBills) {
        // Gathers the distinct non-empty entryId values of the source rows; duplicates collapse in
        // the set, and an empty source list yields an empty set.
        Set<Long> manuIds = Sets.newHashSetWithExpectedSize(10);
        for (DynamicObject dyn : srcBills) {
            Long id = dyn.getLong("entryId"); //工单行Id
            if (!CadEmptyUtils.isEmpty(id)) {
                manuIds.add(id);
            }
        }
        return manuIds;
    }

    /**
     * 处理计划产量归集单
     * @param acctOrg                    核算组织
     * @param costCenters                成本中心
     * @param srcAndTargetBillsMap       源单和目标单据的对应关系
     * @param existCostObjectMap         已经存在的成本核算对象
     * @param collConfigRuleMappingMap   配置方案的规则映射
     * @param configMappingMap           计划产量归集配置方案生成计划产量归集单中字段
     * @param idEntryIdCompleteMap       所有关联关系的数据(不论配置方案)，记录id->id拼接的分录id，value->关联到的计划产量归集单数据
     * @param identryidMftLogMap         所有关联关系的数据(不论配置方案)，记录id->id拼接的分录id，value->id拼接的分录id集合
     * @param existBillNos               所有已经存在的计划产量归集单
     * @param sourcebill                 源单类型
     * @param appNum                     应用编码
     */
    private List<DynamicObject> getPlannedBill(Long acctOrg, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                               Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap,
                                               Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap,
                                               Map<String, List<String>> identryidMftLogMap, Set<String> existBillNos, String sourcebill, String appNum) {

        // With no source rows the method returns this empty list at once and leaves the context
        // counters untouched.
        List<DynamicObject> plannedBill = new ArrayList<>(10); //计划产量归集单
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return plannedBill;
        }
        //需要变更数据的计划产量归集单
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);
        //需要变更状态的计划产量归集单
        Map<String, DynamicObject> changeStatusMap = new HashMap<>(16);
        //无法调整状态的数据，value为名称集合
        Map<String,List<String>> statusChangeCants = Maps.newHashMapWithExpectedSize(10);

		//处理已经存在的计划产量归集单
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changePlannedMap, changeStatusMap, new HashSet<>(configMappingMap.keySet()), appNum,  statusChangeCants);

        // dealExitsData has just filled changePlannedMap, changeStatusMap and statusChangeCants,
        // keyed by the same id-entryId strings built in the loop; the branch choice below depends
        // on them.
        logger.info("已经存在的计划产量归集单:{}", existBillNos);

        Map<String, Set<MftOrderLog>> createPlanDataByLogMap = getPlannedContext().getCreatePlanDataByLogMap();
        int updNum = 0;
        int addNum = 0;
        PlannedContext context = getPlannedContext();
        //已生成待保存的单据编号，再次导入时过滤掉
        List<DynamicObject> planOutPutList = getPlannedContext().getPlanOutPutBills();
        // Built once before the loop from bills queued by earlier calls, so bills added during
        // this call are not in it; keys are billno-entryseq, e.g. MO001-1.
        Set<String> willSaveBillNoSet = planOutPutList.stream().map(o ->o.getString("billno")).collect(Collectors.toSet());
        // keySet is a live view of idEntryIdCompleteMap, so each remove in the loop also drops the
        // key from existsIds and changes later contains checks.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBills.getKey();
            DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
            // Rows whose billtype differs from the config's source bill are skipped without a
            // message.
            if (!sourcebill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                // Error keys join billno, entryseq and billtype with @, e.g. MO001@1@pom_mftorder.
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的计划产量归集单据。", "PlannedImportDataConfigAction_55", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "PlannedImportDataConfigAction_48", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // 成本中心不在工单成本的成本中心范围内，不用处理
            if (!costCenters.contains(costCenterId)) {
                // Rows outside the work-order cost centers are skipped silently, unlike the error
                // cases above.
                continue;
            }
            DynamicObject costObject = null;
            // A cost object already set on the converted bill wins; otherwise it is looked up by
            // the org id as text and the source entryId.
            if (targetBill.containsProperty("costobject") && targetBill.getDynamicObject("costobject") != null) {  //存在核算对象了
                costObject = targetBill.getDynamicObject("costobject");
            } else {
                String srcStr = srcBill.getString("entryId");
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(acctOrg));
                costObject = matInfoList == null ? null : matInfoList.get(srcStr);
            }
            if (costObject == null) {
                // For the sca app the message asks for cost objects that are audited and not
                // settled; other apps only ask for audited ones.
                if ("sca".equals(appNum)) {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。", "PlannedImportDataConfigAction_49", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                } else {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。", "PlannedImportDataConfigAction_50", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                }
                continue;
            }

            // Runs for every row that has a cost object, before the checks below decide whether
            // the row is created, updated or skipped.
            generateMftOrderLogs(acctOrg, costCenterId, costObject,
                    createPlanDataByLogMap, srcBill, targetBill, existsIds, changePlannedMap,
                    plannedBill, configMappingMap, idEntryIdCompleteMap);

            // For example id 1001 and entryId 2002 give 1001-2002, the key shared with
            // idEntryIdCompleteMap, identryidMftLogMap and the change maps.
            String idAndEntryId = srcBill.getString("id") + "-" + srcBill.getString("entryId"); //动态单据id-entryId

            //生成的数据是否需要变更数据或变更状态
            boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
            boolean isStatusChangeData = changeStatusMap.containsKey(idAndEntryId);
            // An existing bill with no flagged change is not added to the result; only its keys
            // are cleared below.
            if (existsIds.contains(idAndEntryId) && !isNeedChangeData && !changeStatusMap.containsKey(idAndEntryId) ) {  // 已经存在单据，跳过
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在计划产量归集单据，且没有数据变化，该单导入结束。", "PlannedImportDataConfigAction_56", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));

                idEntryIdCompleteMap.remove(idAndEntryId); //删除这一行，得到的都是需要删除的单据
                if (!("pom_mftorder".equals(sourcebill) || "om_mftorder".equals(sourcebill))) {
                    continue;
                }

                //移除该id对应的所有id ->id拼接的分录id集合
                if (identryidMftLogMap != null) {
                    // A missing list means no linked keys to clear; when no log map was supplied
                    // at all, removeExistMftOrderLog clears them from the same key instead.
                    List<String> keys = identryidMftLogMap.get(idAndEntryId);
                    if (keys != null) {
                        for (String key : keys) {
                            idEntryIdCompleteMap.remove(key);
                        }
                    }
                } else {
                    removeExistMftOrderLog(idAndEntryId, idEntryIdCompleteMap);
                }
                continue;
            } else if (willSaveBillNoSet.contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
            	//单据已在待保存列表中，避免重复导入
                idEntryIdCompleteMap.remove(idAndEntryId);
                // Because the key was just removed, an existing bill for this row no longer counts
                // as left over in idEntryIdCompleteMap.
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已导入，该单导入结束。", "PlannedImportDataConfigAction_57", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            } else if (!existsIds.contains(idAndEntryId) && existBillNos.contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
            	//已存在相同编号的计划产量归集单，跳过
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的计划产量归集单，该单导入结束。", "PlannedImportDataConfigAction_58", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                // Unlike the previous branch nothing is removed, since this row has no key in
                // idEntryIdCompleteMap.
                logger.info("源单{}行号{}已存在相同编号的计划产量归集单，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            } else if (!isNeedChangeData && !isStatusChangeData) {  //还没有，生成
                //根据规则生成数据
                targetBill.set("costcenter_id", costCenterId);
                // A new bill takes the row's cost center and the cost object's id and auxpty.
                targetBill.set("costobject_id", costObject.getLong("id"));
                targetBill.set("auxpty", costObject.getLong("auxpty"));

                //计算在制数量
                BigDecimal totalinQty = (targetBill.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : targetBill.getBigDecimal("totalinqty"));
                // Work in progress is planned qty minus cumulative inbound qty, floored at zero,
                // with a null inbound counted as zero; e.g. qty 100 and inbound 30 give 70, while
                // inbound 120 gives -20, stored as 0.
                totalinQty = targetBill.getBigDecimal("qty").subtract(totalinQty); //产品计划数量-累计入库数量
                totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
                targetBill.set("wipqty", totalinQty);

                // Creator and auditor are both set to the current user, with the current time from
                // TimeServiceHelper.
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", TimeServiceHelper.now());
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", TimeServiceHelper.now());
                addNum++;
            } else if (isNeedChangeData && !isStatusChangeData) { //需要修改
                // The existing bill is taken out of the map and becomes the result, so the
                // converted targetBill only supplies values for the configMappingMap fields.
                DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) { //目标字段关系
                    String cost = configMapping.getKey();
                    if ("bizdate".equals(cost)) {
                        // bizdate is copied only when both dates are present and fall in the same
                        // year and month; otherwise the existing date stays.
                        Date bizDate = plan.getDate(cost);
                        Date tarBizDate = targetBill.getDate(cost);
						// 仅同年月时才更新日期
                        if (bizDate != null && tarBizDate != null && DateUtils.isSameYearMonth(bizDate, tarBizDate)) {
                            plan.set(cost, targetBill.get(cost));
                        }
                    } else {
                    	plan.set(cost, targetBill.get(cost));
                    }
                }
                targetBill = plan;
                updNum++;
            } else {// 状态变化的数据，同步字段和关闭状态
            	DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
            	// 工单结算当期进行了反关闭，计划产量归集单差量引入时，对应的成本确认单无法自动删除，导致计划产量归集单无法调整为“未关闭”状态
                if (statusChangeCants.containsKey(idAndEntryId)) {
					// The plan was already removed from idEntryIdCompleteMap above, so a row
					// skipped here is neither updated nor left among the remaining keys.
					List<String> accountNames = statusChangeCants.get(idAndEntryId);
                    String accountNameStr = "";
                    if(accountNames != null){
                        accountNameStr= String.join("，",accountNames.toArray(new String[0]));
                    }
					logger.info("工单{}行号{}工单结算当期进行了反关闭，计划产量归集单差量引入时，对应的成本确认单无法自动删除，导致计划产量归集单无法调整为“未关闭”状态。",srcBill.getString("billno"),srcBill.getString("entryseq"));
                	continue;
                } else if ("sca".equals(appNum) && checkPlanStatus(srcBill, costObject, plan)) { //状态校验不通过，跳过
                	// For sca, a true result from checkPlanStatus skips the row, with the same
                	// effect on the already removed key.
                	continue;
                }
                // Also reached when a row needs both data and status changes: fields are copied as
                // in the update branch, then the three close fields are synced.
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) { //目标字段关系
    	    		String cost = configMapping.getKey();
    	            if ("bizdate".equals(cost)) {
                        Date bizDate = plan.getDate(cost);
                        Date tarBizDate = targetBill.getDate(cost);
						// 仅同年月时才更新日期
                        if (bizDate != null && tarBizDate != null && DateUtils.isSameYearMonth(bizDate, tarBizDate)) {
                            plan.set(cost, targetBill.get(cost));
                        }
                    } else {
                        plan.set(cost, targetBill.get(cost));
                    }
    	        }
                plan.set("closestatu", targetBill.get("closestatu"));
                plan.set("closestyle", targetBill.get("closestyle"));
                plan.set("closeuser", targetBill.get("closeuser"));
                targetBill = plan;
                updNum++;
            }
            // New and existing bills go into the same list; rows skipped above never reach here.
            plannedBill.add(targetBill);
        }

        //累计新增和更新数量
        getPlannedContext().setAddNum(getPlannedContext().getAddNum()+addNum);
        // Counts are added onto the context totals because this method runs once per config and
        // org.
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum()+updNum);
        // Appending here lets willSaveBillNoSet in later calls see these bills and skip duplicate
        // imports.
        getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        // The logged size includes updated bills as well as new ones.
        logger.info("新增的计划产量归集单:{}", plannedBill.size());
        return plannedBill;
    }
}
