/*
 * Prices batches of material requests against stored standard cost records. checkParams first
 * resolves the cost account, cost types and optional priority settings into a fresh MatCostParam,
 * which every later step reads and extends. getMatDimension and getKeyCol then derive a keycol per
 * request from the material's costing dimensions. getCostInfoResult loads cad_matcostinfo rows,
 * and for datatypes 2 and 3 also cad_calceffectiveresult rows, into maps keyed
 * costtype@material@keycol and matches each request by key and date. When priority pricing is on
 * and a request with a configured code and track number finds nothing, a fallback record is copied
 * under the request's keycol inside a distributed lock, then copied again to attach orgs.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.constants.MatCostParam;
import kd.macc.cad.common.constants.PriorityParam;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.MatDimensionHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.mservice.api.MatCostInfoPriceService;

/**
 * Keeps no per-call state in fields: each getMatCost call builds its own MatCostParam, and every
 * private step works on that object and on the request maps, which are mutated in place.
 */
public class MatCostInfoPriceServiceImpl implements MatCostInfoPriceService {

    private static Log logger = LogFactory.getLog(MatCostInfoPriceService.class);

    // 需要子物料信息
    private static final String subMatItem = "2";
    // 需要物料清单
    private static final String subMatComItem = "3";
    // 合计金额
    private static final String totalPrice = "4";

    /**
     * Source selectors passed as the type argument: EFF_PRICE reads the effective-result map
     * filled by getStructureData, MAT_PRICE reads the material-cost map filled by getMatCostInfo,
     * and confirmQueryByKeyCol and getPlanCostInfo switch their table and row shape on the same
     * value.
     */
    private static final String EFF_PRICE = "eff";
    private static final String MAT_PRICE = "mat";

    /**
     * Size caps come first: datatype "4" allows up to 50000 requests and any other value, null
     * included, up to 20000. A rejected batch returns matCostParam.getResult() before any query
     * has filled it. A null params list throws from size(), because this check sits outside the
     * try.
     */
    @Override
    public Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, Long org,
                                                             Long costAccount, String datatype, String appId) {
        MatCostParam matCostParam = new MatCostParam();
        long start = System.currentTimeMillis();
        Map<String, List<Map<String, Object>>> costInfoResult = null;
        // Checking for null before equals means a null datatype falls to the 20000 branch here,
        // and is then rejected by checkParams.
        if (datatype != null && datatype.equals(totalPrice)) {
            if (params.size() > 50000) {
                logger.info("params length cannot More than 50000");
                return matCostParam.getResult();
            }
        } else {
            if (params.size() > 20000) {
                logger.info("params length cannot More than 20000");
                return matCostParam.getResult();
            }
        }
        logger.info("MatCostInfoPriceService getMatCost start,params ==>{},org ==>{},costAccount ==>{},datatype==>{},appId==>{}",
                params, org, costAccount, datatype, appId);
        // checkParams logs its own reason for refusing. On success it has filled org, cost
        // account, cost types, materials, subelements and priority settings into matCostParam.
        if (!checkParams(matCostParam, params, org, costAccount, datatype, appId)) {
            return matCostParam.getResult();
        }
        // The order matters. getMatDimension needs the sim cost types and material ids from
        // checkParams, getKeyCol needs the dimension map it builds, and getMatCostInfo filters on
        // the keycols that setKeyCol collects.
        try {
            getMatDimension(matCostParam);
            setKeyCol(matCostParam, params);
            costInfoResult = getCostInfoResult(matCostParam, params);
            logger.info("MatCostInfoPriceService getMatCost end,time consuming==>{} 毫秒,return result==>{}", System.currentTimeMillis() - start, costInfoResult);
        } catch (Throwable e) {
            costInfoResult = new HashMap<>(16);
            logger.info("取价接口异常==>{},参数 == >{}", e, params);
        }
        return costInfoResult;
    }

    /**
     * Runs getKeyCol for each request. It writes "keycol", and when priority applies also
     * "configTrackKeyCol", "configCodeKeyCol" and "materialKeyCol", into the request map itself,
     * and fills matCostParam's keycol set.
     */
    private void setKeyCol(MatCostParam matCostParam, List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            getKeyCol(param, matCostParam);
        }
    }

    /**
     * Builds a map from each request's "uniqueID" to its rows. Every request must carry uniqueID,
     * and a repeated uniqueID keeps only the last request's rows. The first pass prices every
     * request from material cost info; datatypes "2" and "3" then run a second pass that replaces
     * those entries with effective-result rows.
     */
    private Map<String, List<Map<String, Object>>> getCostInfoResult(MatCostParam matCostParam, List<Map<String, Object>> params) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>(10);
        // 获取物料成本数据且复制到map中
        getMatCostInfo(matCostParam, params);
        // 根据匹配规则获取标准价
        for (Map<String, Object> param : params) {
            // The first pass runs for all datatypes, because even the structure modes need the
            // matched matcostinfo ids to narrow the effective-result query.
            List<Map<String, Object>> list = getStandPriceByParam(MAT_PRICE, matCostParam, param);
            // The subelement filter applies only to this material-cost pass; the effective-result
            // rows in the second pass are not filtered by subelement.
            list = filterSubElement(list, param, matCostParam);
            // Datatype "4" collapses the matched rows into a single summary row. Only rows sharing
            // the first row's matcostinfoid are summed. For example rows (A,10), (A,5), (B,7) give
            // totalprice 15 for matcostinfoid A. The local totalPrice shadows the class constant
            // of the same name inside this block.
            if (totalPrice.equals(matCostParam.getDatatype())) {
                if (!list.isEmpty()) {
                    BigDecimal totalPrice = new BigDecimal("0.00");
                    long matCostInfoId = 0L;
                    for (Map<String, Object> map : list) {
                        // The first row fixes which cost info record is summed; later rows from
                        // another record are ignored.
                        if (matCostInfoId == 0L) {
                            matCostInfoId = Long.parseLong(map.get("matcostinfoid").toString());
                            totalPrice = totalPrice.add(new BigDecimal(map.get("standardcost").toString()));
                            continue;
                        }
                        long cMatCostInfoId = Long.parseLong(map.get("matcostinfoid").toString());
                        if (matCostInfoId == cMatCostInfoId) {
                            totalPrice = totalPrice.add(new BigDecimal(map.get("standardcost").toString()));
                        }
                    }
                    // The summary keeps the first row's ids and keycol, adds the summed
                    // totalprice, and adds the cost type chosen for this request's org.
                    Map<String, Object> map = new HashMap<>(5);
                    map.put("matcostinfoid", list.get(0).get("matcostinfoid"));
                    map.put("keycol", list.get(0).get("keycol"));
                    map.put("keycolid", list.get(0).get("keycolid"));
                    map.put("totalprice", totalPrice);
                    // 返回对应的成本类型
                    map.put("costtype", getCostTypeByParam(param, matCostParam));
                    // The matched list is emptied and reused to hold only the summary. That is
                    // safe here because getResultData built it as a new list, not a cached one.
                    list.clear();
                    list.add(map);
                } else {
                    result.put(param.get("uniqueID").toString(), list);
                }
            }
            // Every request gets an entry, possibly an empty list, so callers can tell "no price"
            // apart from "not asked".
            result.put(param.get("uniqueID").toString(), list);
        }
        // For datatypes "2" and "3", the first-pass rows only supply matcostinfo ids. setMatIds
        // empties the result, so the entries written below fully replace the first pass.
        if (subMatItem.equals(matCostParam.getDatatype()) || subMatComItem.equals(matCostParam.getDatatype())) {
            // 整理物料成本信息id，将id存入matCostParam中，然后清空result
            setMatIds(matCostParam, result);
            // 获取物料清单
            getStructureData(matCostParam);
            // 匹配标准价
            for (Map<String, Object> param : params) {
                // Looks up effective results by the same costtype@material@keycol key,
                // date-checked. Priority copying can run again here, with type "eff".
                List<Map<String, Object>> list = getStandPriceByParam(EFF_PRICE, matCostParam, param);
                // An empty list with datatype "3" stays empty. Only datatype "2" falls back to the
                // material's own cost rows.
                if (list.isEmpty()) {
                    // 如果是需要物料信息，且未根据成本要素和keyCol查询到物料清单，则将存在成本信息的物料的标准价进行转换
                    if (subMatItem.equals(matCostParam.getDatatype())) {
                        // Repeats the material-cost lookup, including any priority fallback,
                        // because the first-pass lists were cleared by setMatIds.
                        list = getStandPriceByParam(MAT_PRICE, matCostParam, param);
                        if (!list.isEmpty()) {
                            // Reshapes the fallback rows so datatype "2" callers get qty, price
                            // and stdprice fields in either case.
                            transformResult(list);
                        }
                    }
                }
                // Overwrites the cleared entry for this uniqueID with the second-pass rows, which
                // may be empty.
                result.put(param.get("uniqueID").toString(), list);
            }
        }
        return result;
    }

    /**
     * Moves every matcostinfoid from the first-pass result into matCostParam's matIds, which
     * getStructureData uses to limit its query. It then clears the shared result map.
     */
    private void setMatIds(MatCostParam matCostParam, Map<String, List<Map<String, Object>>> result) {
        for (Map.Entry<String, List<Map<String, Object>>> listEntry : result.entrySet()) {
            for (Map<String, Object> map : listEntry.getValue()) {
                matCostParam.getMatIds().add(Long.parseLong(map.get("matcostinfoid").toString()));
            }
        }
        // Clearing is required. Without it, requests that find no effective rows would keep stale
        // first-pass rows under their uniqueID.
        result.clear();
    }

    // 根据成本要素的不同，对物料信息执行不同的过滤
    private List<Map<String, Object>> filterSubElement(List<Map<String, Object>> list, Map<String, Object> param, MatCostParam matCostParam) {
        // Requests without a subelementtype get the list back unchanged; otherwise a new list
        // holds only rows whose subelement equals the target.
        Object subElementType = param.get("subelementtype");
        if (subElementType == null || CadEmptyUtils.isEmpty(subElementType.toString())) {
            return list;
        }
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        for (Map<String, Object> map : list) {
            // The target subelement depends only on the request, so each row in the loop resolves
            // the same value.
            String type = subElementType.toString();
            long subElementId = 0L;
            // 物料
            if ("SE001".equals(type)) {
                // For SE001 the target is index 1 of the default-subelement array that
                // setSubElement loaded for this material. When the material has no entry, the
                // fixed id is used instead; createEffInfoObj uses that same id on its total row.
                Long materialId = Long.parseLong(param.get("material").toString());
                if (matCostParam.getMatSubElementMap().get(materialId) == null) {
                    subElementId = 773175233367685120L;
                } else {
                    subElementId = matCostParam.getMatSubElementMap().get(materialId)[1];
                }
            } else {
                // 其它子要素类型取参数中的子要素
                Object subElement = param.get("subelement");
                // Other types read "subelement". setSubElement wrote it for SE002 to SE005; for
                // any other type it must come from the caller, or the target stays 0.
                if (subElement != null) {
                    subElementId = Long.parseLong(subElement.toString());
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("MatCostInfoPriceService filterSubElement，根据子要素过滤，过滤的子要素==>{}", subElementId);
            }
            // A target of 0 drops every row. An unrecognised type with no "subelement" therefore
            // returns an empty list.
            if (CadEmptyUtils.isEmpty(subElementId)) {
                continue;
            }
            long subElement = Long.parseLong(map.get("subelement").toString());
            if (logger.isDebugEnabled()) {
                logger.debug("MatCostInfoPriceService filterSubElement，根据子要素过滤，查询结果中的子要素==>{}", subElement);
            }
            // Compares primitive longs, so a match needs the exact same id. There is no
            // element-level or parent matching.
            if (subElement != subElementId) {
                continue;
            }
            resultList.add(map);
        }
        return resultList;
    }

    // 针对子物料信息的数据特殊处理
    private void transformResult(List<Map<String, Object>> list) {
        // Gives material-cost rows the shape of effective-result rows: qty 1, with price and
        // stdprice both set to standardcost. The maps are the same objects held in matCostParam's
        // result lists, so those cached rows gain the keys too.
        for (Map<String, Object> map : list) {
            map.put("qty", 1);
            map.put("price", map.get("standardcost"));
            map.put("stdprice", map.get("standardcost"));
        }
    }

    /**
     * 优先级复制取价
     */
    private void copyMatAndEffectResult(List<PriorityParam> priorityParams, Long org, Long costAccount) {
        logger.info("copyMatAndEffectResult priorityParams size==>{}", priorityParams.size());
        // Copies each found source record under the requesting order's keycol, configured code and
        // track number, with a companion effective result (copyType "1") or purchase price record
        // (otherwise). It saves all copies in one new transaction and then hands off to attach-org
        // copying. Callers in this file pass a single-element list.
        MainEntityType effEntityType = EntityMetadataCache.getDataEntityType("cad_calceffectiveresult");
        MainEntityType purEntityType = EntityMetadataCache.getDataEntityType("cad_purprices");
        MainEntityType matEntityType = EntityMetadataCache.getDataEntityType("cad_matcostinfo");
        List<DynamicObject> matList = new ArrayList<>(16);
        List<DynamicObject> effList = new ArrayList<>(16);
        List<DynamicObject> purList = new ArrayList<>(16);
        List<Long> existMatIds = new ArrayList<>(10);
        CloneUtils cloneUtils = new CloneUtils(true, true);
        for (PriorityParam priorityParam : priorityParams) {
            // 复制的物料成本信息id
            Long matId = priorityParam.getMatId();
            // 复制的生效卷算结果id
            Long effectId = priorityParam.getEffectId();
            // 无单据复制
            if (CadEmptyUtils.isEmpty(matId)) {
                // A missing matId means the priority search found no cost info record, so there is
                // nothing to copy for this entry.
                logger.info("优先级取价未找到关联单据,复制类型=>{},物料成本信息ID==>{}", priorityParam.getCopyType(), matId);
                continue;
            }
            // 同一个物料成本信息只复制一次
            if (existMatIds.contains(matId)) {
                // existMatIds prevents copying the same source twice within one call; across
                // calls, checkDataIsExist serves that purpose.
                logger.info("优先级取价当前物料成本信息ID已复制，自动跳过，物料成本信息ID==>{}", matId);
                continue;
            }
            String copyType = priorityParam.getCopyType();
            // 获取单据
            DynamicObject matLoad = BusinessDataServiceHelper.loadSingle(matId, matEntityType);
            // 目标数据已存在则跳过
            boolean dataExist = checkDataIsExist(matLoad.getLong("costtype.id"), priorityParam);
            // Looks for the target keycol under the source record's own cost type, valid on the
            // request date. An existing record there stops the copy for both the cost info and its
            // companion.
            if (dataExist) {
                continue;
            }
            // 获取创建人
            long matCreatorId = matLoad.getLong("creator.id");
            // Priority "1" gets the material-plus-configured-code remark. Every other value gets
            // the material-only remark, even though priority "3" comes from the plan-cost path.
            String remark = "";
            // 根据优先级生成备注
            if ("1".equals(priorityParam.getPriority())) {
                remark = ResManager.loadKDString("当前单据按优先级取价复制生成，取价优先级为“物料+配置号”。", "MatCostInfoPriceServiceImpl_0", "macc-cad-mservice", new Object[]{});
            } else {
                remark = ResManager.loadKDString("当前单据按优先级取价复制生成，取价优先级为物料。", "MatCostInfoPriceServiceImpl_1", "macc-cad-mservice", new Object[]{});
            }
            // 复制生效事务或者外协采购
            if ("1".equals(copyType)) {
                // keyColId is 0 when the keycol is not registered in cad_keycol, and the copies
                // then carry 0.
                Long keyColId = getKeyColId(priorityParam.getKeyCol());
                DynamicObject matNewDataEntity = (DynamicObject) cloneUtils.clone(matLoad);
                // A fresh id makes the save insert a new record rather than overwrite the source.
                // The default effect and expiry dates replace the source's validity window.
                matNewDataEntity.set("id", ID.genLongId());
                matNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
                matNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
                matNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
                matNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
                matNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
                matNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
                matNewDataEntity.set("keycol", priorityParam.getKeyCol());
                matNewDataEntity.set("keycolid", keyColId);
                matNewDataEntity.set("keycolid_id", keyColId);
                matNewDataEntity.set("modifier", matCreatorId);
                matNewDataEntity.set("modifier_id", matCreatorId);
                matNewDataEntity.set("auditor", matCreatorId);
                matNewDataEntity.set("auditor_id", matCreatorId);
                matNewDataEntity.set("datasource", "syscopy");
                matNewDataEntity.set("remark", remark);
                // srckeycol keeps the source's keycol, so a copied record can be traced to the
                // record it was cloned from.
                matNewDataEntity.set("srckeycol", matLoad.getString("keycol"));
                // 关联对应的生效单据,如果有复制生效单据
                if (!CadEmptyUtils.isEmpty(effectId)) {
                    // effectId here holds an effective-result id: either the matched row's id on
                    // the eff path, or the one getEffectId found for copyType "1".
                    DynamicObject effLoad = BusinessDataServiceHelper.loadSingle(effectId, effEntityType);
                    long effCreateId = effLoad.getLong("creator.id");
                    DynamicObject effNewDataEntity = (DynamicObject) cloneUtils.clone(effLoad);
                    effNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
                    effNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
                    effNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
                    effNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
                    // Links the copied effective result to the new cost info id. That id must
                    // already be set, which the assignment above guarantees.
                    effNewDataEntity.set("matcostid", matNewDataEntity.getLong("id"));
                    effNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
                    effNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
                    effNewDataEntity.set("keycol", priorityParam.getKeyCol());
                    effNewDataEntity.set("keycolid", keyColId);
                    effNewDataEntity.set("keycolid_id", keyColId);
                    effNewDataEntity.set("modifier", effCreateId);
                    effNewDataEntity.set("modifier_id", effCreateId);
                    effNewDataEntity.set("auditor", effCreateId);
                    effNewDataEntity.set("auditor_id", effCreateId);
                    // Matches the flags createEffInfoObj sets on effective results it builds from
                    // plan cost.
                    effNewDataEntity.set("ismaindata", 1);
                    effNewDataEntity.set("isleaf", "0");
                    effList.add(effNewDataEntity);
                }
                matList.add(matNewDataEntity);
                // 复制外协采购
            } else {
                // In the purchase-price branch the copy steps are the same, but effectId names a
                // cad_purprices record, and that record gets the remark as well.
                Long keyColId = getKeyColId(priorityParam.getKeyCol());
                DynamicObject matNewDataEntity = (DynamicObject) cloneUtils.clone(matLoad);
                matNewDataEntity.set("id", ID.genLongId());
                matNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
                matNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
                matNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
                matNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
                matNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
                matNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
                matNewDataEntity.set("keycol", priorityParam.getKeyCol());
                matNewDataEntity.set("keycolid", keyColId);
                matNewDataEntity.set("keycolid_id", keyColId);
                matNewDataEntity.set("modifier", matCreatorId);
                matNewDataEntity.set("modifier_id", matCreatorId);
                matNewDataEntity.set("auditor", matCreatorId);
                matNewDataEntity.set("auditor_id", matCreatorId);
                matNewDataEntity.set("datasource", "syscopy");
                matNewDataEntity.set("remark", remark);
                matNewDataEntity.set("srckeycol", matLoad.getString("keycol"));
                // 关联对应的外购价目单据
                if (!CadEmptyUtils.isEmpty(effectId)) {
                    DynamicObject purLoad = BusinessDataServiceHelper.loadSingle(effectId, purEntityType);
                    long purCreateId = purLoad.getLong("creator.id");
                    DynamicObject purNewDataEntity = (DynamicObject) cloneUtils.clone(purLoad);
                    purNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
                    purNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
                    purNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
                    purNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
                    purNewDataEntity.set("matcostid", matNewDataEntity.getLong("id"));
                    purNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
                    purNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
                    purNewDataEntity.set("keycol", priorityParam.getKeyCol());
                    purNewDataEntity.set("keycolid", keyColId);
                    purNewDataEntity.set("keycolid_id", keyColId);
                    purNewDataEntity.set("modifier", purCreateId);
                    purNewDataEntity.set("modifier_id", purCreateId);
                    purNewDataEntity.set("auditor", purCreateId);
                    purNewDataEntity.set("auditor_id", purCreateId);
                    purNewDataEntity.set("remark", remark);
                    purList.add(purNewDataEntity);
                }
                matList.add(matNewDataEntity);
            }
            // A matId is recorded only after it has passed the checks above; skipped entries can
            // still be tried again if they recur in the list.
            existMatIds.add(matId);
        }
        // 进行保存事务操作
        try (TXHandle handle = TX.requiresNew()) {
            // requiresNew commits these copies independently of any caller transaction. On failure
            // it marks rollback and rethrows, so getStandPriceByParam's catch returns an empty
            // result for the request.
            try {
                if (!matList.isEmpty()) {
                    SaveServiceHelper.save(matList.toArray(new DynamicObject[0]));
                }
                if (!effList.isEmpty()) {
                    SaveServiceHelper.save(effList.toArray(new DynamicObject[0]));
                }
                if (!purList.isEmpty()) {
                    SaveServiceHelper.save(purList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                handle.markRollback();
                throw e;
            }
        }

        // Runs only after the primary copies are saved. A failure inside generateAttachData is
        // logged there and does not undo the primary copies.
        generateAttachDataCheck(priorityParams, org, costAccount);
    }

    // 处理复制到附加定标组织
    private void generateAttachDataCheck(List<PriorityParam> priorityParams, Long org, Long costAccount){
        // 获取跟踪号成本发布规则
        QFilter[] filters = new QFilter[]{new QFilter("org", QCP.equals, org), new QFilter("enable", QCP.equals, true)};
        // Loads the org's enabled tracking settings. Their update entries map a material group to
        // the orgs that should also receive copies.
        DynamicObject[] truckNumberSettings = BusinessDataServiceHelper.load("cad_tracknumber_setting", "matgrpstd,entryentityupdate.matgrp,entryentityupdate.attachorg", filters);
        if (CadEmptyUtils.isEmpty(truckNumberSettings)) {
            logger.info("没有配置-跟踪号成本发布规则");
            return;
        }
        // 跟踪号成本发布规则: K:物料分类 V:定标组织
        Map<Long, List<Long>> matGrpAttachOrgs = new HashMap<>(16);
        // Entries from all loaded settings are merged. When two entries name the same group, the
        // later one's org list replaces the earlier one.
        for (DynamicObject truckNumberSetting : truckNumberSettings) {
            DynamicObjectCollection entrys = truckNumberSetting.getDynamicObjectCollection("entryentityupdate");
            for (DynamicObject entry : entrys) {
                Long matGrpId = entry.getLong("matgrp.id");
                List<Long> attachOrgIds = new ArrayList<>(16);
                DynamicObjectCollection attachorgs = entry.getDynamicObjectCollection("attachorg");
                for (DynamicObject attachorg : attachorgs) {
                    // The org list is a multi-select entry; each row's fbasedataid holds the
                    // referenced org.
                    attachOrgIds.add(attachorg.getDynamicObject("fbasedataid").getLong("id"));
                }
                // Groups with no id or no orgs are skipped, so the map holds only usable mappings.
                if (CadEmptyUtils.isEmpty(matGrpId) || CadEmptyUtils.isEmpty(attachOrgIds)) {
                    continue;
                }
                matGrpAttachOrgs.put(matGrpId, attachOrgIds);
            }
        }
        if (CadEmptyUtils.isEmpty(matGrpAttachOrgs)) {
            logger.info("跟踪号成本发布规则，获取数据后处理为空");
            return;
        }
        // 获取物料分类标准，默认取第一个值
        Long matGrpStdId = truckNumberSettings[0].getLong("matgrpstd.id");
        // Only the first setting's group standard is used to look up material groups, even when
        // several settings contributed group mappings above.
        if (CadEmptyUtils.isEmpty(matGrpStdId)) {
            logger.info("物料分类标准为空");
            return;
        }
        // 取物料与物料分类
        List<Long> materialIds = new ArrayList<>(16);
        // Materials come from the priority params. Those built in getStandPriceByParam always set
        // one, so this list is empty only if the input list is empty.
        priorityParams.forEach(p -> materialIds.add(p.getMaterial()));
        if (CadEmptyUtils.isEmpty(materialIds)) {
            logger.info("获取的物料为空");
            return;
        }
        filters = new QFilter[]{new QFilter("standard", QCP.equals, matGrpStdId), new QFilter("material", QCP.in, materialIds)};
        // Resolves each material's group under the chosen standard. Materials without a group are
        // skipped later, in generateAttachData.
        DynamicObjectCollection matGrpDetails = QueryServiceHelper.query("bd_materialgroupdetail", "group,material", filters);
        // k:物料ID V:物料分类ID
        Map<Long, Long> matGrps = new HashMap<>(matGrpDetails.size());
        // A material listed under several groups in the same standard keeps the last one returned.
        for (DynamicObject matGrpDetail : matGrpDetails) {
            matGrps.put(matGrpDetail.getLong("material"), matGrpDetail.getLong("group"));
        }
        if (CadEmptyUtils.isEmpty(matGrps)) {
            logger.info("物料分类标准为空，取物料与物料分类");
            return;
        }
        // Cost type mappings are checked against the current time, not against the request date
        // used elsewhere.
        Date date = TimeServiceHelper.now();
        filters = new QFilter[]{new QFilter("calorg", QCP.equals, org)
                // 从成本账簿下查询
                , new QFilter("costaccount", QCP.equals, costAccount)
                , new QFilter("bizstatus", QCP.equals, "1")
                , new QFilter("effectdate", QCP.less_equals, date)
                , new QFilter("invaliddate", QCP.large_than, date)};
        // Rows for this org and cost account that are active now; their org column picks which
        // attach orgs can be resolved.
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,storageorgunit,costtype", filters);
        if (CadEmptyUtils.isEmpty(costTypeOrgs)) {
            logger.info("成本类型与组织对应关系不存在");
            return;
        }
        // k:目标组织 V:目标成本类型
        Map<Long, Long> orgCostTypes = new HashMap<>(16);
        // 判断核算组织是否启用按工厂核算
        boolean enableFactory = OrgHelper.isOrgEnableMultiFactory(org);
        // With multi-factory costing the key is the storage org, otherwise the calorg. Duplicate
        // keys keep the last row's cost type.
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            if (enableFactory){
                orgCostTypes.put(costTypeOrg.getLong("storageorgunit"), costTypeOrg.getLong("costtype"));
            }else {
                orgCostTypes.put(costTypeOrg.getLong("calorg"), costTypeOrg.getLong("costtype"));
            }
        }
        // Any failure while copying to attach orgs is logged and swallowed, so the price lookup
        // that triggered it still returns its rows.
        try {
            generateAttachData(priorityParams, matGrps, matGrpAttachOrgs, orgCostTypes);
        }catch (Exception ex){
            logger.info("发布到定标组织失败：" + ex.toString());
            logger.error(ex);
        }
    }

    /**
     * For each param, maps material to group, group to attach orgs (deduplicated), and attach org
     * to cost type. It then copies the source records into each target cost type, skipping targets
     * that already hold the keycol. All copies are saved together in one new transaction.
     */
    private void generateAttachData(List<PriorityParam> priorityParams, Map<Long, Long> matGrps, Map<Long, List<Long>> matGrpAttachOrgs, Map<Long, Long> orgCostTypes) {
        MainEntityType effEntityType = EntityMetadataCache.getDataEntityType("cad_calceffectiveresult");
        MainEntityType purEntityType = EntityMetadataCache.getDataEntityType("cad_purprices");
        MainEntityType matEntityType = EntityMetadataCache.getDataEntityType("cad_matcostinfo");
        List<DynamicObject> matList = new ArrayList<>(16);
        List<DynamicObject> effList = new ArrayList<>(16);
        List<DynamicObject> purList = new ArrayList<>(16);
        CloneUtils cloneUtils = new CloneUtils(true, true);
        for (PriorityParam priorityParam : priorityParams) {
            Long materialId = priorityParam.getMaterial();
            // Params whose material has no group under the standard are skipped with a log line.
            Long matGrpId = matGrps.get(materialId);
            if (CadEmptyUtils.isEmpty(matGrpId)) {
                logger.info("materialId={}无物料分类", materialId);
                continue;
            }
            List<Long> attachOrgIds = matGrpAttachOrgs.get(matGrpId);
            if (CadEmptyUtils.isEmpty(attachOrgIds)) {
                logger.info("matGrpId={}无定标组织", matGrpId);
                continue;
            }
            // 去重
            Set<Long> orgIds = new HashSet<>(attachOrgIds);
            // Each attach org resolves to its own target cost type, and one param can produce one
            // copy per org.
            for (Long attachOrgId : orgIds) {
                // Orgs missing from orgCostTypes, for example ones with no active cost type
                // mapping, are skipped.
                Long targetCostTypeId = orgCostTypes.get(attachOrgId);
                if (CadEmptyUtils.isEmpty(targetCostTypeId)) {
                    logger.info("attachOrgId={}无对应的成本类型", attachOrgId);
                    continue;
                }

                // 物料成本信息id
                Long matId = priorityParam.getMatId();
                // 复制的生效卷算结果id
                Long effectId = priorityParam.getEffectId();
                // 无单据复制
                if (CadEmptyUtils.isEmpty(matId)) {
                    logger.info("附加优先级取价未找到关联单据,复制类型=>{},物料成本信息ID==>{}", priorityParam.getCopyType(), matId);
                    continue;
                }
                // 目标数据已存在则跳过
                boolean dataExist = checkDataIsExist(targetCostTypeId, priorityParam);
                // The existence check uses the target cost type. A keycol already present in the
                // attach org's cost type is left untouched.
                if (dataExist) {
                    logger.info("附加定标组织待复制数据已存在，自动逃过，当前keycol为==>{}", priorityParam.getKeyCol());
                    continue;
                }
                String copyType = priorityParam.getCopyType();
                // 获取单据
                DynamicObject matLoad = BusinessDataServiceHelper.loadSingle(matId, matEntityType);
                // 获取创建人
                long matCreatorId = matLoad.getLong("creator.id");
                String remark = "";
                // 根据优先级生成备注
                if ("1".equals(priorityParam.getPriority())) {
                    // Three remarks are kept here because the plan-cost path passes priority "3"
                    // into this method, while copyMatAndEffectResult only distinguishes "1" from
                    // the rest.
                    remark = ResManager.loadKDString("附加_当前单据按优先级取价复制生成，取价优先级为“物料+配置号”。", "MatCostInfoPriceServiceImpl_2", "macc-cad-mservice", new Object[]{});
                } else if ("2".equals(priorityParam.getPriority())) {
                    remark = ResManager.loadKDString("附加_当前单据按优先级取价复制生成，取价优先级为物料。", "MatCostInfoPriceServiceImpl_3", "macc-cad-mservice", new Object[]{});
                } else {
                    remark = ResManager.loadKDString("附加_当前单据按优先级取价复制生成，取价优先级为计划成本。", "MatCostInfoPriceServiceImpl_4", "macc-cad-mservice", new Object[]{});
                }
                // 复制生效事务或者外协采购
                if ("1".equals(copyType)) {
                    Long keyColId = getKeyColId(priorityParam.getKeyCol());
                    DynamicObject matNewDataEntity = (DynamicObject) cloneUtils.clone(matLoad);
                    matNewDataEntity.set("id", ID.genLongId());
                    // Sets costtype, unlike copyMatAndEffectResult; this is what moves the copy
                    // into the attach org's cost type.
                    matNewDataEntity.set("costtype", targetCostTypeId);
                    matNewDataEntity.set("costtype_id", targetCostTypeId);
                    matNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
                    matNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
                    matNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
                    matNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
                    matNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
                    matNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
                    matNewDataEntity.set("keycol", priorityParam.getKeyCol());
                    matNewDataEntity.set("keycolid", keyColId);
                    matNewDataEntity.set("keycolid_id", keyColId);
                    matNewDataEntity.set("modifier", matCreatorId);
                    matNewDataEntity.set("modifier_id", matCreatorId);
                    matNewDataEntity.set("auditor", matCreatorId);
                    matNewDataEntity.set("auditor_id", matCreatorId);
                    matNewDataEntity.set("datasource", "syscopy");
                    matNewDataEntity.set("remark", remark);
                    matNewDataEntity.set("srckeycol", matLoad.getString("keycol"));
                    // 关联对应的生效单据,如果有复制生效单据
                    if (!CadEmptyUtils.isEmpty(effectId)) {
                        DynamicObject effLoad = BusinessDataServiceHelper.loadSingle(effectId, effEntityType);
                        long effCreateId = effLoad.getLong("creator.id");
                        DynamicObject effNewDataEntity = (DynamicObject) cloneUtils.clone(effLoad);
                        // The companion effective result is moved into the same target cost type
                        // as its cost info copy.
                        effNewDataEntity.set("costtype", targetCostTypeId);
                        effNewDataEntity.set("costtype_id", targetCostTypeId);
                        effNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
                        effNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
                        effNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
                        effNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
                        effNewDataEntity.set("matcostid", matNewDataEntity.getLong("id"));
                        effNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
                        effNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
                        effNewDataEntity.set("keycol", priorityParam.getKeyCol());
                        effNewDataEntity.set("keycolid", keyColId);
                        effNewDataEntity.set("keycolid_id", keyColId);
                        effNewDataEntity.set("modifier", effCreateId);
                        effNewDataEntity.set("modifier_id", effCreateId);
                        effNewDataEntity.set("auditor", effCreateId);
                        effNewDataEntity.set("auditor_id", effCreateId);
                        effNewDataEntity.set("ismaindata", 1);
                        effNewDataEntity.set("isleaf", "0");
                        effList.add(effNewDataEntity);
                    }
                    matList.add(matNewDataEntity);
                    // 复制外协采购
                } else {
                    Long keyColId = getKeyColId(priorityParam.getKeyCol());
                    DynamicObject matNewDataEntity = (DynamicObject) cloneUtils.clone(matLoad);
                    matNewDataEntity.set("id", ID.genLongId());
                    matNewDataEntity.set("costtype", targetCostTypeId);
                    matNewDataEntity.set("costtype_id", targetCostTypeId);
                    matNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
                    matNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
                    matNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
                    matNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
                    matNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
                    matNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
                    matNewDataEntity.set("keycol", priorityParam.getKeyCol());
                    matNewDataEntity.set("keycolid", keyColId);
                    matNewDataEntity.set("keycolid_id", keyColId);
                    matNewDataEntity.set("modifier", matCreatorId);
                    matNewDataEntity.set("modifier_id", matCreatorId);
                    matNewDataEntity.set("auditor", matCreatorId);
                    matNewDataEntity.set("auditor_id", matCreatorId);
                    matNewDataEntity.set("datasource", "syscopy");
                    matNewDataEntity.set("remark", remark);
                    matNewDataEntity.set("srckeycol", matLoad.getString("keycol"));
                    // 关联对应的外购价目单据
                    if (!CadEmptyUtils.isEmpty(effectId)) {
                        DynamicObject purLoad = BusinessDataServiceHelper.loadSingle(effectId, purEntityType);
                        long purCreateId = purLoad.getLong("creator.id");
                        DynamicObject purNewDataEntity = (DynamicObject) cloneUtils.clone(purLoad);
                        // The purchase price copy also takes the target cost type, keeping the
                        // pair consistent.
                        purNewDataEntity.set("costtype", targetCostTypeId);
                        purNewDataEntity.set("costtype_id", targetCostTypeId);
                        purNewDataEntity.set("configuredcode", priorityParam.getConfiguredCode());
                        purNewDataEntity.set("configuredcode_id", priorityParam.getConfiguredCode());
                        purNewDataEntity.set("tracknumber", priorityParam.getTrackNumber());
                        purNewDataEntity.set("tracknumber_id", priorityParam.getTrackNumber());
                        purNewDataEntity.set("matcostid", matNewDataEntity.getLong("id"));
                        purNewDataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
                        purNewDataEntity.set("expdate", DateUtils.getDeFaultExpDate());
                        purNewDataEntity.set("keycol", priorityParam.getKeyCol());
                        purNewDataEntity.set("keycolid", keyColId);
                        purNewDataEntity.set("keycolid_id", keyColId);
                        purNewDataEntity.set("modifier", purCreateId);
                        purNewDataEntity.set("modifier_id", purCreateId);
                        purNewDataEntity.set("auditor", purCreateId);
                        purNewDataEntity.set("auditor_id", purCreateId);
                        purNewDataEntity.set("remark", remark);
                        purList.add(purNewDataEntity);
                    }
                    matList.add(matNewDataEntity);
                }
            }
        }
        // 进行保存事务操作
        try (TXHandle handle = TX.requiresNew()) {
            // A failure rolls back all attach copies and rethrows to generateAttachDataCheck,
            // which only logs it.
            try {
                if (!matList.isEmpty()) {
                    logger.info("matList={}", matList.size());
                    SaveServiceHelper.save(matList.toArray(new DynamicObject[0]));
                }
                if (!effList.isEmpty()) {
                    logger.info("effList={}", effList.size());
                    SaveServiceHelper.save(effList.toArray(new DynamicObject[0]));
                }
                if (!purList.isEmpty()) {
                    logger.info("purList={}", purList.size());
                    SaveServiceHelper.save(purList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                handle.markRollback();
                throw e;
            }
        }
    }

    // 判断当前复制的物料成本信息是否已存在
    private boolean checkDataIsExist(Long targetCostTypeId, PriorityParam priorityParam) {
        // Existence means a record with this keycol and cost type whose window contains the param
        // date. Unlike getMatCostInfo it does not check status or enable.
        QFilter filter = new QFilter("keycol", "=", priorityParam.getKeyCol());
        filter.and("costtype", "=", targetCostTypeId);
        // The date is the request's pricing date, so a record valid only outside that date does
        // not block a copy.
        filter.and("effectdate", "<=", priorityParam.getDate());
        filter.and("expdate", ">", priorityParam.getDate());
        return QueryServiceHelper.exists("cad_matcostinfo", new QFilter[]{filter});
    }

    // 获取keyColId
    private Long getKeyColId(String keyCol) {
        // Resolves a keycol string to its cad_keycol id. queryOne returns a single row when
        // several match.
        QFilter filter = new QFilter("keycol", "=", keyCol);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_keycol", "id", new QFilter[]{filter});
        // An unregistered keycol gives 0 rather than null, so the copies always get a numeric
        // keycolid.
        if (dynamicObject == null) {
            return 0L;
        }
        return dynamicObject.getLong("id");
    }

    /**
     * 获取匹配结果的标准价 type => mat || eff
     */
    private List<Map<String, Object>> getStandPriceByParam(String type, MatCostParam matCostParam, Map<String, Object> param) {
        // Returns date-valid rows for the request's exact keycol. If there are none and priority
        // pricing applies, it tries the configured priorities in order, copying the first hit
        // under the request's keycol, and returns an empty list when nothing is found or any step
        // throws.
        List<Map<String, Object>> reList = new ArrayList<>(5);
        // 根据单据成本类型 && 物料 以及最终 keyCol 查询标准价
        String preKey = getCostTypeByParam(param, matCostParam) + "@" + param.get("material");
        // keycol is always set by getKeyCol. The "-1" value used for missing dimensions finds no
        // entry, unless stored records carry that keycol.
        String keyCol = param.get("keycol").toString();
        // Example: cost type 100, material 200 and keycol "K1" give "100@200@K1", the key
        // getMatCostInfo and getStructureData build from their rows. A null cost type gives a
        // "null@" prefix, which no stored key has.
        String key = preKey + "@" + keyCol;
        List<Map<String, Object>> list = type.equals(EFF_PRICE) ? matCostParam.getEffectiveResult().get(key) : matCostParam.getResult().get(key);
        // A key that matches but whose rows are all outside their validity on the request date
        // still counts as a miss.
        if (list != null) {
            getResultData(list, reList, param);
            // When the exact keycol has date-valid rows, those rows are returned directly and no
            // priority copying or locking takes place.
            if (!reList.isEmpty()) {
                return reList;
            }
        }
        // 如果配置启用了优先级，且订单上存在配置号+跟踪号，需要根据优先级拉取单据
        if (matCostParam.isPriority() && param.get("configTrackKeyCol") != null) {
            // Only requests marked by getKeyCol with configTrackKeyCol reach here, so material,
            // configuredcode and tracknumber are all present and non-zero.
            DLock lock = null;
            try {
                Long costType = getCostTypeByParam(param, matCostParam);
                // 加锁
                String lockKey = "priorityLockId_" + costType;
                // One lock per cost type serialises priority copying for that cost type across
                // concurrent calls, so two callers cannot both copy the same keycol.
                lock = DLock.create(lockKey, ResManager.loadKDString("优先级取价keyCol锁", "MatCostInfoPriceServiceImpl_5", "macc-cad-mservice", new Object[]{}));
                logger.info("进入优先级取价锁,lockKey==>{},", lockKey);
                lock.lock();
                // 加锁后再次确认查询，防止复制多个重复单据
                List<Map<String, Object>> confirmList = confirmQueryByKeyCol(type, param, matCostParam);
                // Rechecks storage after taking the lock, since another holder may have created
                // the record. The in-memory maps were loaded before the lock and do not show that.
                if (!confirmList.isEmpty()) {
                    reList.addAll(confirmList);
                    return reList;
                }
                // 获取优先级
                List<PriorityParam> priorityParams = new ArrayList<>(16);
                // Priorities are tried in configured order, with "A" already removed by
                // setPriority; the first one that yields rows returns.
                for (String priorityKey : matCostParam.getPriorityList()) {
                    PriorityParam priorityParam = new PriorityParam();
                    // Defaults to copying an effective result. getEffectId changes this to "2"
                    // when it finds a purchase price record instead.
                    priorityParam.setCopyType("1");
                    // These parses rely on getKeyCol having checked that both codes exist and are
                    // non-zero.
                    priorityParam.setMaterial(Long.parseLong(param.get("material").toString()));
                    priorityParam.setConfiguredCode(Long.parseLong(param.get("configuredcode").toString()));
                    priorityParam.setTrackNumber(Long.parseLong(param.get("tracknumber").toString()));
                    priorityParam.setKeyCol(keyCol);
                    // 查询过滤时间；
                    priorityParam.setDate((Date)param.get("date"));

                    if (SysParamEnum.TRACK_MAT_CON.getValue().equals(priorityKey)) {
                        Object configCodeKeyCol = param.get("configCodeKeyCol");
                        if (configCodeKeyCol != null) {
                            logger.info("物料{}未根据配置号+跟踪号获取到标准价，进入优先级取价", param.get("material"));
                            // configCodeKeyCol exists only when getKeyCol saw "B" in the priority
                            // list. The lookup reuses the same cost type and material prefix with
                            // the looser keycol.
                            list = type.equals(EFF_PRICE) ? matCostParam.getEffectiveResult().get(preKey + "@" + configCodeKeyCol) : matCostParam.getResult().get(preKey + "@" + configCodeKeyCol);
                            if (list != null) {
                                getResultData(list, reList, param);
                                if (!reList.isEmpty()) {
                                    priorityParam.setType("1");
                                    // The first date-valid row supplies the source ids; all rows
                                    // in a matched list share the record they came from.
                                    priorityParam.setMatId((Long) reList.get(0).get("matcostinfoid"));
                                    // On the eff path the row's own id is the effective result to
                                    // copy. On the mat path getEffectId searches for it and sets
                                    // copyType to match what it found.
                                    priorityParam.setEffectId(type.equals(EFF_PRICE) ? (Long) reList.get(0).get("id") : getEffectId(priorityParam));
                                    priorityParam.setPriority("1");
                                    priorityParams.add(priorityParam);
                                    // The copies are saved before returning, but the caller
                                    // receives the source record's rows, with the source
                                    // matcostinfoid and keycol, not the new copy's ids.
                                    copyMatAndEffectResult(priorityParams, matCostParam.getOrg(), matCostParam.getCostAccount());
                                    logger.info("优先级取价成功，当前优先级为物料+配置号，物料==>{}，对应keycol为==>{}", param.get("material"),configCodeKeyCol);
                                    return reList;
                                }
                            }
                        }
                    }
                    if (SysParamEnum.TRACK_MAT.getValue().equals(priorityKey)) {
                        String materialKeyCol = param.get("materialKeyCol").toString();
                        list = type.equals(EFF_PRICE) ? matCostParam.getEffectiveResult().get(preKey + "@" + materialKeyCol) : matCostParam.getResult().get(preKey + "@" + materialKeyCol);
                        if (list != null) {
                            getResultData(list, reList, param);
                            if (!reList.isEmpty()) {
                                priorityParam.setType("2");
                                priorityParam.setMatId((Long) reList.get(0).get("matcostinfoid"));
                                priorityParam.setEffectId(type.equals(EFF_PRICE) ? (Long) reList.get(0).get("id") : getEffectId(priorityParam));
                                priorityParam.setPriority("2");
                                priorityParams.add(priorityParam);
                                copyMatAndEffectResult(priorityParams, matCostParam.getOrg(), matCostParam.getCostAccount());
                                logger.info("优先级取价成功，当前优先级为物料，物料==>{}，对应keycol为==>{}", param.get("material"),materialKeyCol);
                                return reList;
                            }
                        }
                    }
                    // 计划成本取价逻辑
                    if (SysParamEnum.TRACK_PLAN.getValue().equals(priorityKey)) {
                        // Reached only when the earlier priorities in the list found nothing. Its
                        // success depends solely on whether getPlanCostInfo fills reList.
                        logger.info("进入计划成本取价，当前物料==>{}", param.get("material"));
                        // getPlanCostInfo builds, saves and attaches records from the latest plan
                        // cost result itself, and puts the returned rows into reList.
                        getPlanCostInfo(priorityParam, reList, matCostParam, param,type);
                        if (!reList.isEmpty()) {
                            logger.info("优先级取价成功，当前优先级为工单计划成本，物料==>{}，对应keycol为==>{}", param.get("material"),param.get("configTrackKeyCol"));
                            return reList;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a rethrow from the copy transactions, yields an empty
                // result. Copies committed before the failure stay saved.
                reList = new ArrayList<>();
                logger.info("优先级复制过程发生异常,参数==>{}，异常信息==>{}", param.get("configTrackKeyCol"), e);
            } finally {
                // Unlocks in finally so an exception cannot leave the cost type locked; a lock
                // that was never created is skipped.
                if (lock != null) {
                    lock.unlock();
                    logger.info("优先级取价锁释放成功");
                }
            }
        }
        // Reached when priority is off, no configTrackKeyCol is present, or every priority found
        // nothing; reList is then empty.
        return reList;
    }

    // 获取生效事务表id
    private Long getEffectId(PriorityParam priorityParam) {
        // Looks for an effective result linked to the cost info. When none exists it looks for a
        // purchase price record, and as a side effect sets copyType so the caller copies the right
        // companion.
        QFilter filter = new QFilter("matcostid", "=", priorityParam.getMatId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_calceffectiveresult", "id", new QFilter[]{filter});
        if (dynamicObject == null) {
            logger.info("未根据物料成本信息获取到生效卷算结果表，查询外购物料价目表开始，物料成本信息ID==>{}", priorityParam.getMatId());
            // Switching to "2" here sends copyMatAndEffectResult down its purchase-price branch,
            // even when the lookup below finds nothing.
            priorityParam.setCopyType("2");
            DynamicObject purObj = QueryServiceHelper.queryOne("cad_purprices", "id", new QFilter[]{filter});
            if (purObj != null) {
                return purObj.getLong("id");
            }
            return 0L;
        }
        // A found effective result resets copyType to "1", whatever an earlier lookup for the same
        // param set.
        priorityParam.setCopyType("1");
        return dynamicObject.getLong("id");
    }

    // 根据日期筛选出在有效期内的结果数据
    private void getResultData(List<Map<String, Object>> list, List<Map<String, Object>> reList, Map<String, Object> param) {
        // Keeps rows whose window is half-open, effectdate <= date < expdate. For example a row
        // from the 1st to the 10th matches dates 1 through 9 but not the 10th. The request must
        // carry a date.
        for (Map<String, Object> map : list) {
            Date date = (Date) param.get("date");
            Date effectDate = (Date) map.get("effectdate");
            Date expDate = (Date) map.get("expdate");
            if (logger.isDebugEnabled()) {
                logger.debug("getResultData filter date==>{},effectDate==>{},expDate==>{}", date, effectDate, expDate);
            }
            // Appends to reList rather than replacing it, so callers pass an empty list when they
            // want only this list's matches.
            if (effectDate.compareTo(date) <= 0 && expDate.compareTo(date) > 0) {
                reList.add(map);
            }
        }
    }

    // 获取物料清单
    private void getStructureData(MatCostParam matCostParam) {
        // Selects header fields plus entry fields under aliases; the query returns one flattened
        // row per entry row.
        String selectFields = "id,costtype,matcostid,material,keycol,keycolid,effectdate,expdate" +
                ",entryentity.resource resource,entryentity.element element,entryentity.subelement subelement," +
                "entryentity.qty qty,entryentity.price price,entryentity.stdprice stdprice," +
                "entryentity.submaterial submaterial,entryentity.submatvers submatvers,entryentity.subauxproperty subauxproperty," +
                "entryentity.activity activity,entryentity.datatype datatype,entryentity.calcbasis calcbasis" +
                ",entryentity.subkeycol subkeycol,entryentity.subkeycolid subkeycolid";
        // Narrowed to the cost types, materials and first-pass cost info ids gathered earlier, so
        // only structures of records already matched are read.
        QFilter filter = new QFilter("costtype", QCP.in, matCostParam.getCostTypeIds());
        filter.and("material", QCP.in, matCostParam.getQueryMatIds());
        filter.and("matcostid", QCP.in, matCostParam.getMatIds());
        logger.info("query getStructureData param,costtype ==>{},material==>{},matId==>{}", matCostParam.getCostTypeIds(), matCostParam.getQueryMatIds(), matCostParam.getMatIds());
        // Datatype "2" keeps resource rows ("2") and sub-material detail rows ("3"). Datatype "3"
        // keeps resource rows and summary rows ("4"). These are the row kinds createEffInfoObj
        // writes, and its total row ("1") is excluded in both modes.
        if (subMatItem.equals(matCostParam.getDatatype())) {
            filter.and("entryentity.datatype", QCP.in, Sets.newHashSet("2", "3"));
        }
        if (subMatComItem.equals(matCostParam.getDatatype())) {
            filter.and("entryentity.datatype", QCP.in, Sets.newHashSet("2", "4"));
        }
        // The query filters on entry rows, so a header appears once for each matching entry row.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_calceffectiveresult", selectFields, new QFilter[]{filter});
        // map key => costtype@material@keycol，value => list
        Map<String, List<Map<String, Object>>> resultMap = new HashMap<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Uses the same costtype@material@keycol key that getStandPriceByParam builds for eff
            // lookups.
            String key = dynamicObject.getString("costtype") + "@" + dynamicObject.getString("material") + "@" + dynamicObject.getString("keycol");
            Map<String, Object> dataMap = new HashMap<>(2);
            dataMap.put("id", dynamicObject.getLong("id"));
            dataMap.put("matcostinfoid", dynamicObject.getLong("matcostid"));
            dataMap.put("costtype", dynamicObject.getLong("costtype"));
            dataMap.put("keycol", dynamicObject.getString("keycol"));
            dataMap.put("keycolid", dynamicObject.getLong("keycolid"));
            dataMap.put("material", dynamicObject.getLong("material"));
            dataMap.put("effectdate", dynamicObject.getDate("effectdate"));
            dataMap.put("expdate", dynamicObject.getDate("expdate"));
            dataMap.put("subkeycol", dynamicObject.getString("subkeycol"));
            dataMap.put("subkeycolid", dynamicObject.getLong("subkeycolid"));
            dataMap.put("resource", dynamicObject.getLong("resource"));
            dataMap.put("element", dynamicObject.getLong("element"));
            dataMap.put("subelement", dynamicObject.getLong("subelement"));
            dataMap.put("qty", dynamicObject.getBigDecimal("qty"));
            dataMap.put("price", dynamicObject.getBigDecimal("price"));
            dataMap.put("stdprice", dynamicObject.getBigDecimal("stdprice"));
            dataMap.put("submaterial", dynamicObject.getLong("submaterial"));
            dataMap.put("submatvers", dynamicObject.getLong("submatvers"));
            dataMap.put("subauxproperty", dynamicObject.getLong("subauxproperty"));
            dataMap.put("activity", dynamicObject.getLong("activity"));
            dataMap.put("datatype", dynamicObject.getString("datatype"));
            dataMap.put("calcbasis", dynamicObject.getString("calcbasis"));
            resultMap.computeIfAbsent(key, s -> new ArrayList<>()).add(dataMap);
        }
        // Replaces the effective-result map used by the second pass of getCostInfoResult.
        matCostParam.setEffectiveResult(resultMap);
    }

    // 获取keyCol
    private void getKeyCol(Map<String, Object> param, MatCostParam matCostParam) {
        // 获取维度&&维度值
        Long material = Long.parseLong(param.get("material").toString());
        // The cost type depends on the request's org, so requests from different inventory orgs
        // can use different dimension settings.
        Long costType = getCostTypeByParam(param, matCostParam);
        // costMap, filled by setCostType, maps a cost type to the entry cost type whose
        // costtypeattr is "1"; dimension settings are stored per that cost type.
        Long simCostType = matCostParam.getCostMap().get(costType);
        Map<Long, DynamicObject> map = matCostParam.getMatDimensionIdMap().get(simCostType);
        Map<String, Object> keyColMap = new HashMap<>(10);
        keyColMap.put("material", material);
        List<String> extColList = new ArrayList<>(10);
        // Stays true unless a required dimension value is missing; a false flag makes the keycol
        // "-1".
        boolean flag = true;
        if (map != null) {
            DynamicObject dynamicObject = map.get(material);
            if (dynamicObject != null) {
                // Example: a dimension string ",assist,tracknumber," yields the fields assist and
                // tracknumber, each of which must be present in the request.
                Set<String> dimensionsFields = getDimensions(dynamicObject.getString("dimension"));
                for (String field : dimensionsFields) {
                    Object value = param.get(field);
                    // An empty or missing value stops the dimension loop; the request then gets
                    // keycol "-1" and no price.
                    if (value == null || CadEmptyUtils.isEmpty(value.toString())) {
                        logger.info("当前物料==>{},对应的卷算维度值为空==>{}", param.get("material"), field);
                        flag = false;
                        break;
                    }
                    // 辅助属性key不一致
                    if ("assist".equals(field)) {
                        // The dimension is named "assist", but the key helper expects the value
                        // under "auxproperty".
                        keyColMap.put("auxproperty", value);
                        continue;
                    }
                    keyColMap.put(field, value);
                }
                // 处理扩展维度
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                // Runs even after the loop above cleared flag; whatever it adds is then discarded,
                // because flag stays false.
                for (DynamicObject obj : entryEntity) {
                    String field = obj.getString("field");
                    Object value = param.get(field);
                    if (field == null || value == null || CadEmptyUtils.isEmpty(value.toString())) {
                        logger.info("当前物料==>{},对应的卷算维度值为空==>{}", param.get("material"), field);
                        flag = false;
                        break;
                    }
                    extColList.add(field);
                    keyColMap.put(field, value);
                }
            }
        }

        // Without a dimension map for the material, keyColMap holds only material, and the keycol
        // is built from material alone.
        if (flag) {
            // 根据维度生成keyCol
            String keyCol = CalcKeyHelper.getCalcKey(keyColMap, extColList, false).getKeycol();
            if (logger.isDebugEnabled()) {
                logger.debug("当前物料==>{},获取到keyCol为 ==>{}", material, keyCol);
            }
            // The keycol is written back into the request map, where getStandPriceByParam reads
            // it.
            param.put("keycol", keyCol);
            matCostParam.getKeyCols().add(keyCol);
            // 存在配置号&&跟踪号，需要根据不同组合获取两个不同的keyCol
            if (matCostParam.isPriority()) {
                // Priority applies only when the dimensions are exactly material, configuredcode
                // and tracknumber, with no others and no extended fields.
                if (keyColMap.size() == 3 && keyColMap.keySet().containsAll(Sets.newHashSet("material", "configuredcode", "tracknumber"))) {
                    // A missing or "0" configured code or track number ends processing here; the
                    // request keeps its exact keycol but gets no configTrackKeyCol, so no priority
                    // fallback.
                    if (param.get("configuredcode") == null || "0".equals(param.get("configuredcode").toString()) ||
                            param.get("tracknumber") == null || "0".equals(param.get("tracknumber").toString())) {
                        logger.info("当前物料==>{}对应的配置号或跟踪号为空，不支持优先级取价", material);
                        return;
                    }
                    // When the helper returns an empty keycol, it is rebuilt with the helper's
                    // third argument set to true, and the new value is also added to the query
                    // set.
                    if (CadEmptyUtils.isEmpty(param.get("keycol").toString())) {
                        param.put("keycol", CalcKeyHelper.getCalcKey(keyColMap, extColList, true).getKeycol());
                        matCostParam.getKeyCols().add(param.get("keycol").toString());
                    }
                    // param-keycol为查询时系统创键的成本信息keycol，configTrackKeyCol在优先级取价中使用
                    param.put("configTrackKeyCol", param.get("keycol"));
                } else {
                    // Any other dimension set also skips priority; the plain keycol above is the
                    // only one added.
                    return;
                }
                // 获取物料+配置号过滤keyCol
                if (matCostParam.getPriorityList().contains("B")) {
                    // With tracknumber removed, the map holds material and configuredcode, giving
                    // the keycol for the material-plus-configured-code priority.
                    keyColMap.remove("tracknumber");
                    String configCodeKeyCol = CalcKeyHelper.getCalcKey(keyColMap, extColList, false).getKeycol();
                    logger.info("当前物料==>{},获取到物料+配置号维度keyCol为 ==>{}", material, configCodeKeyCol);
                    param.put("configCodeKeyCol", configCodeKeyCol);
                    matCostParam.getKeyCols().add(configCodeKeyCol);
                }
                // 获取物料过滤keyCol
                if (matCostParam.getPriorityList().contains("D")) {
                    // Removes both codes to get a material-only keycol. When "B" already removed
                    // tracknumber, that first remove is a no-op.
                    keyColMap.remove("tracknumber");
                    keyColMap.remove("configuredcode");
                    String materialKeyCol = CalcKeyHelper.getCalcKey(keyColMap, extColList, false).getKeycol();
                    logger.info("当前物料==>{},获取到物料keyCol为 ==>{}", material, materialKeyCol);
                    param.put("materialKeyCol", materialKeyCol);
                    matCostParam.getKeyCols().add(materialKeyCol);
                }
            }
        } else {
            // The sentinel is not added to the keycol set, so the cost info query never loads rows
            // for this request.
            param.put("keycol", "-1");
        }
    }

    // 根据param获取到组织核算组织&&存货组织，然后根据map获取到成本类型
    private Long getCostTypeByParam(Map<String, Object> param, MatCostParam matCostParam) {
        // A single-factory setup uses the calling org for every request; multi-factory uses the
        // request's invorg, which must then be present.
        Long org = matCostParam.getOrg();
        if (matCostParam.isMulFactory()) {
            org = Long.parseLong(param.get("invorg").toString());
        }
        // Returns null when setCostType found no cost type for the org; lookups built from that
        // value then find no rows.
        return matCostParam.getOrgCostMap().get(org);
    }

    // 获取物料价值清单数据，并将数据丢进集合中
    private void getMatCostInfo(MatCostParam matCostParam, List<Map<String, Object>> params) {
        // Loads audited ("C"), enabled cost info rows for all requested materials, cost types and
        // keycols in one query, then groups them by costtype@material@keycol.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("material", QCP.in, matCostParam.getQueryMatIds()));
        filters.add(new QFilter("costtype", QCP.in, matCostParam.getCostTypeIds()));
        filters.add(new QFilter("keycol", QCP.in, matCostParam.getKeyCols()));
        // 已审核且可用
        filters.add(new QFilter("status", QCP.equals, "C"));
        filters.add(new QFilter("enable", QCP.equals, Boolean.TRUE));
        // 根据params集合过滤时间范围
        if (params.size() == 1) {
            // A single request filters on its exact date; larger batches use the span from
            // addDateFilter, and getResultData later rechecks each date.
            Date date = (Date) params.get(0).get("date");
            filters.add(new QFilter("effectdate", QCP.less_equals, date));
            filters.add(new QFilter("expdate", QCP.large_than, date));
        } else {
            // One query covers every request date, so rows valid only for some dates are loaded
            // too and sorted out per request later.
            addDateFilter(filters, params);
        }
        logger.info("query getMatCostInfo param,costtype ==>{},material==>{},keycol==>{}", matCostParam.getCostTypeIds(), matCostParam.getQueryMatIds(), matCostParam.getKeyCols());

        String selectFields = "id,costtype,material,keycol,keycolid,effectdate,expdate"
                + ",entryentity.element.id element,entryentity.subelement.id subelement"
                + ",entryentity.standardcost standardcost"
                + ",entryentity.stepamt stepamt";
        // Flattened per entry row: a record with three elements gives three rows with the same id.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_matcostinfo", selectFields, filters.toArray(new QFilter[0]));
        // key costtype@material@keycol
        Map<String, List<Map<String, Object>>> resultMap = new HashMap<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id");
            String key = dynamicObject.getString("costtype") + "@" + dynamicObject.getString("material") + "@" + dynamicObject.getString("keycol");
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("matcostinfoid", id);
            dataMap.put("costtype", dynamicObject.getLong("costtype"));
            dataMap.put("keycol", dynamicObject.getString("keycol"));
            dataMap.put("keycolid", dynamicObject.getLong("keycolid"));
            dataMap.put("material", dynamicObject.getLong("material"));
            dataMap.put("effectdate", dynamicObject.getDate("effectdate"));
            dataMap.put("expdate", dynamicObject.getDate("expdate"));
            dataMap.put("element", dynamicObject.getLong("element"));
            dataMap.put("subelement", dynamicObject.getLong("subelement"));
            dataMap.put("standardcost", dynamicObject.getBigDecimal("standardcost"));
            dataMap.put("stepamt", dynamicObject.getBigDecimal("stepamt"));
            if (logger.isDebugEnabled()) {
                logger.debug("获取物料成本信息组装key为==>{}", key);
            }
            // Rows from different records can share a key when their windows differ; getResultData
            // picks by date.
            resultMap.computeIfAbsent(key, s -> new ArrayList<>()).add(dataMap);
        }
        // Replaces the shared result map that getStandPriceByParam reads for MAT_PRICE lookups.
        matCostParam.setResult(resultMap);
    }

    /**
     * 获取计划成本取价结果
     */
    private void getPlanCostInfo(PriorityParam priorityParam, List<Map<String, Object>> reList, MatCostParam matCostParam, Map<String, Object> param, String type) {
        // Only requests with a tracking keycol are priced from plan cost; for others this method
        // adds nothing.
        Object configTrackKeyCol = param.get("configTrackKeyCol");
        if (configTrackKeyCol != null) {
            // 获取按keyCol查询的工单数据
            Date date = (Date) param.get("date");
            // Plan cost results are matched on the request's own tracking keycol, cost type and
            // material, and must be valid on the request date.
            QFilter filter = new QFilter("material", "=", param.get("material"));
            filter.and("costtype", "=", getCostTypeByParam(param, matCostParam));
            filter.and("keycol", "=", configTrackKeyCol);
            filter.and("effectdate", "<=", date);
            filter.and("expdate", ">", date);
            // Only id and calcdate are fetched at first, since only the newest result is loaded in
            // full.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_plancostcalcresult", "id,calcdate", new QFilter[]{filter});
            if (dynamicObjects.isEmpty()) {
                logger.info("根据优先级获取工单计划成本为空，查询条件==>{}", filter);
                return;
            }
            // 取计算日期最大的工单
            long planCostId = 0L;
            Date effDate = null;
            // Keeps the latest calcdate; ties keep the first seen. For example calcdates on the
            // 3rd, 7th and 5th pick the 7th.
            for (DynamicObject dynamicObject : dynamicObjects) {
                long id = dynamicObject.getLong("id");
                Date effectDate = dynamicObject.getDate("calcdate");
                if (CadEmptyUtils.isEmpty(planCostId) && effDate == null) {
                    planCostId = id;
                    effDate = effectDate;
                    continue;
                }
                if (effectDate.after(effDate)) {
                    effDate = effectDate;
                    planCostId = id;
                }
            }
            String selectFields = "id,billno,orderentryid,org,costtype,material,planqty,outamount,configuredcode" +
                    ",tracknumber,keycol,keycolid,effectdate,expdate,entryentity.calcbasis,entryentity.caltype" +
                    ",entryentity.submaterial,entryentity.needqty,entryentity.resource,entryentity.needamount" +
                    ",entryentity.subelement";
            // The full record is loaded by id, with the entry fields that createEffInfoObj and
            // createMatCostInfoObj read.
            DynamicObject planDynamicObj = BusinessDataServiceHelper.load("sca_plancostcalcresult", selectFields, new QFilter[]{new QFilter("id", "=", planCostId)})[0];
            logger.info("根据优先级获取到工单计划成本,单据编号==>{},生效时间==>{}", planDynamicObj.getString("billno"), planDynamicObj.getDate("effectdate"));
            // 判断当前单据是否已复制
            List<Map<String, Object>> list = matCostParam.getPlanCostResult().get(planDynamicObj.getLong("id"));
            // Within one call, requests that resolve to the same plan result reuse its rows
            // instead of creating duplicate records.
            if (list != null) {
                reList.addAll(list);
                return;
            }
            // 生成生效事务单据
            DynamicObject effInfoObj = createEffInfoObj(planDynamicObj);
            // 如果生效事务数据为空，直接返回
            if (effInfoObj.getDynamicObjectCollection("entryentity").size() <= 1) {
                // createEffInfoObj always appends a total row, so one row or fewer means no plan
                // entry had a positive needamount, and nothing is created.
                return;
            }
            // 生成物料成本单据
            DynamicObject matCostInfoObj = createMatCostInfoObj(planDynamicObj, effInfoObj);
            // 返回结果数据
            if (MAT_PRICE.equals(type)) {
                // MAT_PRICE callers get one row per cost info entry, in the same shape
                // getMatCostInfo produces.
                DynamicObjectCollection matCostInfoEntity = matCostInfoObj.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : matCostInfoEntity) {
                    Map<String, Object> dataMap = new HashMap<>(16);
                    // The ids come from objects not yet saved; if the save below fails, these rows
                    // are discarded.
                    dataMap.put("matcostinfoid", matCostInfoObj.getLong("id"));
                    dataMap.put("costtype", matCostInfoObj.getLong("costtype"));
                    dataMap.put("keycol", matCostInfoObj.getString("keycol"));
                    dataMap.put("keycolid", matCostInfoObj.getLong("keycolid"));
                    dataMap.put("material", matCostInfoObj.getLong("material"));
                    dataMap.put("effectdate", matCostInfoObj.getDate("effectdate"));
                    dataMap.put("expdate", matCostInfoObj.getDate("expdate"));
                    dataMap.put("element", dynamicObject.getLong("element"));
                    dataMap.put("subelement", dynamicObject.getLong("subelement"));
                    dataMap.put("standardcost", dynamicObject.getBigDecimal("standardcost"));
                    dataMap.put("stepamt", dynamicObject.getBigDecimal("stepamt"));
                    reList.add(dataMap);
                }
            } else {
                // Other callers get one row per effective-result entry, including the total row,
                // in the shape getStructureData produces.
                DynamicObjectCollection effInfoEntity = effInfoObj.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : effInfoEntity) {
                    Map<String, Object> dataMap = new HashMap<>(2);
                    dataMap.put("id", effInfoObj.getLong("id"));
                    dataMap.put("matcostinfoid", effInfoObj.getLong("matcostid"));
                    dataMap.put("costtype", effInfoObj.getLong("costtype"));
                    dataMap.put("keycol", effInfoObj.getString("keycol"));
                    dataMap.put("keycolid", effInfoObj.getLong("keycolid"));
                    dataMap.put("material", effInfoObj.getLong("material"));
                    dataMap.put("effectdate", effInfoObj.getDate("effectdate"));
                    dataMap.put("expdate", effInfoObj.getDate("expdate"));
                    dataMap.put("resource", dynamicObject.getLong("resource"));
                    dataMap.put("element", dynamicObject.getLong("element"));
                    dataMap.put("subelement", dynamicObject.getLong("subelement"));
                    dataMap.put("qty", dynamicObject.getBigDecimal("qty"));
                    dataMap.put("price", dynamicObject.getBigDecimal("price"));
                    dataMap.put("stdprice", dynamicObject.getBigDecimal("stdprice"));
                    dataMap.put("submaterial", dynamicObject.getLong("submaterial"));
                    dataMap.put("submatvers", dynamicObject.getLong("submatvers"));
                    dataMap.put("subauxproperty", dynamicObject.getLong("subauxproperty"));
                    dataMap.put("activity", dynamicObject.getLong("activity"));
                    dataMap.put("datatype", dynamicObject.getString("datatype"));
                    dataMap.put("calcbasis", dynamicObject.getString("calcbasis"));
                    reList.add(dataMap);
                }
            }
            // 放入params中
            matCostParam.getPlanCostResult().put(planDynamicObj.getLong("id"), reList);
            // 生成生效事务单据和物料成本单据
            try (TXHandle handle = TX.required()) {
                // required joins any active transaction. The cost info is saved before the
                // effective result that points to it.
                try {
                    SaveServiceHelper.save(new DynamicObject[]{matCostInfoObj});
                    SaveServiceHelper.save(new DynamicObject[]{effInfoObj});
                } catch (Exception e) {
                    // On failure the cache entry is dropped and the shared reList cleared, so the
                    // request returns empty instead of rows for records that were never saved.
                    handle.markRollback();
                    logger.info("计划成本优先级取价复制异常==>{}", e);
                    matCostParam.getPlanCostResult().remove(planDynamicObj.getLong("id"));
                    reList.clear();
                    return;
                }
            }
            // Reached only after a successful save, so attach copies are built from records that
            // exist.
            logger.info("计划成本优先级取价完成，开始进行附加成本类型复制");
            // 处理复制到附加定标组织
            priorityParam.setType("3");
            // The param now points at the newly built records, so generateAttachData copies them,
            // with the priority "3" remark.
            priorityParam.setMatId(matCostInfoObj.getLong("id"));
            priorityParam.setEffectId(effInfoObj.getLong("id"));
            priorityParam.setPriority("3");
            // Wrapping the one param in a list lets generateAttachDataCheck reuse the same group
            // and org resolution as the other priority paths.
            List<PriorityParam> priorityParams = new ArrayList<>(3);
            priorityParams.add(priorityParam);
            // 处理复制到定标组织逻辑
            generateAttachDataCheck(priorityParams, matCostParam.getOrg(), matCostParam.getCostAccount());
        }
    }

    /**
     * 初始化 核算组织下的卷算维度信息
     */
    private void getMatDimension(MatCostParam matCostParam) {
        // With no sim cost types no dimension map is stored, and getKeyCol builds every keycol
        // from material alone.
        if (!CadEmptyUtils.isEmpty(matCostParam.getSimCostTypes())) {
            for (Long simCostType : matCostParam.getSimCostTypes()) {
                // One helper call per sim cost type, each covering all requested materials.
                Map<Long, DynamicObject> map = MatDimensionHelper.getDimensionByMatIds(simCostType, matCostParam.getMaterIds());
                matCostParam.getMatDimensionIdMap().put(simCostType, map);
            }
        }
    }

    // 设置成本类型
    private void setCostType(MatCostParam matCostParam) {
        // Cost type mappings are checked against the current time, not against request dates.
        Date date = TimeServiceHelper.now();
        QFilter filter = new QFilter("costaccount", QCP.equals, matCostParam.getCostAccount());
        filter.and("bizstatus", QCP.equals, "1");
        filter.and("effectdate", QCP.less_equals, date);
        filter.and("invaliddate", QCP.large_than, date);
        // Only cost types whose type is "0" are selected.
        filter.and("costtype.type", QCP.equals, "0");
        StringJoiner selectField = new StringJoiner(",");
        selectField.add("costtype,costtype.name as name");
        // Multi-factory selects mappings for every inventory org in the batch; otherwise only the
        // calling org's mapping is used.
        if (matCostParam.isMulFactory()) {
            // 取存货组织设置成本类型
            selectField.add("storageorgunit as org");
            filter.and("storageorgunit", QCP.in, matCostParam.getInvOrg());
        } else {
            // 取核算组织设置成本类型
            filter.and("calorg", QCP.equals, matCostParam.getOrg());
            selectField.add("calorg as org");
        }
        DynamicObjectCollection costTypes = QueryServiceHelper.query("cal_bd_costtypeorg", selectField.toString(), new QFilter[]{filter});
        Set<Long> costTypeIds = new HashSet<>(16);
        Map<Long, Long> orgCostMap = new HashMap<>(16);
        // Each org keeps the last cost type returned, while every cost type found is still added
        // to the query set.
        for (DynamicObject costType : costTypes) {
            costTypeIds.add(costType.getLong("costtype"));
            orgCostMap.put(costType.getLong("org"), costType.getLong("costtype"));
            logger.info("取价接口查询对应的核算成本类型为==>{}", costType.getString("name"));
        }
        matCostParam.setCostTypeIds(costTypeIds);
        matCostParam.setOrgCostMap(orgCostMap);
        // 获取成本类型对应的模拟成本类型
        if (!costTypeIds.isEmpty()) {
            Set<Long> simCostTypes = new HashSet<>(16);
            Map<Long, Long> costMap = new HashMap<>();
            // Loads the cost types to read their entries, which name the related cost type used
            // for dimension settings.
            DynamicObject[] load = BusinessDataServiceHelper.load(costTypeIds.toArray(), EntityMetadataCache.getDataEntityType("cad_costtype"));
            for (DynamicObject dynamicObject : load) {
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("costtypeentry");
                for (DynamicObject obj : entry) {
                    // Only the first entry with attribute "1" counts; a cost type without one has
                    // no costMap entry, and its requests use material-only keycols.
                    if ("1".equals(obj.getString("costtypeattr"))) {
                        simCostTypes.add(obj.getLong("costtype.id"));
                        costMap.put(dynamicObject.getLong("id"), obj.getLong("costtype.id"));
                        break;
                    }
                }
            }
            matCostParam.setSimCostTypes(simCostTypes);
            matCostParam.setCostMap(costMap);
        }
    }

    // 参数校验
    private boolean checkParams(MatCostParam matCostParam, List<Map<String, Object>> params, Long org
            , Long costAccount, String datatype, String appid) {
        // Org, datatype and appId are required. A missing cost account is looked up from the org
        // instead.
        if (CadEmptyUtils.isEmpty(org) || CadEmptyUtils.isEmpty(datatype) || CadEmptyUtils.isEmpty(appid)) {
            logger.info("核算组织==>{}, 取价类别==>{},应用==>{},不能为空", org, datatype, appid);
            return false;
        }
        // The fallback prefers the org's main enabled cost account; with no enabled account the
        // batch is rejected.
        if (CadEmptyUtils.isEmpty(costAccount)) {
            Long costAccountByCalOrg = getCostAccountByCalOrg(org);
            if (costAccountByCalOrg == null) {
                logger.info("未根据核算组织获取对应的成本账薄");
                return false;
            } else {
                // Only the local variable changes here; it is stored in matCostParam a few lines
                // below.
                costAccount = costAccountByCalOrg;
            }
        }
        // The multi-factory flag decides both how setCostType queries and whether
        // getCostTypeByParam reads invorg.
        matCostParam.setMulFactory(OrgHelper.isOrgEnableMultiFactory(org));
        matCostParam.setDatatype(datatype);
        matCostParam.setOrg(org);
        matCostParam.setCostAccount(costAccount);
        Set<Long> invOrgSet = new HashSet<>(16);
        for (Map<String, Object> param : params) {
            Object material = param.get("material");
            // Requests without a material add nothing here; a non-numeric value throws
            // NumberFormatException, which escapes getMatCost because checkParams runs outside its
            // try.
            if (material != null) {
                matCostParam.getMaterIds().add(Long.parseLong(material.toString()));
                matCostParam.getQueryMatIds().add(Long.parseLong(material.toString()));

            }
            Object invOrg = param.get("invorg");
            if (invOrg != null) {
                invOrgSet.add(Long.parseLong(invOrg.toString()));
            }
        }
        // At least one material and one invorg are required even when the org is not multi-factory
        // and invorg is otherwise unused.
        if (matCostParam.getMaterIds().isEmpty() || invOrgSet.isEmpty()) {
            logger.info("MatCostInfoPriceService.checkParams not pass,materIds or invOrgSet is null");
            return false;
        }
        matCostParam.setInvOrg(invOrgSet);
        // A batch is rejected when no cost type applies; without one, every lookup key would begin
        // with null.
        setCostType(matCostParam);
        if (CadEmptyUtils.isEmpty(matCostParam.getCostTypeIds())) {
            logger.info("MatCostInfoPriceServiceImpl checkParams not pass, costType not find");
            return false;
        }
        // 封装子要素
        setSubElement(org, params, matCostParam);
        // 封装优先级
        setPriority(matCostParam, params, appid);
        return true;
    }

    /**
     * 封装优先级取价配置
     */
    private void setPriority(MatCostParam matCostParam, List<Map<String, Object>> params, String appId) {
        // 仅处理存货核算调用，若priority传了0，则不处理
        if (!"cal".equals(appId)) {
            // Only the "cal" app gets priority pricing; any other appId leaves the flag off.
            return;
        }
        // Only the first request's "priority" is read, and a value of "0" turns priority off for
        // the whole batch.
        if (params.get(0).get("priority") != null && "0".equals(params.get(0).get("priority").toString())) {
            logger.info("存货核算调用，不按优先级取价");
            return;
        }
        QFilter filter = new QFilter("org", "=", matCostParam.getOrg());
        filter.and("enable", "=", true);
        // queryOne reads one enabled setting for the org, even when several exist.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_tracknumber_setting", "istrack,trackpriority", new QFilter[]{filter});
        // Priority turns on only when the setting exists and istrack is true; trackpriority alone
        // is not enough.
        if (dynamicObject != null && dynamicObject.getBoolean("istrack")) {
            matCostParam.setPriority(true);
            String trackPriority = dynamicObject.getString("trackpriority");
            if (!CadEmptyUtils.isEmpty(trackPriority)) {
                // Drops the first and last characters before splitting. Example: ",A,B,D," becomes
                // "A,B,D", and after skipping A the list is [B, D].
                trackPriority = trackPriority.substring(1, trackPriority.length() - 1);
                String[] split = trackPriority.split(",");
                // 跳过优先级A
                for (String s : split) {
                    // "A" is skipped because the exact tracking keycol has already been tried
                    // before the priority loop starts.
                    if ("A".equals(s)) {
                        continue;
                    }
                    matCostParam.getPriorityList().add(s);
                }
                logger.info("根据当前组织获取到优先级取价配置为==>{}", matCostParam.getPriorityList());
            }
        }
    }

    // 封装子要素参数
    private void setSubElement(Long org, List<Map<String, Object>> params, MatCostParam matCostParam) {
        // Materials of SE001 requests are collected so that one helper call loads their default
        // subelements.
        Set<Long> ids = new HashSet<>(10);
        for (Map<String, Object> param : params) {
            Object subElementType = param.get("subelementtype");
            if (subElementType != null && !CadEmptyUtils.isEmpty(subElementType.toString())) {
                String type = subElementType.toString();
                // 物料
                if ("SE001".equals(type)) {
                    // SE001 needs a material-specific subelement, resolved later in
                    // filterSubElement from matSubElementMap.
                    ids.add(Long.parseLong(param.get("material").toString()));
                }
                // SE002 to SE005 map to fixed subelement ids that overwrite any "subelement" the
                // caller passed.
                if ("SE002".equals(type)) {
                    param.put("subelement", 773175492709890048L);
                }
                if ("SE003".equals(type)) {
                    param.put("subelement", 773177997665679360L);
                }
                if ("SE004".equals(type)) {
                    param.put("subelement", 773176352911296512L);
                }
                if ("SE005".equals(type)) {
                    param.put("subelement", 773176488857077760L);
                }
            }
        }
        // 物料，获取默认子要素
        if (!ids.isEmpty()) {
            // Each material maps to an array, and filterSubElement reads index 1 from it.
            Map<Long, Long[]> matEleMap = ElementHelper.getDefSubEles(org, ids, false);
            matCostParam.getMatSubElementMap().putAll(matEleMap);
        }
    }

    /**
     * 查询结构信息，封装key为material+assist
     */
    @Override
    public Map<Long, String> getMaterialDimension(Long costType, List<Long> materialIds) {
        // Returns null when the cost type has no entry with attribute "1". Otherwise each
        // requested material maps to its dimension string with the first character dropped and
        // "material" appended, or just "material" when it has no dimension record.
        Set<Long> matIds = new HashSet<>(materialIds);
        // 先根据当前成本类型获取到对应的模拟成本类型
        QFilter filter = new QFilter("id", "=", costType);
        // Requires an entry with attribute "1"; the dimension settings are read for the cost type
        // that entry names.
        filter.and("costtypeentry.costtypeattr", "=", "1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costtype", "costtypeentry.costtype as costtype", new QFilter[]{filter});
        if (dynamicObject == null) {
            return null;
        }
        Map<Long, String> result = new HashMap<>(16);
        Map<Long, DynamicObject> costtype = MatDimensionHelper.getDimensionByMatIds(dynamicObject.getLong("costtype"), matIds);
        for (Long materialId : materialIds) {
            DynamicObject object = costtype.get(materialId);
            // Materials with no dimension record fall back to material alone, matching getKeyCol's
            // material-only keycol.
            if (object == null) {
                result.put(materialId, "material");
                continue;
            }
            String dimension = object.getString("dimension");
            // Example: ",assist," becomes "assist,material". A duplicate material in the input
            // list simply writes the same key again.
            result.put(materialId, dimension.substring(1) + "material");
        }
        return result;
    }

    /**
     * Parses a dimension string by stripping its first and last characters and splitting on
     * commas. An empty string gives an empty set, and ",assist,tracknumber," gives {assist,
     * tracknumber}.
     */
    private Set<String> getDimensions(String dimension) {
        Set<String> set = new HashSet<>(16);
        if (dimension.length() == 0) {
            return set;
        }
        // 去除首尾符号
        dimension = dimension.substring(1, dimension.length() - 1);
        String[] split = dimension.split(",");
        for (String item : split) {
            set.add(item);
        }
        return set;
    }

    /**
     * Returns the id of the org's enabled cost account, preferring one marked as main and
     * otherwise taking the first returned; returns null when the org has no enabled account.
     */
    public Long getCostAccountByCalOrg(Long org) {
        QFilter q = new QFilter("calorg", QCP.equals, org).and("enable", QCP.equals, true);
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,ismainaccount", q.toArray());
        DynamicObject mainCostAccount = null;
        // A null or empty result means no enabled account, and callers such as checkParams treat
        // that as a failed validation.
        if (costAccounts != null && !costAccounts.isEmpty()) {
            mainCostAccount = costAccounts.get(0);
            for (DynamicObject costAccount : costAccounts) {
                // The first main account wins; without one, the first row from the query is kept.
                if (costAccount.getBoolean("ismainaccount")) {
                    mainCostAccount = costAccount;
                    break;
                }
            }
            return mainCostAccount.getLong("id");
        } else {
            return null;
        }
    }

    // 创建物料成本信息物料对象
    private DynamicObject createMatCostInfoObj(DynamicObject planDynamicObj, DynamicObject effInfoObj) {
        Date now = new Date();
        // Builds an unsaved cost info record from a plan cost result and the effective result just
        // built from it, and gives it a new id so getPlanCostInfo can return and later save it.
        DynamicObject matCostInfoOb = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
        matCostInfoOb.set("id", ID.genLongId());
        matCostInfoOb.set("costtype", planDynamicObj.getLong("costtype.id"));
        matCostInfoOb.set("currency", planDynamicObj.getLong("costtype.currency.id"));
        matCostInfoOb.set("material", planDynamicObj.getLong("material.id"));
        matCostInfoOb.set("configuredcode", planDynamicObj.getLong("configuredcode.id"));
        matCostInfoOb.set("tracknumber", planDynamicObj.getLong("tracknumber.id"));
        matCostInfoOb.set("remark", ResManager.loadKDString("当前单据按优先级取价复制生成，取价优先级为工单计划成本。", "MatCostInfoPriceServiceImpl_6", "macc-cad-mservice", new Object[]{}));
        matCostInfoOb.set("datasource", "syscopy");
        matCostInfoOb.set("effectdate", DateUtils.getDefaultEffectDate());
        matCostInfoOb.set("expdate", DateUtils.getDeFaultExpDate());
        // Enabled with status "C" so the record passes getMatCostInfo's filters on later lookups.
        matCostInfoOb.set("enable", "1");
        matCostInfoOb.set("status", "C");
        matCostInfoOb.set("keycol", planDynamicObj.getString("keycol"));
        matCostInfoOb.set("keycolid", planDynamicObj.getLong("keycolid.id"));
        matCostInfoOb.set("keycolid_id", planDynamicObj.getLong("keycolid.id"));
        matCostInfoOb.set("creator", 1L);
        matCostInfoOb.set("createtime", now);
        matCostInfoOb.set("modifier", 1L);
        matCostInfoOb.set("modifytime", now);
        matCostInfoOb.set("auditor", 1L);
        matCostInfoOb.set("audittime", now);
        // 获取要素
        DynamicObjectCollection planEntryEntity = planDynamicObj.getDynamicObjectCollection("entryentity");
        // Collects each plan entry's subelement so one query can resolve their parent elements.
        Set<Long> subElements = planEntryEntity.stream().map(r -> r.getLong("subelement.id")).collect(Collectors.toSet());
        // k:子要素，v:要素
        Map<Long, Long> subElementMap = new HashMap<>(subElements.size());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_elementdetail", "subelement,element", new QFilter[]{new QFilter("subelement", "in", subElements)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            subElementMap.put(dynamicObject.getLong("subelement"), dynamicObject.getLong("element"));
        }
        // 获取生效事务单按要素进行汇总金额和标准单价的累计
        Map<Long, BigDecimal> subElementCostMap = new HashMap<>(20);
        // key=子要素, v=stdprice列的值相加
        Map<Long, BigDecimal> subStepAmtMap = new HashMap<>(20);
        // Sums stdprice per subelement: datatype "2" and "3" rows into standardcost, and "2" and
        // "4" rows into stepamt. Example: resource stdprice 5 plus a sub-material pair at 3 gives
        // standardcost 8 and stepamt 8.
        DynamicObjectCollection effInfoObjects = effInfoObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject effInfoObject : effInfoObjects) {
            // key=子要素, v=stdprice列的值相加
            String datatype = effInfoObject.getString("datatype");
            // The total row has datatype "1", so it never enters these sums.
            if ("2".equals(datatype) || "3".equals(datatype)) {
                long subElement = effInfoObject.getLong("subelement");
                if (subElementCostMap.get(subElement) == null) {
                    subElementCostMap.put(subElement, effInfoObject.getBigDecimal("stdprice"));
                } else {
                    subElementCostMap.put(subElement, subElementCostMap.get(subElement).add(effInfoObject.getBigDecimal("stdprice")));
                }
            }

            // Each "3" row from createEffInfoObj has a matching "4" row, so both maps end up with
            // the same subelement keys.
            if ("2".equals(datatype) || "4".equals(datatype)) {
                long subElement = effInfoObject.getLong("subelement");
                if (subStepAmtMap.get(subElement) == null) {
                    subStepAmtMap.put(subElement, effInfoObject.getBigDecimal("stdprice"));
                } else {
                    subStepAmtMap.put(subElement, subStepAmtMap.get(subElement).add(effInfoObject.getBigDecimal("stdprice")));
                }
            }
        }
        // 物料成本信息对象赋值
        int i = 0;
        DynamicObjectCollection matCostInfoObEntry = matCostInfoOb.getDynamicObjectCollection("entryentity");
        // One entry per subelement with a standardcost. A subelement with no element mapping gets
        // no element value.
        for (Map.Entry<Long, BigDecimal> entry : subElementCostMap.entrySet()) {
            DynamicObject dynamicObject = matCostInfoObEntry.addNew();
            // seq starts at 0 and follows the map's iteration order, which is not sorted.
            dynamicObject.set("seq", i++);
            if (subElementMap.get(entry.getKey()) != null) {
                dynamicObject.set("element", subElementMap.get(entry.getKey()));
            }
            dynamicObject.set("subelement", entry.getKey());
            dynamicObject.set("standardcost", entry.getValue());
            if (subStepAmtMap.get(entry.getKey()) != null) {
                dynamicObject.set("stepamt", subStepAmtMap.get(entry.getKey()));
            }
        }
        // 放入生效事务中
        effInfoObj.set("matcostid", matCostInfoOb.getLong("id"));
        // createEffInfoObj must run first, since this method sets effInfoObj's matcostid to the
        // new id before returning.
        return matCostInfoOb;
    }

    // 创建生效事务单据对象
    private DynamicObject createEffInfoObj(DynamicObject planDynamicObj) {
        // Builds an unsaved effective result from a plan cost result. Entries with positive
        // needamount become resource rows or sub-material pairs, and a total row is added last.
        DynamicObject effInfoObj = BusinessDataServiceHelper.newDynamicObject("cad_calceffectiveresult");
        effInfoObj.set("effectdate", DateUtils.getDefaultEffectDate());
        effInfoObj.set("expdate", DateUtils.getDeFaultExpDate());
        effInfoObj.set("costtype", planDynamicObj.getLong("costtype.id"));
        effInfoObj.set("material", planDynamicObj.getLong("material.id"));
        effInfoObj.set("configuredcode", planDynamicObj.getLong("configuredcode.id"));
        effInfoObj.set("tracknumber", planDynamicObj.getLong("tracknumber.id"));
        // rootnode stores the plan cost result id as a string.
        effInfoObj.set("rootnode", planDynamicObj.getString("id"));
        effInfoObj.set("keycol", planDynamicObj.getString("keycol"));
        effInfoObj.set("keycolid", planDynamicObj.getLong("keycolid.id"));
        effInfoObj.set("keycolid_id", planDynamicObj.getLong("keycolid.id"));
        // Same flags as the copies made in copyMatAndEffectResult.
        effInfoObj.set("ismaindata", 1);
        effInfoObj.set("isleaf", "0");
        DynamicObjectCollection effInfoObEntry = effInfoObj.getDynamicObjectCollection("entryentity");
        // 根据工单计划成本单据信息，获取子要素对应的基本要素
        DynamicObjectCollection planEntryEntity = planDynamicObj.getDynamicObjectCollection("entryentity");
        Set<Long> subElements = planEntryEntity.stream().map(r -> r.getLong("subelement.id")).collect(Collectors.toSet());
        // k:子要素，v:要素
        Map<Long, Long> subElementMap = new HashMap<>(subElements.size());
        // Maps each subelement to its element; a subelement with no element detail gives rows with
        // a null element.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_elementdetail", "subelement,element", new QFilter[]{new QFilter("subelement", "in", subElements)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            subElementMap.put(dynamicObject.getLong("subelement"), dynamicObject.getLong("element"));
        }
        // 需要计算合计数据
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal totalStandPrice = BigDecimal.ZERO;
        BigDecimal totalPrice = BigDecimal.ZERO;
        // 生效事务数据信息赋值操作
        for (DynamicObject planObj : planEntryEntity) {
            // Values are per unit of the plan's planqty and are reset for each plan entry.
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal stdPrice = BigDecimal.ZERO;
            BigDecimal price = BigDecimal.ZERO;
            String calcBasis = planObj.getString("calcbasis");
            // 获取计划成本计算单据header-计划数量
            BigDecimal planQty = planDynamicObj.getBigDecimal("planqty");
            // 当前行数据合计金额不能为空&&必须大于0
            BigDecimal needAmount = planObj.getBigDecimal("needamount");
            // Entries with a null, zero or negative needamount produce no row and do not add to
            // the totals.
            if (needAmount == null || needAmount.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // Example: planqty 10, needqty 20, needamount 50 gives qty 2, stdprice 5 and price
            // 2.5, each kept to 10 places with half-up rounding. A zero planqty or needqty makes
            // divide throw ArithmeticException.
            qty = planObj.getBigDecimal("needqty").divide(planQty, 10, BigDecimal.ROUND_HALF_UP);
            stdPrice = needAmount.divide(planQty, 10, BigDecimal.ROUND_HALF_UP);
            price = stdPrice.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
            // The row is added before the branch, so each included entry yields one row, or two in
            // the else branch.
            DynamicObject dynamicObject = effInfoObEntry.addNew();
            // 计算依据为0时按资源生成明细
            if ("0".equals(calcBasis)) {
                // Calc basis "0" becomes a resource row (datatype "2"), whose calcbasis is copied
                // from the plan's caltype.
                dynamicObject.set("resource", planObj.getLong("resource.id"));
                dynamicObject.set("element", subElementMap.get(planObj.getLong("subelement.id")));
                dynamicObject.set("subelement", planObj.getLong("subelement.id"));
                dynamicObject.set("datatype", "2");
                dynamicObject.set("calcbasis", planObj.getString("caltype"));
                dynamicObject.set("qty", qty);
                dynamicObject.set("price", price);
                dynamicObject.set("stdprice", stdPrice);
            } else {
                // 其他计算依据按子物料生成明细行和汇总行
                dynamicObject.set("element", subElementMap.get(planObj.getLong("subelement.id")));
                // Other bases become a sub-material detail row ("3") and a summary row ("4") with
                // the same values, which getStructureData selects by mode.
                dynamicObject.set("subelement", planObj.getLong("subelement.id"));
                dynamicObject.set("qty", qty);
                dynamicObject.set("price", price);
                dynamicObject.set("stdprice", stdPrice);
                dynamicObject.set("submaterial", planObj.getLong("submaterial.id"));
                dynamicObject.set("datatype", "3");
                // The summary row repeats the detail row's values.
                DynamicObject sumDynamicObj = effInfoObEntry.addNew();
                sumDynamicObj.set("element", subElementMap.get(planObj.getLong("subelement.id")));
                sumDynamicObj.set("subelement", planObj.getLong("subelement.id"));
                sumDynamicObj.set("qty", qty);
                sumDynamicObj.set("price", price);
                sumDynamicObj.set("stdprice", stdPrice);
                sumDynamicObj.set("submaterial", planObj.getLong("submaterial.id"));
                sumDynamicObj.set("datatype", "4");
            }
            // Totals count each included entry once, although non-"0" entries add two rows.
            totalQty = totalQty.add(qty);
            totalStandPrice = totalStandPrice.add(stdPrice);
            totalPrice = totalPrice.add(price);
        }
        // 生成合计数据
        DynamicObject totalDynamicObject = effInfoObEntry.addNew();
        // The total row always exists, even when no entry was included, which is why
        // getPlanCostInfo checks for more than one row.
        totalDynamicObject.set("element", ElementConstant.MATERIAL_ID);
        totalDynamicObject.set("subelement", 773175233367685120L);
        totalDynamicObject.set("qty", totalQty);
        totalDynamicObject.set("price", totalPrice);
        totalDynamicObject.set("stdprice", totalStandPrice);
        totalDynamicObject.set("datatype", "1");
        return effInfoObj;
    }

    /**
     * notic:复制动作起始时间无法确定，因此时间范围从最小值到最大值，筛选出表头的所有数据，在筛选出在有效期的
     * 避免出现多次sql，影响数据库性能
     */
    private void addDateFilter(List<QFilter> filters, List<Map<String, Object>> params) {
        // 存放最小日期
        Date effectDate = null;
        // 存放最大日期
        Date expDate = null;
        for (Map<String, Object> param : params) {
            Date date = (Date) param.get("date");
            // The first request's date seeds both bounds; every request must carry a date.
            if (effectDate == null) {
                effectDate = date;
                expDate = date;
                continue;
            }
            // The query spans from the earliest param date to the latest.
            if (date.before(effectDate)) {
                effectDate = date;
            }
            if (date.after(expDate)) {
                expDate = date;
            }
        }
        // A row valid on any day of the span is loaded. e.g. for dates 1 and 20 of a month, a row
        // valid only from 1 to 10 is loaded; getResultData then keeps it for date 1 only.
        filters.add(new QFilter("effectdate", "<=", expDate));
        // Together with the filter above this loads any row whose window overlaps the span from
        // the earliest to the latest request date.
        filters.add(new QFilter("expdate", ">", effectDate));
    }

    /**
     * 查询前先确认当前是否存在相同keyCol的单据
     */
    private List<Map<String, Object>> confirmQueryByKeyCol(String type,Map<String, Object> param, MatCostParam matCostParam){
        // Reads storage directly instead of the in-memory maps, so it sees records created by
        // other callers before the lock was taken.
        List<Map<String, Object>> list = new ArrayList<>(16);
        // Filters on tracking keycol, cost type and date validity only, without the material,
        // status or enable filters used in getMatCostInfo.
        QFilter filter = new QFilter("keycol", "=", param.get("configTrackKeyCol").toString());
        filter.and("costtype", "=", getCostTypeByParam(param, matCostParam));
        filter.and("effectdate", "<=", (Date) param.get("date"));
        filter.and("expdate", ">", (Date) param.get("date"));
        // The row shape matches what getMatCostInfo or getStructureData produce, so callers can
        // use either source the same way.
        if (MAT_PRICE.equals(type)) {
            String selectFields = "id,costtype,material,keycol,keycolid,effectdate,expdate"
                    + ",entryentity.element.id element,entryentity.subelement.id subelement"
                    + ",entryentity.standardcost standardcost"
                    + ",entryentity.stepamt stepamt";
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_matcostinfo", selectFields, new QFilter[]{filter});
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long id = dynamicObject.getLong("id");
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("matcostinfoid", id);
                dataMap.put("costtype", dynamicObject.getLong("costtype"));
                dataMap.put("keycol", dynamicObject.getString("keycol"));
                dataMap.put("keycolid", dynamicObject.getLong("keycolid"));
                dataMap.put("material", dynamicObject.getLong("material"));
                dataMap.put("effectdate", dynamicObject.getDate("effectdate"));
                dataMap.put("expdate", dynamicObject.getDate("expdate"));
                dataMap.put("element", dynamicObject.getLong("element"));
                dataMap.put("subelement", dynamicObject.getLong("subelement"));
                dataMap.put("standardcost", dynamicObject.getBigDecimal("standardcost"));
                dataMap.put("stepamt", dynamicObject.getBigDecimal("stepamt"));
                list.add(dataMap);
            }
        } else {
            String selectFields = "id,costtype,matcostid,material,keycol,keycolid,effectdate,expdate" +
                    ",entryentity.resource resource,entryentity.element element,entryentity.subelement subelement," +
                    "entryentity.qty qty,entryentity.price price,entryentity.stdprice stdprice," +
                    "entryentity.submaterial submaterial,entryentity.submatvers submatvers,entryentity.subauxproperty subauxproperty," +
                    "entryentity.activity activity,entryentity.datatype datatype,entryentity.calcbasis calcbasis" +
                    ",entryentity.subkeycol subkeycol,entryentity.subkeycolid subkeycolid";
            // Applies the same datatype restriction as getStructureData, so rechecked rows match
            // the rows the second pass expects.
            if (subMatItem.equals(matCostParam.getDatatype())) {
                filter.and("entryentity.datatype", QCP.in, Sets.newHashSet("2", "3"));
            }
            if (subMatComItem.equals(matCostParam.getDatatype())) {
                filter.and("entryentity.datatype", QCP.in, Sets.newHashSet("2", "4"));
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_calceffectiveresult", selectFields, new QFilter[]{filter});
            for (DynamicObject dynamicObject : dynamicObjects) {
                Map<String, Object> dataMap = new HashMap<>(2);
                dataMap.put("id", dynamicObject.getLong("id"));
                dataMap.put("matcostinfoid", dynamicObject.getLong("matcostid"));
                dataMap.put("costtype", dynamicObject.getLong("costtype"));
                dataMap.put("keycol", dynamicObject.getString("keycol"));
                dataMap.put("keycolid", dynamicObject.getLong("keycolid"));
                dataMap.put("material", dynamicObject.getLong("material"));
                dataMap.put("effectdate", dynamicObject.getDate("effectdate"));
                dataMap.put("expdate", dynamicObject.getDate("expdate"));
                dataMap.put("subkeycol", dynamicObject.getString("subkeycol"));
                dataMap.put("subkeycolid", dynamicObject.getLong("subkeycolid"));
                dataMap.put("resource", dynamicObject.getLong("resource"));
                dataMap.put("element", dynamicObject.getLong("element"));
                dataMap.put("subelement", dynamicObject.getLong("subelement"));
                dataMap.put("qty", dynamicObject.getBigDecimal("qty"));
                dataMap.put("price", dynamicObject.getBigDecimal("price"));
                dataMap.put("stdprice", dynamicObject.getBigDecimal("stdprice"));
                dataMap.put("submaterial", dynamicObject.getLong("submaterial"));
                dataMap.put("submatvers", dynamicObject.getLong("submatvers"));
                dataMap.put("subauxproperty", dynamicObject.getLong("subauxproperty"));
                dataMap.put("activity", dynamicObject.getLong("activity"));
                dataMap.put("datatype", dynamicObject.getString("datatype"));
                dataMap.put("calcbasis", dynamicObject.getString("calcbasis"));
                list.add(dataMap);
            }
        }
        if (!list.isEmpty()){
            logger.info("优先级取价确认查询数据成功，参数==>{},返回数据==>{}",param,list);
        }
        // A non-empty list means the keycol already exists, and getStandPriceByParam returns it
        // without copying anything.
        return list;
    }
}
