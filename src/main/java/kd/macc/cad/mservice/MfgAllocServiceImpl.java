/*
 * Imports, allocates and confirms manufacturing fee allocation bills for one org, cost account,
 * period and plan scheme, given as a JSON parameter and an entity name. doImportMfgAlloc parses
 * the parameter and drives the boolean doMfgAlloc. That method imports through a per-entity import
 * method, then allocates the bills with allocstatus "0" and confirms those with allocstatus "1".
 * Every step reports through a String map with a "type" key (success, tip or error) and a "msg"
 * key, and an error or tip stops the chain. Each import method refuses to re-import when its own
 * or downstream bills carry vouchers or confirmed bills, then deletes existing bills and imports
 * again; import and confirmation run with the current transaction suspended.
 */
package kd.macc.cad.mservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.business.feealloc.MfgFeeAllocBase;
import kd.macc.cad.business.feealloc.MfgFeeAuxProdAllocService;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.business.feealloc.MfgFeeInnerCostcenterAllocService;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.api.MfgAllocService;

import org.apache.commons.lang.StringUtils;

/**
 * 制造费用分配服务类
 */
public class MfgAllocServiceImpl extends MfgFeeAllocBase implements MfgAllocService {

    /**
     * Import, allocation and confirmation results are written through this logger at error level,
     * whatever their outcome.
     */
    protected static final Log logger = LogFactory.getLog(MfgAllocServiceImpl.class);

    /**
     * 结果类型值
     */
    private static final String TYPE_SUCCESS = "success";
    /**
     * A tip, like an error, stops doMfgAlloc before allocation; getResultMap gives it, for
     * example, when an import generated no bills.
     */
    private static final String TYPE_TIP = "tip";
    private static final String TYPE_ERROR = "error";
    /**
     * 结果类型
     */
    private static final String KEY_TYPE = "type";
    /**
     * 结果信息
     */
    private static final String KEY_MSG = "msg";

    /**
     * Keys looked up in ExecuteResult.getFalseInfo() by getResultMap: the Error entry becomes an
     * error result and the False entry a tip.
     */
    public static final String ErrorCons = "Error";

    public static final String SuccessCons = "Success";

    public static final String FalseCons = "False";

    /**
     * 导入分配
     *
     * @param importDto
     */

    public Map<String, String> doImportMfgAlloc(String importDto, String entityName) {
        // Filled by doMfgAlloc with the type and msg of whichever step ended the run.
        Map<String, String> resultMap = new HashMap<String, String>();
        MfgFeeAllocImportParam importParam = fromJSONString(importDto);

        // The first pass imports, then allocates and confirms; a false return means an error or
        // tip is already in resultMap.
        if (!doMfgAlloc(importParam, entityName, true, resultMap)) {
            return resultMap;
        }
        // Auxiliary production bills get a second pass without import, allocating bills still at
        // allocstatus "0" and confirming those at "1" once more. It runs only when the first pass
        // returned true, and its result overwrites the map's keys.
        if (entityName.equals("cad_auxprodalloc") && !doMfgAlloc(importParam, entityName, false, resultMap)) {
            return resultMap;
        }
        return resultMap;
    }

    /**
     * 分配类型操作方法
     *
     * @param importParam
     * @param entity
     * @param isDoImport
     * @return
     */
    private boolean doMfgAlloc(MfgFeeAllocImportParam importParam, String entity, boolean isDoImport, Map<String, String> resultMap) {
        // Stays empty when isDoImport is false, so its type is null and the check below lets
        // allocation go ahead.
        Map<String, String> importResult = new HashMap<String, String>(2);
        //先执行导入操作
        if (isDoImport) {
            // 挂起当前事务
            try (final TXHandle handle = TX.notSupported()) {
                // importMfgAllocData suspends the transaction again itself; an unknown entity
                // yields an empty map, which also lets allocation proceed.
                importResult = importMfgAllocData(importParam, entity);
            }
            logger.error("引入结果：{}", importResult);
        }

        //导入成功才自动执行分配，如果导入失败，直接退出
        if (!(TYPE_ERROR.equals(importResult.get(KEY_TYPE)) || TYPE_TIP.equals(importResult.get(KEY_TYPE)))) {
            // 执行分配
            Map<String, String> allocResult = new HashMap<String, String>(16);
            // Allocation targets bills whose allocstatus is "0"; with none, allocResult stays
            // empty and the run goes on to confirmation.
            List<Long> billIds = getAllocBillIds(importParam, entity, "0");
            if (!billIds.isEmpty()) {
                allocResult = doMfgAlloc(importParam, billIds, entity);
                logger.error("分配结果：{}", allocResult);
            }

            // The list-based doMfgAlloc maps partial success and failure to error as well, so
            // either one ends the run here with its message.
            if (TYPE_ERROR.equals(allocResult.get(KEY_TYPE))) {
                resultMap.putAll(allocResult);
                return false;
            }

            // 分配成功则执行单据确认操作
            boolean isSuccess = true;
            String errorMsg = "";
            // Queried after allocation, so the ids reflect the status that allocation left on the
            // bills.
            List<Long> confirmIds = getAllocBillIds(importParam, entity, "1");
            if (!CadEmptyUtils.isEmpty(confirmIds)) {
                // 挂起当前事务
                try (final TXHandle handle = TX.notSupported()) {
                    // 单据确认
                    if ("cad_auxprodalloc".equals(entity)) {
                        MfgFeeAuxProdAllocService auxProdAllocService = new MfgFeeAuxProdAllocService();
                        // The auxiliary service returns a list of failure messages instead of an
                        // OperationResult; any non-empty list counts as a failed confirmation and
                        // its lines are joined with CRLF into one message.
                        List<String> confirmResultMgs = auxProdAllocService.doSelectConfirm(confirmIds, importParam.getAppnum(), "cad_auxprodalloc");
                        if (confirmResultMgs != null && !confirmResultMgs.isEmpty()) {
                            StringBuilder sb = new StringBuilder();
                            confirmResultMgs.forEach(t -> sb.append(t).append("\r\n"));
                            errorMsg = getErrorMsg(entity, sb.toString(), 3);
                            isSuccess = false;
                        }
                    } else {
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright","true"); /*跳过财务组织权限校验*/
                        // Runs the op_confirm operation on all ids at once; a failed result's
                        // message is wrapped by getErrorMsg with type 3, the confirm wording.
                        OperationResult confirmResult = OperationServiceHelper.executeOperate("op_confirm", entity, confirmIds.toArray(), option);
                        if (!confirmResult.isSuccess()) {
                            errorMsg = getErrorMsg(entity, confirmResult.getMessage(), 3);
                            isSuccess = false;
                        }
                    }
                }
            }
            if (isSuccess) {
                // A fully successful run reports success with an empty message, so import and
                // allocation messages are not passed back.
                setStatusMsg(TYPE_SUCCESS, "", resultMap);
            } else {
                setStatusMsg(TYPE_ERROR, errorMsg, resultMap);
            }
            logger.error("确认结果：{}", resultMap);
            return isSuccess;
        } else {
            // 引入操作失败，直接返回引入结果
            resultMap.putAll(importResult);
            // The import map already holds type and msg, so it is handed back as the final result.
            return false;
        }
    }

    /**
     * Dispatches on the entity name to the matching import method; each of them returns a map
     * filled by setStatusMsg.
     */
    private Map<String, String> importMfgAllocData(MfgFeeAllocImportParam importParam, String entityName) {
        Map<String, String> resultMap = new HashMap<String, String>(2);
        // 挂起当前事务
        try (final TXHandle handle = TX.notSupported()) {
            // 按分配单类型导入
            switch (entityName) {
                case "cad_nonprodalloc":
                    resultMap = doNonProdAllocImport(importParam);
                    break;
                case "cad_auxprodalloc":
                    resultMap = doAuxProdAllocImport(importParam);
                    break;
                case "cad_basicalloc":
                    resultMap = doBasicAllocImport(importParam);
                    break;
                case "cad_mfgfeeallocco":
                    resultMap = doInnerAllocImport(importParam);
                    break;
                default:
                    break;
            }
        }
        // Empty for an entity name outside the four cases.
        return resultMap;
    }

    /**
     * 引入成本中心内分配
     *
     * @param importParam 参数
     * @return
     */
    private Map<String, String> doInnerAllocImport(MfgFeeAllocImportParam importParam) {
        Map<String, String> resultMap = new HashMap<String, String>(2);
        MfgFeeInnerCostcenterAllocService innerAllocService = new MfgFeeInnerCostcenterAllocService();
        // 辅助生产分配单是否有未确认的
        boolean isAuxNotAllConfirm = innerAllocService.isHasNotConfirmBill(importParam, "cad_auxprodalloc");
        // Any unconfirmed auxiliary production bill blocks this import, whatever state the
        // cost-centre bills are in.
        if (isAuxNotAllConfirm) {
            setStatusMsg(TYPE_ERROR, ResManager.loadKDString("导入数据失败，对应的辅助生产分配单未全部确认，请进行处理。",
                    "MfgAllocServiceImpl_0", "macc-cad-mservice", new Object[0]), resultMap);
            return resultMap;
        }
        boolean billHasData = innerAllocService.isBillHasData(importParam, "cad_mfgfeeallocco");
        // With existing bills, the voucher and confirmed-bill checks apply only outside the eca
        // app and only when the merge-bill option is on; otherwise existing bills are deleted
        // without them.
        if (billHasData && !"eca".equals(importParam.getAppnum())) {
            // 启用合并单据时校验凭证与确认状态
            if (importParam.isMergeBill()) {
                // 成本中心内分配单是否已生成凭证
                if (innerAllocService.isBillGenVounums(importParam, "cad_mfgfeeallocco")) {
                    setStatusMsg(TYPE_ERROR, ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                            "MfgAllocServiceImpl_1", "macc-cad-mservice", new Object[0]), resultMap);
                    return resultMap;
                }
                // 分配单是否有已确认的单据
                if (innerAllocService.isBillHasData(importParam, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    setStatusMsg(TYPE_ERROR, ResManager.loadKDString("导入数据失败，当前分配单需要全部反确认，才能重新导入数据。",
                            "MfgAllocServiceImpl_2", "macc-cad-mservice", new Object[0]), resultMap);
                    return resultMap;
                }
            }
        }

        if (billHasData) {
            // Existing bills are deleted before importing again, whether or not the checks above
            // ran.
            innerAllocService.deleteInnerCostcenterBills(importParam);
        }
        // 成本中心内分配导入
        ExecuteResult result = innerAllocService.feeAllocInnerCostcenterImport(importParam, null);
        // isNeedIn false: this import gives the plain success text with no note about downstream
        // bills, unlike the other three imports.
        return getResultMap(result, resultMap, false);

    }


    /**
     * 引入结果返回
     *
     * @param result
     * @param resultMap
     * @param isNeedIn
     * @return
     */
    private Map<String, String> getResultMap(ExecuteResult result, Map<String, String> resultMap, boolean isNeedIn) {
        // The %s placeholder is filled with the generated bill count, e.g. a success quantity of 3
        // gives a text reporting three bills.
        String successMsg = ResManager.loadKDString("成功生成%s张单据。", "MfgAllocServiceImpl_3", "macc-cad-mservice", new Object[0]);
        if (isNeedIn) {
            // Used by imports whose downstream allocation bills must be imported again; it takes
            // the same count placeholder.
            successMsg = ResManager.loadKDString("成功生成%s张单据，下游分配单需要重新引入。", "MfgAllocServiceImpl_7", "macc-cad-mservice", new Object[0]);
        }
        String infoTip = ResManager.loadKDString("未找到符合条件的数据。", "MfgAllocServiceImpl_18", "macc-cad-mservice", new Object[0]);
        if (result.isSuccess()) {
            // 生成单据数量大于0
            if (result.getSuccessQty() > 0) {
                setStatusMsg(TYPE_SUCCESS, String.format(successMsg, result.getSuccessQty()), resultMap);
            } else {
                setStatusMsg(TYPE_TIP, infoTip, resultMap);
            }
        } else {
            // Error takes precedence over False when both keys are present; with neither, the
            // generic no-data tip is used.
            if (result.getFalseInfo().containsKey(ErrorCons)) {
                setStatusMsg(TYPE_ERROR, result.getFalseInfo().get(ErrorCons), resultMap);
            } else if (result.getFalseInfo().containsKey(FalseCons)) {
                setStatusMsg(TYPE_TIP, result.getFalseInfo().get(FalseCons), resultMap);
            } else {
                setStatusMsg(TYPE_TIP, infoTip, resultMap);
            }
        }
        return resultMap;
    }

    /**
     * 基本生产导入
     *
     * @param importParam
     * @return
     */
    private Map<String, String> doBasicAllocImport(MfgFeeAllocImportParam importParam) {
        Map<String, String> resultMap = new HashMap<String, String>(2);
        MfgFeeBasicAllocService basicAllocService = new MfgFeeBasicAllocService();
        // 辅助生产分配单是否全部确认
        if (basicAllocService.hasUnconfirmedAuxProdBill(importParam)) {
            setStatusMsg(TYPE_ERROR, ResManager.loadKDString("对应的辅助生产分配单未全部确认，请进行处理。",
                    "MfgAllocServiceImpl_5", "macc-cad-mservice", new Object[0]), resultMap);
            return resultMap;
        }
        // 校验基本生产分配标准数据
        Set<String> errorInfo = new HashSet<>(10);
        // A non-blank return means the allocation standard check failed; errorInfo is handed to
        // the service and not read here.
        String error = basicAllocService.validateAllocStand(importParam, errorInfo);
        if (StringUtils.isNotBlank(error)) {
            setStatusMsg(TYPE_ERROR, error, resultMap);
            return resultMap;
        }
        //分配单已产生数据
        if (basicAllocService.isBillHasData(importParam, "cad_basicalloc")) {
            // 基本生产分配单是否已生成凭证
            if (basicAllocService.isBillGenVounums(importParam, "cad_basicalloc")) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                        "MfgAllocServiceImpl_1", "macc-cad-mservice", new Object[0]), resultMap);
                return resultMap;
            }

            // 成本中心内分配单已生成凭证
            if (basicAllocService.isBillGenVounums(importParam, "cad_mfgfeeallocco")) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                        "MfgAllocServiceImpl_6", "macc-cad-mservice", new Object[0]), resultMap);
                return resultMap;
            }

            // 基本生产分配单是否有已确认的单据
            if (basicAllocService.isBillHasData(importParam, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("导入数据失败，当前分配单需要全部反确认，才能重新导入数据。",
                        "MfgAllocServiceImpl_2", "macc-cad-mservice", new Object[0]), resultMap);
                return resultMap;
            }
            // Deletes the existing and related bills with false as the second flag, where the
            // auxiliary and non-production imports pass true.
            basicAllocService.delRelateBills(importParam, false);
        }
        // 基本生产导入
        ExecuteResult result = basicAllocService.pooBillAndNonProdAndAuxImport(importParam, null);
        // isNeedIn true: the success text adds that downstream allocation bills need importing
        // again.
        return getResultMap(result, resultMap, true);
    }

    /**
     * 辅助生产导入
     *
     * @param importParam
     * @return
     */
    private Map<String, String> doAuxProdAllocImport(MfgFeeAllocImportParam importParam) {
        Map<String, String> resultMap = new HashMap<String, String>(2);
        MfgFeeAuxProdAllocService auxProdAllocService = new MfgFeeAuxProdAllocService();
        //辅助生产分配单已产生数据
        if (auxProdAllocService.isBillHasData(importParam, "cad_auxprodalloc")) {
            // 辅助生产分配单已生成凭证
            if (auxProdAllocService.isBillGenVounums(importParam, "cad_auxprodalloc")) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                        "MfgAllocServiceImpl_1", "macc-cad-mservice", new Object[0]), resultMap);
                return resultMap;
            }

            // 下游的分配单已生成凭证
            if (auxProdAllocService.isBillGenVounums(importParam, "cad_basicalloc") ||
                    auxProdAllocService.isBillGenVounums(importParam, "cad_mfgfeeallocco")) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                        "MfgAllocServiceImpl_6", "macc-cad-mservice", new Object[0]), resultMap);
                return resultMap;
            }

            // 辅助生产分配单是否有已确认的单据
            if (auxProdAllocService.isBillHasData(importParam, "cad_auxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("导入数据失败，当前分配单需要全部反确认，才能重新导入数据。",
                        "MfgAllocServiceImpl_2", "macc-cad-mservice", new Object[0]), resultMap);
                return resultMap;
            }
            auxProdAllocService.deleteAuxProdAndRelaBills(importParam, true);
        }
        ExecuteResult result = auxProdAllocService.feeAllocAuxProdImport(importParam, null);
        return getResultMap(result, resultMap, true);
    }

    /**
     * 非生产导入
     *
     * @param importParam
     * @return
     */
    private Map<String, String> doNonProdAllocImport(MfgFeeAllocImportParam importParam) {
        Map<String, String> resultMap = new HashMap<String, String>(2);
        // Unlike the other imports, the existence and voucher checks here call the inherited
        // MfgFeeAllocBase methods on this object; only deletion and import go through this
        // service.
        MfgFeeNonProdAllocService nonProdAllocService = new MfgFeeNonProdAllocService();

        //非生产分配单已产生数据
        if (isBillHasData(importParam, "cad_nonprodalloc")) {
            // 非生产分配单已生成凭证
            if (isBillGenVounums(importParam, "cad_nonprodalloc")) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                        "MfgAllocServiceImpl_1", "macc-cad-mservice", new Object[0]), resultMap);
                return resultMap;
            }
            // 下游的分配表已生成凭证
            if (isBillGenVounums(importParam, "cad_auxprodalloc") ||
                    isBillGenVounums(importParam, "cad_basicalloc") ||
                    isBillGenVounums(importParam, "cad_mfgfeeallocco")) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                        "MfgAllocServiceImpl_6", "macc-cad-mservice", new Object[0]), resultMap);
                return resultMap;
            }

            // 非生产分配单是否有已确认的单据
            if (isBillHasData(importParam, "cad_nonprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("导入数据失败，当前分配单需要全部反确认，才能重新导入数据。",
                        "MfgAllocServiceImpl_2", "macc-cad-mservice", new Object[0]), resultMap);
                return resultMap;
            }
            nonProdAllocService.deleteNonProdAndRelaBills(importParam, true);
        }
        // 非生产导入
        ExecuteResult result = nonProdAllocService.feeAllocNonProdImport(importParam, null);

        return getResultMap(result, resultMap, true);
    }

    /**
     * 单据分配
     *
     * @param importParam
     * @param billIds
     * @param entityName
     * @return
     */
    private Map<String, String> doMfgAlloc(MfgFeeAllocImportParam importParam, List<Long> billIds, String entityName) {
        Map<String, String> resultMap = new HashMap<String, String>(2);
        try {
            // Default result for an unknown entity name; with no verify messages and no matching
            // status the map stays empty, which callers treat as not an error.
            MfgAllocResult allocResult = new MfgAllocResult();
            // 按分配单类型执行分配
            switch (entityName) {
                case "cad_nonprodalloc":
                    MfgFeeNonProdAllocService nonProdAllocService = new MfgFeeNonProdAllocService();
                    allocResult = nonProdAllocService.doAlloc(billIds, importParam.getAppnum(), null, false, 0L);
                    break;
                case "cad_auxprodalloc":
                    MfgFeeAuxProdAllocService auxProdAllocService = new MfgFeeAuxProdAllocService();
                    allocResult = auxProdAllocService.doSelectAlloc(billIds, importParam.getAppnum(), null, false);
                    break;
                case "cad_basicalloc":
                    MfgFeeBasicAllocService basicAllocService = new MfgFeeBasicAllocService();
                    allocResult = basicAllocService.doAlloc(billIds, importParam.getAppnum(), null, false, 0L);
                    break;
                case "cad_mfgfeeallocco":
                    MfgFeeInnerCostcenterAllocService innerAllocService = new MfgFeeInnerCostcenterAllocService();
                    allocResult = innerAllocService.doAlloc(billIds, importParam.getAppnum(), null);
                    break;
                default:
                    break;
            }

            // Verification messages are checked before the allocation status and, when present,
            // make the result an error regardless of it.
            if (allocResult.getVerifyMsgs() != null && !allocResult.getVerifyMsgs().isEmpty()) {
                String errorTip = "";
                // A single message of at most 50 characters is shown as is; otherwise every
                // message is followed by CRLF, e.g. messages A and B give "A\r\nB\r\n".
                if (allocResult.getVerifyMsgs().size() == 1 && allocResult.getVerifyMsgs().get(0).length() <= 50) {
                    errorTip = allocResult.getVerifyMsgs().get(0);
                } else {
                    StringBuilder sb = new StringBuilder();
                    allocResult.getVerifyMsgs().forEach(t -> sb.append(t).append("\r\n"));
                    errorTip = sb.toString();
                }
                resultMap.put(KEY_TYPE, TYPE_ERROR);
                resultMap.put(KEY_MSG, errorTip);
                return resultMap;
            }

            // Only ALLSUCCESS reports success; partial success is an error, so the caller stops
            // before confirmation.
            if (AllocResultEnum.ALLSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
                setStatusMsg(TYPE_SUCCESS, ResManager.loadKDString("分配成功", "MfgAllocServiceImpl_8", "macc-cad-mservice", new Object[0]), resultMap);
            } else if (AllocResultEnum.PartSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("分配完毕，有部分单据分配失败，详情请点击分配报告查询。",
                        "MfgAllocServiceImpl_9", "macc-cad-mservice", new Object[0]), resultMap);
            } else if (AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("分配失败，详情请点击分配报告查询。",
                        "MfgAllocServiceImpl_10", "macc-cad-mservice", new Object[0]), resultMap);
            }
        } catch (Exception ex) {
            // Any exception from a service becomes an error result carrying its message, which can
            // be null; it is not rethrown.
            setStatusMsg(TYPE_ERROR, ex.getMessage(), resultMap);
        }
        return resultMap;
    }

    /**
     * Overwrites both keys, so the last call on a map decides the reported result.
     */
    private void setStatusMsg(String type, String msg, Map<String, String> resultMap) {
        resultMap.put(KEY_TYPE, type);
        resultMap.put(KEY_MSG, msg);
    }

    /**
     * 获取错误信息
     *
     * @param entity
     * @param message
     * @param type    1-导入 2-分配 其他-确认
     * @return
     */
    private String getErrorMsg(String entity, String message, int type) {
        // Stays empty for an unknown entity, leaving the name slot in the formatted message blank.
        String entityName = "";
        switch (entity) {
            case "cad_nonprodalloc":
                entityName = ResManager.loadKDString("非生产分配单", "MfgAllocServiceImpl_11", "macc-cad-mservice", new Object[0]);
                break;
            case "cad_auxprodalloc":
                entityName = ResManager.loadKDString("辅助生产分配单", "MfgAllocServiceImpl_12", "macc-cad-mservice", new Object[0]);
                break;
            case "cad_basicalloc":
                entityName = ResManager.loadKDString("基本生产分配单", "MfgAllocServiceImpl_13", "macc-cad-mservice", new Object[0]);
                break;
            case "cad_mfgfeeallocco":
                entityName = ResManager.loadKDString("成本中心内分配单", "MfgAllocServiceImpl_14", "macc-cad-mservice", new Object[0]);
                break;
            default:
                break;
        }
        String errorMsg;
        // Type 1 selects import wording, 2 allocation, anything else confirmation; this class only
        // passes 3.
        if (type == 1) {
            errorMsg = String.format(ResManager.loadKDString("“%1$s”导入失败：%2$s。", "MfgAllocServiceImpl_15", "macc-cad-mservice", new Object[0]), entityName, message);
        } else if (type == 2) {
            errorMsg = String.format(ResManager.loadKDString("“%1$s”分配失败：%2$s。", "MfgAllocServiceImpl_16", "macc-cad-mservice", new Object[0]), entityName, message);
        } else {
            errorMsg = String.format(ResManager.loadKDString("“%1$s”确认失败：%2$s。", "MfgAllocServiceImpl_17", "macc-cad-mservice", new Object[0]), entityName, message);
        }
        return errorMsg;
    }

    /**
     * 按分配状态获取分配单ID
     *
     * @param importParam
     * @param entityName
     * @param status
     * @return
     */
    private List<Long> getAllocBillIds(MfgFeeAllocImportParam importParam, String entityName, String status) {
        // Matches bills of the given entity on the parameter's org, cost account, period and plan
        // scheme plus one allocation status; doMfgAlloc passes "0" for bills to allocate and "1"
        // for bills to confirm.
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("org", "=", importParam.getOrg());
        filter.and("costaccount", "=", importParam.getCostaccount());
        filter.and("period", "=", importParam.getPeriod());
        filter.and("allocstatus", "=", status);
        filter.and("planscheme", "=", importParam.getPlanscheme());
        // The first argument only names the query; the DataSet is closed by try-with-resources
        // even if reading fails, and no match gives an empty list.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService.getUnAllocBillIds",
                entityName, "id", new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Column 0 is id, the only selected field.
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }

    private static MfgFeeAllocImportParam fromJSONString(String importDto) {
        // fastjson maps the JSON fields onto MfgFeeAllocImportParam by property name.
        return JSON.parseObject(importDto, MfgFeeAllocImportParam.class);
    }
}
