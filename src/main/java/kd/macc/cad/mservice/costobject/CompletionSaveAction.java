/*
 * Final save step for cost object collection. Product groups are de-duplicated by id and saved
 * with the "save" operation. On failure, the cost objects tied to failed groups are dropped, an
 * error is logged for each one and the context's added count is lowered. New cost objects are
 * saved in batches when there are more than 900, and update lists and cost-center updates are
 * saved, all inside one required transaction that is rolled back and rethrown on any exception. A
 * summary line is then written to the collect report, worded differently when appNum is "eca".
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Desc: 收尾处理保存
 */
public class CompletionSaveAction extends BaseImportDataAction {
    /**
     * Shared class logger used for the saved bill numbers and for errors from the transaction.
     */
    private final static Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        getCostObjectContext().getCollectReport().logReportDetail(ResManager.loadKDString("成本核算对象归集保存。", "CompletionSaveAction_18", "macc-cad-mservice"));
        // 获取归集进度条id
        getCostObjectContext().getCostObjectArgs().getProgressId();

        List<DynamicObject> costObjectBills = getCostObjectContext().getCostObjectBills();
        List<DynamicObject> productGroups = getCostObjectContext().getProductGroups();
        List<DynamicObject> updateCostObjectBills = getCostObjectContext().getUpdateCostObjectBills();
        List<DynamicObject> updateGroupObjBills = getCostObjectContext().getUpdateGroupObjBills();

        // 过滤相同的产品组
        if (!CadEmptyUtils.isEmpty(productGroups)) {
            // De-duplication runs before sorting, because it rebuilds the list in HashMap order.
            productGroupDistinct(productGroups);
            // 保存产品组
            productGroups.sort(Comparator.comparingLong(o1 -> o1.getLong("id")));
            // Sorting by id first gives the save operation a predictable order.
            OperationResult result = OperationServiceHelper.executeOperate("save", "cad_productintogroup", productGroups.toArray(new DynamicObject[0]), OperateOption.create());
            // 校验失败，剔除对应产品的成本核算对象
            if (!result.isSuccess()) {
                // Removing the successful primary keys from the billNos map leaves only the ids of
                // failed product groups.
                List<Object> successPkIds = result.getSuccessPkIds();

                Map<Object, String> idBillNoMap = result.getBillNos();
                for (Object successPkId : successPkIds) {
                    idBillNoMap.remove(successPkId.toString());
                }
                Set<Object> idSet = idBillNoMap.keySet();
                Set<Long> pks = Sets.newHashSetWithExpectedSize(idSet.size());
                for (Object id : idSet) {
                    // Each remaining key is parsed as a Long so it can be compared with the
                    // productgroup field of the cost objects.
                    Long pk = Long.parseLong(id.toString());
                    pks.add(pk);
                }

                // Any cost object whose productgroup id failed is collected and then removed from
                // the list that will be saved.
                Set<DynamicObject> needDelCostObject = costObjectBills.stream().filter(costObject -> pks.contains(costObject.getLong("productgroup"))).collect(Collectors.toSet());
                costObjectBills.removeAll(needDelCostObject);

                //重新获取源单单据类型
                Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();
                // Maps source entryId to billtype across all configs; if an entry id appears under
                // more than one config, the later one wins.
                Map<Long, String> probillAndSrcMap = new HashMap<>(16);
                for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> dynamicObjectMapEntry : configSrcAndTargetBillsMap.entrySet()) {

                    Map<DynamicObject, DynamicObject> value = dynamicObjectMapEntry.getValue();
                    Set<DynamicObject> srcObjects = value.keySet();
                    srcObjects.forEach(src -> probillAndSrcMap.put(src.getLong("entryId"), src.getString("billtype")));
                }

                for (DynamicObject costObject : needDelCostObject) {

                    String srcBillNumber = costObject.getString("srcbillnumber");
                    int srcBillRow = costObject.getInt("srcbillrow");
                    long probill = costObject.getLong("probill");
                    // A probill with no matching source entry gives an empty billtype in the error
                    // key.
                    String billtype = probillAndSrcMap.get(probill) == null ? "" : probillAndSrcMap.get(probill);

                    // Every dropped object gets the full combined validation message from the
                    // failed save.
                    getCostObjectContext().logErrorMsg(srcBillNumber.concat("@").concat(String.valueOf(srcBillRow)).concat("@").concat(billtype), generateValidateErrMessage(result));
                }

                // Only the context's addNum is lowered; the summary below reports the size of the
                // filtered list.
                getCostObjectContext().setAddNum(getCostObjectContext().getAddNum() - needDelCostObject.size());
            }

        }
        List<String> billNos = costObjectBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
        logger.info("成本核算对象按规则引入-引入的归集单编号：{}", billNos);

        int addObjNum = 0;
        int updateObjNum = 0;
        int proGroupNum = 0;

        String desc = ResManager.loadKDString("保存成功成本核算对象“%1$s”个；保存/更新成功产品组“%2$s”个；更新成功“%3$s”个成本核算对象。",
                "CompletionSaveAction_24", "macc-cad-mservice");

        String descEca = ResManager.loadKDString("保存成功成本核算对象%1$s个，更新成功%2$s个成本核算对象。",
                "CompletionSaveAction_25", "macc-cad-mservice");

        // 事务管理器保证新增和更新要么同时成功，要么同时失败
        TXHandle txHandle = TX.required();

        try {
            // 保存成本核算对象
            int saveSize = costObjectBills.size();
            // 分批处理
            int batchSize = 300;
            //不超过3批的数量，不分批
            if (saveSize <= batchSize * 3) {
                // At most 900 objects (three batches of 300) are saved in one call.
                save(costObjectBills);
            } else {
                // 分批操作保存
                int batchCount = saveSize / batchSize + 1;
                // Batch count is saveSize / 300 + 1; for example 1000 objects give 4 batches:
                // 0–300, 300–600, 600–900 and 900–1000.
                for (int i = 0; i < batchCount; i++) {
                    //处理需要开始计数
                    int startCount = i * batchSize;
                    int endCount = (i + 1) * batchSize;
                    // 最后一次批次需要特殊处理
                    if (i == batchCount - 1) {
                        // The last batch ends at saveSize, not at (i + 1) * 300.
                        endCount = saveSize;
                    }
                    //分批处理
                    List<DynamicObject> batchBillList = costObjectBills.subList(startCount, endCount);
                    // Each batch is a subList view of costObjectBills, so the list must not change
                    // while batches are saved.
                    save(batchBillList);
                }
            }
            // The added count is the list size, not a count returned by save.
            addObjNum = saveSize;

            // 更新成本核算对象
            if (!CadEmptyUtils.isEmpty(updateCostObjectBills)) {
                // The updated count starts from the number of ids returned by this save and adds
                // the two later update steps.
                Object[] upObjIds = SaveServiceHelper.save(updateCostObjectBills.toArray(new DynamicObject[0]));
                updateObjNum = upObjIds.length;
            }

            // 更新成本核算对象 - 产品组
            if (!CadEmptyUtils.isEmpty(updateGroupObjBills)) {
                Object[] upObjIds = SaveServiceHelper.save(updateGroupObjBills.toArray(new DynamicObject[0]));
                updateObjNum += upObjIds.length;
            }

            // 更新成本核算对象 - 成本中心
            if (!CadEmptyUtils.isEmpty(getCostObjectContext().getUpdateCenterObjs())) {
                // Cost-center updates go through a helper rather than SaveServiceHelper, and they
                // are counted by list size.
                CostObjectHelper.updateCostObject(getCostObjectContext().getUpdateCenterObjs());
                updateObjNum += getCostObjectContext().getUpdateCenterObjs().size();
            }

        } catch (Exception e) {
            // Marking rollback before rethrowing undoes the new and updated saves together; close
            // in finally ends the transaction either way.
            txHandle.markRollback();
            logger.error("内部系统错误", e);
            throw e;
        } finally {
            txHandle.close();
        }

        // The "eca" wording reports two figures; the default wording also reports a product group
        // figure.
        if ("eca".equals(getCostObjectContext().getCostObjectArgs().getAppNum())) {
            getCostObjectContext().getCollectReport().logCheckDesc(String.format(descEca, addObjNum, updateObjNum));
        } else {
            getCostObjectContext().getCollectReport().logCheckDesc(String.format(desc, addObjNum, proGroupNum, updateObjNum));
        }
    }

    /**
     * Keeps one group per id; when ids repeat, the last object seen wins and the list order is
     * lost.
     */
    private void productGroupDistinct(List<DynamicObject> groups) {
        Map<Long, DynamicObject> groupMap = new HashMap<>(10);
        for (DynamicObject dyn : groups) {
            groupMap.put(dyn.getLong("id"), dyn);
        }
        groups.clear();
        groups.addAll(groupMap.values());
    }

    /**
     * Joins every validation error message from every result, one message per line with "\r\n".
     */
    private static String generateValidateErrMessage(OperationResult res) {
        List<ValidateResult> validateErrors = res.getValidateResult().getValidateErrors();
        StringBuilder tip = new StringBuilder();
        for (ValidateResult validateRes : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateRes.getAllErrorInfo();
            for (OperateErrorInfo errorInfo : allErrorInfo) {
                String message = errorInfo.getMessage();
                tip.append(message).append("\r\n");
            }
        }
        if (tip.length() > 0) {
            // Drops the trailing "\r\n"; if there were no messages, the result is the empty
            // string.
            return tip.substring(0, tip.length() - 2);
        }
        return tip.toString();
    }

}
