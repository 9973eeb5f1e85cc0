/*
 * Turns each collection configuration's source rows into fee bills to save, and also lists which
 * existing bills in the same scope should be deleted. doExecute reads the context's arguments,
 * configurations and prepared source-to-bill pairs. It queries the existing target bills and
 * indexes them by a dimension key. It then checks every pair: it rejects rows with bad cost
 * centers, rows already imported, rows whose dimensions do not match and rows with missing data,
 * and passes the rest to createBills to detect changes. The results go back through shared context
 * collections: the bills to save, the IDs to delete, the bill types per cost account and the
 * report entries.
 */
package kd.macc.cad.mservice.mfgfee;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.dto.MfgFeeReportConfig;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Writes only into context-owned collections, so it runs after the context has been filled with
 * arguments, configurations, mappings and prepared source-to-bill pairs.
 */
public class MfgFeeImportDataConfigAction extends AbstractMfgFeeAction {

    private static final Log logger = LogFactory.getLog(kd.macc.cad.mservice.mfgfee.MfgFeeImportDataConfigAction.class);
    /**
     * Columns queried for existing bills when the target entity is cad_mfgfeebill; doExecute
     * appends mapped extension fields to this static string so createBills can compare them.
     */
    private static String selectFields = "id,org,costaccount,manuorg,period,costcenter,expenseitem,totalamount,currency,productgroup,costobject,bookdate,outsourcetype,srcbilltype,srcbillid,srcbillentryid,voucherentry,createtime,sourcetype";

    /**
     * Column list for the plan-fee target; it has no srcbillentryid or voucherentry, which matches
     * the six-part key used for that entity.
     */
    private static String selectPlanFeeFields = "id,org,costaccount,manuorg,period,costcenter,expenseitem,totalamount,currency,srcbilltype,srcbillid,createtime,sourcetype";

    private static final Integer BATCH_SIZE = 85;

    /**
     * Runs in stages: preload cost centers, find the allowed cost centers, build the field lists,
     * index the existing bills, loop over the configurations and their rows, then publish the
     * deletions and saves to the context.
     */
    @Override
    protected void doExecute() {
        MfgFeeArgs mfgFeeArgs = getMfgFeeContext().getMfgFeeArgs();
        long orgId = mfgFeeArgs.getAccountOrgId();
        String appNum = mfgFeeArgs.getAppNum();
        List<Long> costCenterIds = mfgFeeArgs.getCostCenterIds();
        // 预加载使用到的成本中心单据
        Map<Long, DynamicObject> costCenterDyMap = new HashMap<>(16);
        MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_costcenter");
        // The loaded cost centers are keyed by id for createBills; an id that does not load is
        // simply missing from the map, so createBills sets a null cost center for it.
        DynamicObject[] costCenterArr = BusinessDataServiceHelper.load(costCenterIds.toArray(), dt);
        for (DynamicObject csDy : costCenterArr) {
            costCenterDyMap.put(csDy.getLong("id"), csDy);
        }
        // 判断当前核算组织是否启用多工厂
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        /*
         * 根据核算组织+生产组织+成本中心+状态   --》  得到成本中心
         */
        Set<Long> allCostCenterIds = new HashSet<>(16);
        // With multi-factory, the allowed cost centers come from the manufacturing orgs the user
        // has permission for. Otherwise every cost center of the accounting org that has status C
        // and is enabled is allowed.
        if (enableMulFactory) {
            List<Long> manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, getMfgFeeContext().getTargetEntity(), appNum);
            allCostCenterIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuList, appNum);
        } else {
            QFilter qFilter = new QFilter("accountorg", "=", orgId);
            qFilter.and("status", "=", "C");
            qFilter.and("enable", "=", true);
            List<Object> costCenterPrimaryIds = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", qFilter.toArray(), null, -1);
            if (!CadEmptyUtils.isEmpty(costCenterPrimaryIds)) {
                for (Object primaryId : costCenterPrimaryIds) {
                    // The primary keys come back as plain Objects, so each is converted through
                    // its string form to a Long to match the ids checked at the allowed-center
                    // test.
                    allCostCenterIds.add(Long.parseLong(String.valueOf(primaryId)));
                }
            }
        }

        // 当前账簿的期间id记录
        Map<Long, Long> costAccountPeriodMap = mfgFeeArgs.getCostAccountPeriodMap();
        //核算维度-账簿 币别
        Map<Long, Long> costAccountCurrencyMap = mfgFeeArgs.getCostAccountCurrencyMap();

        // 存储归集分录维度以及分录维度对应的源单数据
        Map<String, List<DynamicObject>> saveMfgFeeBillsMap = new HashMap<>(16);
        // 存储归集分录维度
        Set<String> dimensionKeySet = new HashSet<>(16);
        // 来源系统数据
        Map<String, String> srcSysMap = new HashMap<>(16);
        // A shared context map; the row loop adds each row's srcbilltype under its cost account,
        // even for rows that are skipped later.
        Map<Long, Set<String>> costAccountBillTypeMap = getMfgFeeContext().getCostAccountBillTypeMap();
        // 归集配置和源单关系数据
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMfgFeeContext().getConfigSrcAndTargetBillsMap();
        // Returning here leaves the context's save and delete lists untouched when there is no
        // configuration.
        if (CadEmptyUtils.isEmpty(configSrcAndTargetBillsMap)) {
            // 当前无归集配置方案
            return;
        }

        // 归集配置单于制造费用归集单字段映射关系
        Map<Long, Map<String, String>> collConfigMappingMap = getMfgFeeContext().getCollConfigMappingMap();
        // 归集配置单于制造费用归集单扩展字段
        Set<String> otherFieldSet = new HashSet<>(16);

        MfgFeeImportReport report = getMfgFeeContext().getReport();

        // Collects mapped target fields that are not in the base column list, so the existing-bill
        // query also returns them for the change check in createBills; the test is a text
        // containment check on the comma-joined list.
        for (Map<String, String> collConfigs : collConfigMappingMap.values()) {
            Set<String> collConfigKeys = collConfigs.keySet();
            for (String configKey : collConfigKeys) {
                // 查询字段没有存在的字段
                if ("cad_mfgfeebill".equals(getMfgFeeContext().getTargetEntity())) {
                    if (!selectFields.contains(configKey)) {
                        otherFieldSet.add(configKey);
                    }
                } else {
                    if (!selectPlanFeeFields.contains(configKey)) {
                        otherFieldSet.add(configKey);
                    }
                }
            }
        }
        // 存在扩展字段，加在一行的查询字段中
        if (!CadEmptyUtils.isEmpty(otherFieldSet)) {
            // For example, otherFieldSet {remark} yields ",remark", which is appended to the
            // column list of the current target entity.
            StringBuffer otherFields = new StringBuffer();
            otherFieldSet.forEach(s -> otherFields.append(",").append(s));
            if ("cad_mfgfeebill".equals(getMfgFeeContext().getTargetEntity())) {
                selectFields = selectFields + otherFields;
            } else {
                selectPlanFeeFields = selectPlanFeeFields + otherFields;
            }
        }


        Set<String> feeReportRangeSet = new HashSet<>(16);
        Set<MfgFeeReportConfig> mfgFeeReportConfigSet = new HashSet<>(10);
        // Seeds the range set from configs already on the report, so the per-config step only adds
        // combinations of cost account, book and source bill that are not yet there.
        if (report != null) {
            mfgFeeReportConfigSet = report.getMfgFeeReportConfigSet();
            mfgFeeReportConfigSet.forEach(s ->feeReportRangeSet.add(
                    String.format("%s@%s@%s", s.getAccountOrgId(), s.getAccountBook(), s.getSrcBill())));
        }

        // 存在数据ID
        Set<Long> costAccountIds = mfgFeeArgs.getCostAccountIds();
        // Existing bills in scope: same org, account books and app, any current period of those
        // books, the given cost centers, and source type SYS or CONFIG.
        QFilter qf = new QFilter("org", "=", orgId);
        qf.and("costaccount", "in", costAccountIds);
        qf.and("appnum", "=", appNum);
        // 不同核算维度期间不一致，使用in
        qf.and("period", "in", costAccountPeriodMap.values());
        qf.and("costcenter", "in", costCenterIds);
        qf.and("sourcetype", "in", new String[]{"SYS", "CONFIG"});
        DynamicObjectCollection existMfgFeeBills;
        if ("cad_mfgfeebill".equals(getMfgFeeContext().getTargetEntity())) {
            existMfgFeeBills = QueryServiceHelper.query(getMfgFeeContext().getTargetEntity(), selectFields, new QFilter[]{qf});
        } else {
            existMfgFeeBills = QueryServiceHelper.query(getMfgFeeContext().getTargetEntity(), selectPlanFeeFields, new QFilter[]{qf});
        }

        Map<String, DynamicObject> existMfgMap = new HashMap<>(16);

        // 需要删除的已存在归集数据
        Map<String, Long> needDeleteMfgBillIds = new HashMap<>(16);
        Map<String, Map<Long, Date>> existMfgBillDateMap = new HashMap<>(16);
        Set<String> costAccountVouCherIdSet = new HashSet<>(128);
        if (!CadEmptyUtils.isEmpty(existMfgFeeBills)) {
            if ("cad_mfgfeebill".equals(getMfgFeeContext().getTargetEntity())) {
                // voucherentry holds vouchers separated by '@'. With cost account 10 and "V1@V2",
                // the set gets "10@V1" and "10@V2", and each voucher maps to the bill's id and
                // createtime.
                existMfgFeeBills.forEach(s -> {
                    String voucherEntry = s.getString("voucherentry");
                    if (!CadEmptyUtils.isEmpty(voucherEntry)) {
                        String costAccount = s.getString("costaccount");
                        String[] voucherEntryArr = voucherEntry.split("@");
                        if (voucherEntryArr != null) {
                            for (String vouCher : voucherEntryArr) {
                                costAccountVouCherIdSet.add(costAccount.concat("@").concat(vouCher));
                                // 记录凭证对应归集单的创建时间
                                Map<Long, Date> billDateMap = new HashMap<>(2);
                                billDateMap.put(s.getLong("id"), s.getDate("createtime"));
                                existMfgBillDateMap.put(vouCher, billDateMap);
                            }
                        }
                    }
                    // Five-part key with the same shape as the one built for each new row. Only
                    // CONFIG bills become deletion candidates; SYS bills are indexed only so they
                    // can be compared.
                    String dimensionBillKey = String.format("%s@%s@%s@%s@%s", s.get("costaccount"), s.get("srcbilltype"),
                            s.get("srcbillid"), s.get("srcbillentryid"), s.get("voucherentry"));
                    // 来源于归集配置方案的才需要删除
                    if ("CONFIG".equals(s.getString("sourcetype"))) {
                        needDeleteMfgBillIds.put(dimensionBillKey, s.getLong("id"));
                    }
                    existMfgMap.put(dimensionBillKey, s);
                });
            } else if ("cad_planfeebill".equals(getMfgFeeContext().getTargetEntity())) {
                // Six-part key matching the plan-fee row key; here only SYS bills become deletion
                // candidates.
                existMfgFeeBills.forEach(s -> {
                    String dimensionBillKey = String.format("%s@%s@%s@%s@%s@%s", s.get("costaccount"), s.get("period"), s.get("costcenter"),
                            s.get("srcbilltype"), s.get("expenseitem"), s.get("srcbillid"));
                    // 来源于常规的才需要删除
                    if ("SYS".equals(s.getString("sourcetype"))) {
                        needDeleteMfgBillIds.put(dimensionBillKey, s.getLong("id"));
                    }
                    existMfgMap.put(dimensionBillKey, s);
                });
            }
        }
        List<DynamicObject> saveMfgFeeBillList = new ArrayList<>();
        // 核算维度+成本中心+生产组织关联的核算对象关系
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMfgFeeContext().getCollConfigRuleMappingMap();
        // Processes one configuration and its source-to-bill pairs; collectMfgBillSize counts the
        // bills it produced for the report.
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            int collectMfgBillSize = 0;
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourceBill = config.getString("sourcebill.id");
            // Resolves the app id of the source entity only once per entity and caches it for the
            // srcsys and mulsrcsys fields.
            if (!srcSysMap.containsKey(sourceBill)) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(sourceBill);
                String sourceSysId = AppMetadataCache.getAppInfo(((MainEntityType) type).getAppId()).getId();
                srcSysMap.put(sourceBill, sourceSysId);
            }
            // isAll becomes true when assgrp is blank or parses to an empty map; the dimension
            // filter for those rows is then skipped.
            boolean isAll = false;
            String assgrp = config.getString("assgrp");
            String assgrpCondition = config.getString("assgrpcondition");
            // 核算维度
            Map<String, List<String>> assgrpMap = new HashMap<>(16);
            // 核算条件取值
            // 存在条件，没有维度，直接全部归集
            if (StringUtils.isEmpty(assgrp)) {
                isAll = true;
            } else {
                assgrpMap = (Map) SerializationUtils.fromJsonString(assgrp, Map.class);
                //没保存核算维度
                if (CadEmptyUtils.isEmpty(assgrpMap)) {
                    isAll = true;
                }
            }
            Map<String, String> assgrpConditionMap = CadEmptyUtils.isEmpty(assgrpCondition) ? new HashMap<>(8)
                    : (Map) SerializationUtils.fromJsonString(assgrpCondition, Map.class);
            // Despite its name, accountOrgId holds the cost account id, and a missing reference
            // becomes 0. The range "costaccount@book@sourcebill" is added to the report configs
            // only the first time it appears, with the period of that cost account.
            long accountOrgId = config.get("costaccount") == null ? 0 : config.getLong("costaccount.id");
            long accountBookId = config.get("accountbook") == null ? 0 : config.getLong("accountbook.id");
            String feeReportRange = String.format("%s@%s@%s", accountOrgId, accountBookId, sourceBill);
            if (feeReportRangeSet.add(feeReportRange)) {
                MfgFeeReportConfig mfgFeeReportConfig = new MfgFeeReportConfig();
                mfgFeeReportConfig.setAccountOrgId(accountOrgId);
                mfgFeeReportConfig.setAccountBook(accountBookId);
                mfgFeeReportConfig.setPeriodId(costAccountPeriodMap.get(accountOrgId));
                mfgFeeReportConfig.setSrcBill(sourceBill);
                mfgFeeReportConfigSet.add(mfgFeeReportConfig);
            }

            // The copy is a TreeMap, so the keys are sorted and the joined field list and the
            // lookup string have a fixed order.
            TreeMap<String, String> configRuleMappingMap = null;
            if (!CadEmptyUtils.isEmpty(collConfigRuleMappingMap) && collConfigRuleMappingMap.get(config.getLong("id")) != null) {
                configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            }
            Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(16);
            if (configRuleMappingMap != null && !CadEmptyUtils.isEmpty(configRuleMappingMap)) {
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                // The result is keyed by org id and cost center id joined as text, then by the
                // cost object string built from the source bill.
                existCostObjectMap = CostObjectHelper.getExistCostObjectMap(orgId, costCenterIds, costObjectFields, appNum);
            }
            // 源单与归集单对应关系
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            if (report != null) {
                report.logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%1$s】，查询【%2$s】",
                        "MfgFeeImportDataConfigAction_0", "macc-cad-mservice"), config.getString("number"),
                        config.getString("sourcebill.name")));
                report.logCheckDesc(String.format(ResManager.loadKDString("获取到【%s】条数据",
                        "MfgFeeImportDataConfigAction_1", "macc-cad-mservice"),
                        srcAndTargetBillsMap.size()));
            }
            // Keys from this configuration are merged into dimensionKeySet only after its loop
            // ends, so the duplicate check stops repeats across configurations but not within one.
            Set<String> tempDimensionKeySet = new HashSet<>(16);
            StringBuilder tipTag = new StringBuilder();
            for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
                // 源单
                DynamicObject srcBill = srcAndTargetBills.getKey();
                // 制造费用归集单
                DynamicObject mfgFeeBill = srcAndTargetBills.getValue();
                // 获取核算账簿
                long costAccountId = mfgFeeBill.getLong("costaccount");
                String srcBillType = mfgFeeBill.getString("srcbilltype");
                costAccountBillTypeMap.computeIfAbsent(costAccountId, s -> new HashSet<>(16)).add(srcBillType);
                // 分配成本中心
                Object costCenter = mfgFeeBill.get("costcenter");
                long costCenterId;
                if (costCenter instanceof Long) {
                    costCenterId = ((Long) costCenter).longValue();
                } else {
                    DynamicObject dynamicObject = mfgFeeBill.getDynamicObject("costcenter");
                    if (dynamicObject == null) {
                        if (report != null) {
                            report.logErrorMsg(srcBill.getString("billno").concat("@").concat(this.getEntrySeq(srcBill)).concat("@").concat(srcBill.getString("billtype")),
                                    ResManager.loadKDString("成本中心为空", "MfgFeeImportDataConfigAction_2", "macc-cad-mservice"));
                        }
                        logger.info("成本中心为空,源单单号:{}", mfgFeeBill.getString("srcbillnum"));
                        continue;
                    } else {
                        costCenterId = dynamicObject.getLong("id");
                    }
                }
                // Rows whose cost center is outside the allowed set are always skipped; the logged
                // message depends on whether multi-factory is enabled.
                if (!allCostCenterIds.contains(costCenterId)) {
                    if (report != null) {
                        if (enableMulFactory) {
                            report.logErrorMsg(srcBill.getString("billno").concat("@").concat(this.getEntrySeq(srcBill)).concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】，成本中心未设置【成本中心与生产组织对应表】",
                                            "MfgFeeImportDataConfigAction_12", "macc-cad-mservice"), srcBill.getString("billno"), this.getEntrySeq(srcBill)));
                            continue;
                        } else {
                            report.logErrorMsg(srcBill.getString("billno").concat("@").concat(this.getEntrySeq(srcBill)).concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】，成本中心不属于当前核算组织",
                                            "MfgFeeImportDataConfigAction_13", "macc-cad-mservice"), srcBill.getString("billno"), this.getEntrySeq(srcBill)));
                            continue;
                        }
                    }
                    continue;
                }
                // 获取账簿对应的会计期间
                long periodId = costAccountPeriodMap.get(costAccountId);
                // 费用项目
                long expenseItemId = mfgFeeBill.getLong("expenseitem");
                // 源单ID
                long sourceBillId = mfgFeeBill.getLong("srcbillid");
                // 源单单据分录ID
                long sourceBillEntryId = 0;
                // 会计凭证号@分录号
                String vouCherEntryId = "";
                // Plan-fee rows have no entry or voucher, so these stay 0 and an empty string.
                if (!"cad_planfeebill".equals(getMfgFeeContext().getTargetEntity())) {
                    sourceBillEntryId = mfgFeeBill.getLong("srcbillentryid");
                    vouCherEntryId = mfgFeeBill.getString("voucherentry");
                }

                // 生成归集单分录维度
                String mergeBillKey = "";
                if ("cad_mfgfeebill".equals(getMfgFeeContext().getTargetEntity())) {
                    // For example, "10@srcEntity@500@501@V1", built from cost account, configured
                    // source bill id, source bill, entry and voucher.
                    mergeBillKey = String.format("%s@%s@%s@%s@%s", costAccountId, sourceBill, sourceBillId, sourceBillEntryId, vouCherEntryId);
                    // The voucher is already imported for this cost account. If the source's
                    // auditdate is later than the stored createtime, the row goes on and is
                    // re-imported, and the old bill stays a deletion candidate. Otherwise the old
                    // bill is kept and the row is skipped.
                    if (costAccountVouCherIdSet.contains(String.valueOf(costAccountId).concat("@").concat(vouCherEntryId))) {
                        Map<Long, Date> existBillDateMap = existMfgBillDateMap.get(vouCherEntryId);
                        // 有审核时间且审核时间发生了改变
                        if (srcBill.containsProperty("auditdate") && srcBill.get("auditdate") != null
                                && !CadEmptyUtils.isEmpty(existBillDateMap) && srcBill.getDate("auditdate").getTime() > existBillDateMap.values().iterator().next().getTime()) {
                            logger.info("审核时间发生改变，需要重新更新凭证 ==>{}", vouCherEntryId);
                        }
                        // 凭证号已经引入，不重复引入
                        else {
                            // 存在单子，删除数据中，恢复数据
                            needDeleteMfgBillIds.remove(mergeBillKey);
                            logger.info("成本账簿{}下凭证:{} 已引入，不重复引入", costAccountId, vouCherEntryId);
                            tipTag.append(String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已引入，不重复引入。",
                                    "MfgFeeImportDataConfigAction_7", "macc-cad-mservice"), srcBill.getString("billno"), this.getEntrySeq(srcBill)));
                            continue;
                        }
                    }
                    // Only rows that carry assgrpValue are tested; when the helper returns true,
                    // the row's dimension values fail the configuration's conditions and the row
                    // is skipped.
                    if (!isAll && srcBill.containsProperty("assgrpValue")) {
                        String assgrpValue = srcBill.getString("assgrpValue");
                        LinkedHashMap<String, Object> vAssgrpValueMap = new LinkedHashMap<>();
                        if (!CadEmptyUtils.isEmpty(assgrpValue)) {
                            vAssgrpValueMap = (LinkedHashMap) SerializationUtils.fromJsonString(assgrpValue, Map.class);
                        }
                        boolean filterAssgrp = MfgfeeBillImportHelper.isFilterAssgrp(vAssgrpValueMap, assgrpMap, assgrpConditionMap);
                        //过滤掉不符合核算维度的源单单据
                        if (filterAssgrp) {
                            logger.info("凭证:{} 核算维度不匹配归集方案核算维度取值条件，不引入", vouCherEntryId);
                            tipTag.append(String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】核算维度不匹配归集方案核算维度取值条件，不引入。", "MfgFeeImportDataConfigAction_9", "macc-cad-mservice"), srcBill.getString("billno"), this.getEntrySeq(srcBill)));
                            continue;
                        }
                    }
                } else if ("cad_planfeebill".equals(getMfgFeeContext().getTargetEntity())) {
                    // For example, "10@202@33@srcEntity@44@500": cost account, period, cost
                    // center, source bill, expense item, source id.
                    mergeBillKey = String.format("%s@%s@%s@%s@%s@%s", costAccountId, periodId, costCenterId, sourceBill, expenseItemId, sourceBillId);
                }

                // 核算对象   根据配置单归集单 自己去找
                String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, configRuleMappingMap);
                // -- 得到组织全部核算对象信息
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(orgId).concat(String.valueOf(costCenterId)));
                // 制造费用归集单核算对象
                DynamicObject costObject = null;
                if (mfgFeeBill.get("costobject") == null) {
                    // 根据字符串 寻找核算对象的id
                    costObject = matInfoList == null ? null : matInfoList.get(srcStr);
                } else {
                    Object mfgCostObject = mfgFeeBill.get("costobject");
                    if (mfgCostObject instanceof DynamicObject) {
                        costObject = (DynamicObject) mfgCostObject;
                    } else if (mfgCostObject instanceof Long) {
                        costObject = BusinessDataServiceHelper.loadSingleFromCache(mfgCostObject, EntityMetadataCache.getDataEntityType("cad_costobject"));
                    }
                }
                if (costObject != null) {
                    mfgFeeBill.set("costobject", costObject);
                    long costObjectId = costObject.getLong("id");
                    mfgFeeBill.set("costobject_id", costObjectId);
                }
                // 其他配置单已引入的维度，不重复引入
                if (dimensionKeySet.contains(mergeBillKey)) {
                    logger.info("归集配置单:{} 对应的源单数据已被其他配置单引入，不重复引入，引入维度:{}", config.getString("id"), mergeBillKey);
                    tipTag.append(String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已引入，不重复引入。",
                            "MfgFeeImportDataConfigAction_7", "macc-cad-mservice"), srcBill.getString("billno"), this.getEntrySeq(srcBill)));
                    continue;
                }
                if (CadEmptyUtils.isEmpty(costCenterId)) {
                    if (report != null) {
                        report.logErrorMsg(srcBill.getString("billno").concat("@").concat(this.getEntrySeq(srcBill)).concat("@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("成本中心为空", "MfgFeeImportDataConfigAction_2", "macc-cad-mservice"));
                    }
                    logger.info("成本中心为空,源单单号:{}", mfgFeeBill.getString("srcbillnum"));
                    continue;
                }
                if (CadEmptyUtils.isEmpty(expenseItemId)) {
                    if (report != null) {
                        report.logErrorMsg(srcBill.getString("billno").concat("@").concat(this.getEntrySeq(srcBill)).concat("@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("费用项目为空", "MfgFeeImportDataConfigAction_3", "macc-cad-mservice"));
                    }
                    logger.info("费用项目为空,源单单号:{}", mfgFeeBill.getString("srcbillnum"));
                    continue;
                }
                // Only the fields mapped for this configuration take part in the change
                // comparison.
                Map<String, String> collConfigMapping = collConfigMappingMap.get(config.getLong("id"));

                Set<String> targetFieldSet = CadEmptyUtils.isEmpty(collConfigMapping) ? new HashSet<>(16) : collConfigMapping.keySet();
                // Returns null when the amount is zero or nothing changed; the unchanged case has
                // already restored the existing bill by removing its key from the deletion map.
                DynamicObject mfgBill = this.createBills(costCenterId, mergeBillKey, targetFieldSet, existMfgMap, costCenterDyMap,
                        mfgFeeBill, srcBill, tipTag, needDeleteMfgBillIds, getMfgFeeContext().getTargetEntity());
                // 数据未改变或金额为零，无需处理
                if (mfgBill == null) {
                    continue;
                }
                // References are set through their _id fields after createBills, so the saved bill
                // carries the row's org, book, period, book currency and expense item.
                mfgBill.set("org_id", orgId);
                mfgBill.set("costaccount_id", costAccountId);
                mfgBill.set("period_id", periodId);
                mfgBill.set("currency_id", costAccountCurrencyMap.get(costAccountId));
                mfgBill.set("expenseitem_id", expenseItemId);
                mfgBill.set("srcsys", srcSysMap.get(sourceBill));

                // Only cad_mfgfeebill carries the multi-valued source system collection; one entry
                // is added per bill.
                if (!"cad_planfeebill".equals(getMfgFeeContext().getTargetEntity())) {
                    DynamicObjectCollection mulSrcSys = mfgBill.getDynamicObjectCollection("mulsrcsys");
                    DynamicObject srcSys = mulSrcSys.addNew();
                    srcSys.set("fbasedataid", srcSysMap.get(sourceBill));
                }

                saveMfgFeeBillList.add(mfgBill);
                ++collectMfgBillSize;
                saveMfgFeeBillsMap.computeIfAbsent(mergeBillKey, s -> new ArrayList<>()).add(mfgFeeBill);
                tempDimensionKeySet.add(mergeBillKey);
            }
            if (report != null) {
                report.logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】，处理源单",
                        "MfgFeeImportDataConfigAction_4", "macc-cad-mservice"), config.getString("number")));
                report.logCheckDesc(String.format(ResManager.loadKDString("生成制造费用归集单【%s】条数据",
                        "MfgFeeImportDataConfigAction_5", "macc-cad-mservice"), collectMfgBillSize));
                if (!CadEmptyUtils.isEmpty(tipTag.toString())) {
                    report.logTip("", tipTag.toString());
                }
            }
            // Makes this configuration's keys visible to the duplicate check in later
            // configurations.
            dimensionKeySet.addAll(tempDimensionKeySet);
        }

        // 存在需要删除数据
        if (!CadEmptyUtils.isEmpty(needDeleteMfgBillIds)) {
            if (report != null) {
                report.logReportDetail(ResManager.loadKDString("删除源单不在本次归集范围内的制造费用归集单据",
                        "MfgFeeImportDataConfigAction_10", "macc-cad-mservice"));
                report.logCheckDesc(String.format(ResManager.loadKDString("删除制造费用归集单【%s】条数据",
                        "MfgFeeImportDataConfigAction_11", "macc-cad-mservice"), needDeleteMfgBillIds.size()));
            }
            getMfgFeeContext().getDeleteMfgBillIds().addAll(needDeleteMfgBillIds.values());
        }
        // 引入制造费用数据
        getMfgFeeContext().getMfgFeeBills().addAll(saveMfgFeeBillList);
    }


    /**
     * Decides whether a prepared bill should be saved. It rejects zero amounts, compares the bill
     * with an existing one that has the same key, and fills in the cost center and allocmold when
     * saving.
     */
    private DynamicObject createBills(Long costCenterId, String mergeKey, Set<String> targetFieldSet, Map<String, DynamicObject> existMfgMap, Map<Long
            , DynamicObject> costCenterDyMap,
                                      DynamicObject saveMfgFeeBill, DynamicObject srcBill,
                                      StringBuilder tipTag, Map<String, Long> needDeleteMfgBillIds, String targetEntity) {
        MfgFeeImportReport report = getMfgFeeContext().getReport();
        // 过滤金额等于0的数据
        if (saveMfgFeeBill.get("totalamount") == null || saveMfgFeeBill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) == 0) {
            if (report != null) {
                report.logErrorMsg(srcBill.getString("billno").concat("@").concat(this.getEntrySeq(srcBill)).concat("@").concat(srcBill.getString("billtype")),
                        ResManager.loadKDString("费用金额为零", "MfgFeeImportDataConfigAction_6", "macc-cad-mservice"));
            }
            return null;
        }
        String sourceBillNum = "";
        if ("cad_mfgfeebill".equals(targetEntity)) {
            sourceBillNum = saveMfgFeeBill.getString("srcbillnum");
        }
        boolean isNeedChange = true;
        // 存在归集单
        if (existMfgMap.containsKey(mergeKey)) {
            // 得到存在归集单
            DynamicObject existMfgBill = existMfgMap.get(mergeKey);
            isNeedChange = false;
            // 是否存在差异
            for (String fieldKey : targetFieldSet) {
                // References are compared by the referenced id against the value stored in the
                // existing row; decimals use compareTo, so 1.0 equals 1.00, and are skipped when
                // the existing value is null; all other fields use Objects.equals.
                if (saveMfgFeeBill.get(fieldKey) instanceof DynamicObject) {
                    if (existMfgBill.getLong(fieldKey) != saveMfgFeeBill.getDynamicObject(fieldKey).getLong("id")) {
                        isNeedChange = true;
                        break;
                    }
                } else if (saveMfgFeeBill.get(fieldKey) instanceof BigDecimal) {
                    if (existMfgBill.getBigDecimal(fieldKey) != null && (existMfgBill.getBigDecimal(fieldKey).compareTo(saveMfgFeeBill.getBigDecimal(fieldKey)) != 0)) {
                        isNeedChange = true;
                        break;
                    }
                } else {
                    if (!Objects.equals(existMfgBill.get(fieldKey), saveMfgFeeBill.get(fieldKey))) {
                        isNeedChange = true;
                        break;
                    }
                }
            }
        }
        // 是否需要更新源单数据
        if (!isNeedChange) {
            // 存在单子，删除数据中，恢复数据
            needDeleteMfgBillIds.remove(mergeKey);
            logger.info("源单引入数据未发生改变，无需重新引入，引入维度:{}", mergeKey);
            tipTag.append(String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】引入数据未发生改变，不重复引入。",
                    "MfgFeeImportDataConfigAction_8", "macc-cad-mservice"), srcBill.getString("billno"), this.getEntrySeq(srcBill)));
            return null;
        }

        if ("cad_mfgfeebill".equals(targetEntity)) {
            saveMfgFeeBill.set("srcbillnum", sourceBillNum);
        }

        saveMfgFeeBill.set("srcbillid", saveMfgFeeBill.getString("srcbillid"));
        saveMfgFeeBill.set("totalamount", saveMfgFeeBill.getBigDecimal("totalamount"));
        // The cost center object comes from the preloaded map; an id that was not preloaded gives
        // null, and orgDuty becomes "".
        DynamicObject costCenter = costCenterDyMap.get(costCenterId);
        saveMfgFeeBill.set("costcenter", costCenter);
        String orgDuty = CadEmptyUtils.isEmpty(costCenter) ? "" : costCenter.getString("orgduty.number");
        // orgduty number "4" sets allocmold to C and "5" sets it to B; any other value, including
        // no cost center, sets A.
        if ("4".equals(orgDuty)) {
            saveMfgFeeBill.set("allocmold", "C");
        } else if ("5".equals(orgDuty)) {
            saveMfgFeeBill.set("allocmold", "B");
        } else {
            saveMfgFeeBill.set("allocmold", "A");
        }
        return saveMfgFeeBill;
    }

    /**
     * 获得源单行号
     */
    private String getEntrySeq(DynamicObject srcBill) {
        if (srcBill == null || !srcBill.containsProperty("entryseq")){
            return "";
        }
        return srcBill.getString("entryseq");
    }

}
