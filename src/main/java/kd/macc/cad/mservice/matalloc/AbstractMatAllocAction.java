/*
 * Runs one step of material cost collection and gives each step shared helpers. `execute` calls
 * the subclass's `doExecute` only while the shared `MatAllocContext` says to continue, so
 * `setContext` must come before `execute`. Subclasses use the protected helpers to update the
 * progress record named by the context's progress id, to match source-bill entries to cost objects
 * and to read source-bill or cost-record rows keyed by entry id. Further helpers find stored rows
 * whose collection date changed and build lookup keys. Most helpers query through
 * `QueryServiceHelper`, and several return an empty map at once when their input map is empty.
 */
package kd.macc.cad.mservice.matalloc;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class AbstractMatAllocAction implements IMatAllocAction {

    protected Integer totalNum = 8;

    /**
     * Shared state for the whole chain of actions; `execute` dereferences it, so calling `execute`
     * before `setContext` throws a `NullPointerException`.
     */
    private MatAllocContext matAllocContext;

    protected abstract void doExecute();

    public void execute() {
        // When an earlier step has turned the continue flag off, this step is skipped silently
        // rather than failing.
        if (matAllocContext.isContinueExecute()) {
            doExecute();
        }
    }

    public void setContext(MatAllocContext matAllocContext) {
        this.matAllocContext = matAllocContext;
    }

    public MatAllocContext getMatAllocContext() {
        return matAllocContext;
    }

    /**
     * 刷新进度
     * @param opContent 操作内容
     * @param nowComplete 当前完成数
     * @param total 总量
     * @param isAddNum 是否累加当前完成数
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        // Works on the stored progress DTO: reads it by id, edits it and writes it back at the
        // end, so nothing is visible to other readers until the final `setProgressParam` call.
        MatAllocContext matAllocContext = getMatAllocContext();
        String progressId = matAllocContext.getMatAllocArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            // No progress record under this id means no progress bar to update, so the call is a
            // no-op.
            return;
        }
        paramDto.setOpContent(opContent);
        // `isAddNum` is a `Boolean`, so a null value throws on unboxing. When it is true the step
        // count accumulates, e.g. a stored complete of 3 plus `nowComplete` 2 gives 5. When it is
        // false the value is overwritten.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete+nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // The total is replaced only when `CadEmptyUtils` does not treat it as empty; otherwise
        // the previously stored total is kept.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractMatAllocAction_0", "macc-cad-mservice"));
        paramDto.setDurationTimes(0);
        // 如果传进来的当前完成数是-1,说明最后一步了，直接设置完成数量等于总量
        if (nowComplete == -1) {
            // This runs after the total is set, so passing -1 together with a new total marks the
            // bar as exactly that total. It also undoes the temporary `complete - 1` left by the
            // add branch.
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }
    /**
     * 根据源单信息找到对应核算对象
     * @param srcBillData 源单数据
     * @return 核算对象
     */
    protected DynamicObject getCostObjectBySrcBillInfo(DynamicObject srcBillData,
                                                TreeMap<String, String> collConfigRuleMappingMap, String sourceBillEntity,
                                                Map<Long, DynamicObject> proBillEntryIdCostObjectMap, Map<String, DynamicObject> existCostObjectMap) {
        // Stays null when neither lookup finds a cost object, so callers must handle a null
        // result.
        DynamicObject costObject = null;
        // 生产入库单、生产退库单、生产倒冲反馈单、委外入库单、委外退库单、委外倒冲反馈单的核算对象存取规则
        // 使用源单“生产订单分录ID”的核算对象（生产订单为固定产出物）：核算维度+核算对象（核算方案）
        if ("im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity)
                || "im_mdc_mftfeedorder".equals(sourceBillEntity) || "im_mdc_omoutbill".equals(sourceBillEntity)
                || "im_mdc_omreturnbill".equals(sourceBillEntity) || "im_mdc_omfeedbill".equals(sourceBillEntity)) {
            String coField = collConfigRuleMappingMap.get("material");
            // The entry-id route is taken only when the "material" rule field contains
            // `manuentryid` and the caller built the map with `getProBillEntryIdCostObjectMap`.
            // Without that map it falls back to the hash-key lookup.
            if(coField != null && coField.contains("manuentryid") && proBillEntryIdCostObjectMap != null) {
                long manuentryid = srcBillData.getLong(coField);
                costObject = proBillEntryIdCostObjectMap.get(manuentryid);
            } else {
                // 根据源单组装Hash值
                String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBillData, collConfigRuleMappingMap);
                // 根据Hash值获取核算对象
                costObject = (existCostObjectMap == null ? null : existCostObjectMap.get(srcStr));
            }
        } else {
            // 根据源单组装Hash值
            String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBillData, collConfigRuleMappingMap);
            // 根据Hash值获取核算对象
            costObject = (existCostObjectMap == null ? null : existCostObjectMap.get(srcStr));
        }
        return costObject;
    }

    /**
     * 生产生产入库单、生产退库单、生产倒冲反馈单、委外入库单、委外退库单、委外倒冲反馈单的核算对象获取规则：使用源单“生产订单分录ID”的核算对象（生产订单为固定产出物）
     * @param acctOrg 核算组织
     * @param costCenters 归集的成本中心
     * @param srcAndTargetBillsMap 源单：新建的核算对象
     * @param collConfigRuleMappingMap 核算对象规则
     * @param sourceBillEntity 源单实体编号
     * @param appNum 核算维度
     * @return key：源单分录ID，value：核算对象
     */
    protected Map<Long, DynamicObject> getProBillEntryIdCostObjectMap(Long acctOrg,
                                                                      List<Long> costCenters,
                                                                      Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                                      Map<String, String> collConfigRuleMappingMap, String sourceBillEntity, String appNum) {
        // First collects order entry ids and cost-center ids from the source/target pairs. It then
        // queries the production order (`pom_mftorder`) or outsourcing order (`om_mftorder`)
        // entries by those ids. For each entry it builds a cost-center@material@version@auxiliary
        // key and looks that key up in the existing cost objects of the given cost centers.
        Map<Long, DynamicObject> proBillEntryIdCostObjectMap = Maps.newHashMap();
        // 判空
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return proBillEntryIdCostObjectMap;
        }
        // 数据收集
        Set<Long> proBillEntryIds = new HashSet<>(16);
        Map<Long,String> entryIdCostCenterIdMap = new HashMap<>(16);
        // Overwritten on every pass of the loop, so it ends up holding the `calmethod` of
        // whichever source bill the map yields last. That single value is then used for every
        // auxiliary property below.
        String calmethod = "";
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject target = srcAndTargetBill.getValue();
            // 生产入库单 im_mdc_mftproorder 生产退库单 im_mdc_mftreturnorder生产倒冲反馈单 im_mdc_mftfeedorder 委外入库单 im_mdc_omoutbill
            // 委外退库单 im_mdc_omreturnbill 委外倒冲反馈单 im_mdc_omfeedbill
            if ("im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity)
                    || "im_mdc_mftfeedorder".equals(sourceBillEntity)
                    || "im_mdc_omoutbill".equals(sourceBillEntity) || "im_mdc_omreturnbill".equals(sourceBillEntity)
                    || "im_mdc_omfeedbill".equals(sourceBillEntity)
            ) {
                // 判断核算对象的规则
                String coField = collConfigRuleMappingMap.get("material");
                // Only rule fields that point at the order entry id take part. Any other rule
                // leaves `proBillEntryIds` empty, and the method returns the empty map.
                if(coField != null && coField.contains("manuentryid")) {
                    // 使用源单“生产/委外订单分录ID”映射核算对象
                    proBillEntryIds.add(srcBill.getLong(coField));
                    // 取新建核算对象上的成本中心
                    String costCenterId = target.getString("costcenter.id");
                    // Entries whose new cost object has no cost center are still queried. They are
                    // skipped at the lookup stage because no cost center can be found for them.
                    if (!CadEmptyUtils.isEmpty(costCenterId)) {
                        entryIdCostCenterIdMap.put(srcBill.getLong(coField), costCenterId);
                    }
                }
            }
            // 获取上层源单成本计算方式
            calmethod = srcBill.getString("calmethod");
        }
        // 判断是否需要处理
        if (CadEmptyUtils.isEmpty(proBillEntryIds)) {
            return proBillEntryIdCostObjectMap;
        }
        // 获取多个成本中心各个物料的核算对象Map
        Map<String, DynamicObject> existCostObjectMaterialMap = CostObjectHelper
                .getExistCostObjectMapForMaterial(acctOrg, costCenters, appNum);
        // sql语句
        QFilter filter = new QFilter("treeentryentity.id", "in", proBillEntryIds);
        // The aliases used here (`entryid`, `material`, `bomversion`, `auxpty` and the two flags)
        // are the names the loops below read back from each row.
        String selectFields = "id,treeentryentity.id entryid," + "treeentryentity.material.masterid as material,"
                + "treeentryentity.bomid.version as bomversion," + "treeentryentity.auxproperty as auxpty,"
                + "treeentryentity.material.masterid.isenablematerialversion as isenablematerialversion,"
                + "treeentryentity.material.masterid.isuseauxpty as isuseauxpty";
        DynamicObjectCollection manuBills;
        // 查询源单根据ID，查询生产/委外订单分录 Start
        if ("im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity)
                || "im_mdc_mftfeedorder".equals(sourceBillEntity)) {
            // The three production bill types resolve against production orders. The three
            // outsourcing types resolve against outsourcing orders.
            manuBills = QueryServiceHelper.query("pom_mftorder", selectFields, filter.toArray());
        } else {
            manuBills = QueryServiceHelper.query("om_mftorder", selectFields, filter.toArray());
        }
        // 批量查询物料是否支持辅助属性
        Set<Long> materialIds = new HashSet<>(10);
        // Only materials that use auxiliary properties are passed to `getAssistMap`, keeping that
        // batch lookup small.
        for (DynamicObject manuBill : manuBills) {
            // 启用辅助属性的物料需要收集起来
            if (manuBill.getBoolean("isuseauxpty")) {
                materialIds.add(manuBill.getLong("material"));
            }
        }
        Map<Long,Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg);

        // 查询源单根据ID，查询生产/委外订单分录 End
        for (DynamicObject manuBill : manuBills) {
            // 1、取生产订单的分录id、成本中心ID
            long entryId = manuBill.getLong("entryid");
            String costCenterId = entryIdCostCenterIdMap.get(entryId);
            // Without a cost center the key cannot be built, so the entry gets no mapping.
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                continue;
            }

            // 2、拼接成本中心+物料+bom版本+辅助属性
            String key = costCenterId.concat("@").concat(manuBill.getString("material"));
            // A 0 placeholder keeps the key layout fixed. For example, cost center 100, material
            // 200, BOM version 300 and effective auxiliary 400 give "100@200@300@400". A material
            // with neither version nor auxiliary property gives "100@200@0@0". The lookup hits
            // only when the helper's keys use the same layout.
            if (manuBill.getBoolean("isenablematerialversion")) {
                key = key.concat("@").concat(manuBill.getString("bomversion"));
            } else {
                key = key.concat("@").concat("0");
            }
            if (manuBill.getBoolean("isuseauxpty")) {
                Long material = manuBill.getLong("material");
                Long auxpty = manuBill.getLong("auxpty");
                // The raw auxiliary value is reduced to the part that affects cost, so entries
                // that differ only in cost-neutral properties share one cost object.
                Long effectCostAuxpty = getEffectCostAuxpty(material, auxpty, materialMap, calmethod);
                key = key.concat("@").concat(String.valueOf(effectCostAuxpty));
            } else {
                key = key.concat("@").concat("0");
            }

            // 3、取核算对象，记录生产订单分录id -> 核算对象映射
            DynamicObject costObject = existCostObjectMaterialMap.get(key);
            if (costObject != null) {
                // Entries with no matching cost object are left out, so callers of
                // `getCostObjectBySrcBillInfo` get null for them.
                proBillEntryIdCostObjectMap.put(manuBill.getLong("entryid"), costObject);
            }
        }
        return proBillEntryIdCostObjectMap;
    }

    // 获取影响成本的辅助属性，辅助属性为空时返回0
    private Long getEffectCostAuxpty(Long material, Long auxpty, Map<Long, Boolean> materialMap, String calmethod){
        // An empty auxiliary id maps to 0, matching the "0" placeholder used in the lookup keys.
        if(CadEmptyUtils.isEmpty(auxpty)){
            return 0L;
        }
        // Loads the auxiliary property object through the cache rather than by a database query
        // per entry.
        DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache(auxpty, "bd_flexauxprop");
        return CostObjectHelper.getEffectCostAuxptyNew(CostObjectHelper.getMaterialById(material), auxptyObj, materialMap, calmethod);
    }

    /**
     * 找出归集时间（nsrcauditdate）发生改变的存量数据
     * @param idEntryIdCompleteMap 存量数据
     * @param srcAndTargetBillsMap 源单：新建的核算对象
     * @param changeMatAllocMap 归集时间改变的归集数据
     * @param selectFields 查询字段
     * @param appNum 核算维度
     */
    protected void dealExitsData(Map<Long, DynamicObject> idEntryIdCompleteMap,
                                 Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                 Map<Long, DynamicObject> changeMatAllocMap,Set<String> selectFields,String appNum) {
        // Fills the caller-supplied `changeMatAllocMap` as an output parameter. It returns without
        // touching that map when either input map is empty.
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap) || CadEmptyUtils.isEmpty(srcAndTargetBillsMap))
            return;
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTartgetBill : srcAndTargetBillsMap.entrySet()) {
            //新单据的值：map的value
            DynamicObject newBill = srcAndTartgetBill.getValue();
            Long entryId = newBill.getLong("sourcebillentryid");
            // Stored rows are matched to new rows by source-bill entry id. A new row with no
            // stored counterpart is a new collection, not a change, so it is skipped.
            DynamicObject oldBill = idEntryIdCompleteMap.get(entryId);
            if (oldBill == null) {
                continue;
            }

            //当2个单据都满足日期不为空且两个日期不相同时才改变
            Date nsrcAuditDate = newBill.getDate("nsrcauditdate");
            Date oldNsrcAuditDate = oldBill.getDate("nsrcauditdate");
            //归集时间改变时
            if (nsrcAuditDate != null && oldNsrcAuditDate != null
                    && nsrcAuditDate.compareTo(oldNsrcAuditDate) != 0) {
                // The new row is stored under the entry id. A later pair with the same entry id
                // replaces an earlier one.
                changeMatAllocMap.put(entryId, newBill);
            }
        }
    }

    /**
     * 获取源单分录ID与源单信息map
     * @param srcAndTargetBillsMap 源单：新建的核算对象
     * @param sourceBillEntity 源单实体编号
     * @return key：源单分录ID，value：源单数据
     */
    protected Map<Long, DynamicObject> getSrcBillEntryIdAndSrcDataMap(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                                         String sourceBillEntity, Set<String> ruleMappings,
                                                                         Set<String> fieldMappings) {
        // Builds one select list from the configured value fields and rule fields and queries the
        // source bills by their header ids. Each returned row is keyed by its entry id, so every
        // entry of every source bill gets its own map entry.
        Map<Long, DynamicObject> SrcBillEntryIdAndSrcDataMap = new HashMap<>(16);
        // 判空
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return SrcBillEntryIdAndSrcDataMap;
        }
        // 收集源单id
        Set<Long> srcIds = new HashSet<>(16);
        // Only the header ids of the source bills are used; the target cost objects in the map
        // values are ignored here.
        srcAndTargetBillsMap.keySet().forEach(p -> srcIds.add(p.getLong("id")));
        // 查询字段
        Set<String> selectFields = new HashSet<>(16);
        String entryEntity = "";
        // 采集配置方案中的取值配置
        if (!CadEmptyUtils.isEmpty(fieldMappings)) {
            for (String fieldMapping : fieldMappings) {
                // Each value-field mapping can hold several field paths separated by commas, and
                // each path becomes its own select field.
                String[] splitValue = fieldMapping.split(",");
                if (CadEmptyUtils.isEmpty(splitValue)) {
                    continue;
                }
                selectFields.addAll(Arrays.asList(splitValue));
            }
        }
        // 查询源单分录ID
        for (String selectField : selectFields) {
            // The entry entity is taken from the first dotted field the set yields, e.g.
            // "billentry.qty" gives "billentry", whose `.id` becomes the map key.
            if (CadEmptyUtils.isEmpty(entryEntity) && selectField.contains(".")) {
                entryEntity = selectField.split("\\.")[0];
            }
        }

        // 采集配置方案中的获取规则的字段
        if (!CadEmptyUtils.isEmpty(ruleMappings)) {
            // Rule fields are added after the entry entity is chosen, so they never influence
            // which entity supplies the key.
            for (String value : ruleMappings) {
                if (!CadEmptyUtils.isEmpty(value)) {
                    selectFields.add(value);
                }
            }
        }
        // 判断是否有字段
        if (CadEmptyUtils.isEmpty(selectFields)) {
            // Without any configured field there is nothing to query, so an empty map is returned
            // instead of a query with an empty select list.
            return SrcBillEntryIdAndSrcDataMap;
        }
        // 组装语句
        String selectFieldStr = entryEntity + ".id," + String.join(",", selectFields);
        // Rows sharing an entry id overwrite each other in the map, leaving one row per entry.
        DynamicObjectCollection dynamicObjects = 
            QueryServiceHelper.query(sourceBillEntity, selectFieldStr, new QFilter[] {new QFilter("id", "in", srcIds)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 收集数据
            SrcBillEntryIdAndSrcDataMap.put(dynamicObject.getLong(entryEntity + ".id"), dynamicObject);
        }
        return SrcBillEntryIdAndSrcDataMap;
    }

    protected Map<Long, DynamicObject> getCalCostRecord(Long costAccountId, Set<Long> sourceBillEntryIds) {
        // The query selects sub-entry cost-element fields, so one business entry can come back as
        // several rows. `computeIfAbsent` keeps only the first row seen for each entry id.
        DynamicObjectCollection costRecords = getCalCostRecordData(costAccountId, sourceBillEntryIds);
        Map<Long, DynamicObject> resultMap = new HashMap<>(8);
        costRecords.forEach(e -> {
            long bizBillEntryId = e.getLong("bizbillentryid");
            resultMap.computeIfAbsent(bizBillEntryId, s -> e);
        });
        return resultMap;
    }

    protected DynamicObjectCollection getCalCostRecordData(Long costAccountId, Set<Long> sourceBillIds) {
        String fields = "bizbillid,entry.bizbillentryid bizbillentryid,entry.actualcost actualcost,"
            + "entry.material material,entry.subentrycostelement.sub_actualcost subactualcost,"
            + "entry.subentrycostelement.sub_unitactualcost subunitactualcost,"
            + "entry.subentrycostelement.costelement costelement,"
            + "entry.subentrycostelement.costsubelement costsubelement";
        // The ids passed in are matched against `entry.bizbillentryid`, so callers pass
        // source-bill entry ids, and rows are limited to the given cost account.
        return QueryServiceHelper.query("cal_costrecord_subentity", fields, 
            new QFilter[] {new QFilter("entry.bizbillentryid", "in", sourceBillIds),
            new QFilter("costaccount", "=", costAccountId)});
    }
    
    
    protected Long getDynamicPropLong(DynamicObject targetObject, String prop) {
        // Returns 0 when the property is absent or null. A reference object yields its `id`, and a
        // plain value is parsed with `Long.parseLong`, which throws `NumberFormatException` on a
        // non-numeric string.
        if (targetObject.containsProperty(prop)) {
            Object propObj = targetObject.get(prop);
            if (propObj != null) {
                if (propObj instanceof DynamicObject) {
                    return ((DynamicObject)propObj).getLong("id");
                } else {
                    //有些是值类型的
                    return Long.parseLong(propObj.toString());
                }
            } else {
                return 0L;
            }
        } else {
            return 0L;
        }
    }
    
    
    /**
     * 拼接查询的关键字：以材料和bom版本和辅助属性表示唯一性
     * @param materialId 物料
     * @param matVersionId 版本
     * @param auxptyId 属性
     * @return String
     */
    protected String getStrKey(String materialId, Long matVersionId,Long auxptyId, Long manuorg,Date createDate) {
        //version
        materialId = CadEmptyUtils.isEmpty(matVersionId) ? (materialId + "@0") : (materialId + "@" + matVersionId);
        //aux
        materialId = CadEmptyUtils.isEmpty(auxptyId) ? (materialId + "@0") : (materialId + "@" + auxptyId);
        //manuorg
        materialId = CadEmptyUtils.isEmpty(manuorg) ? (materialId + "@0") : (materialId + "@" + manuorg);
        //createDate
        if(createDate != null){
            // The date is appended as epoch milliseconds and only when present. A key without a
            // date has four segments and one with a date has five.
            materialId = (materialId + "@" + createDate.getTime());
        }
        // For example, material "10", version 20, empty auxiliary and manufacturing org 30 with no
        // date give "10@20@0@30". Any value `CadEmptyUtils` treats as empty becomes 0.
        return materialId;
    }

    /**
     * 获取继承费用接口 Map<key,Pair<费用对象id,费用要素id>
     */
    protected Map<String, Pair<Long, Long>> getStringPairMap(Collection<DynamicObject> bills, Date createTime, Long orgId) {
        // Every bill contributes a (material, version, auxiliary, manufacturing org) tuple paired
        // with the same `createTime`. Collecting into a set sends each distinct combination to the
        // service only once.
        Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> materialToDateThreeTuple = bills.stream().map(
                e -> new Tuple<>(new FourTuple<>(e.getLong("material"), e.getLong("matversion"), e.getLong("auxpty"), e.getLong("manuorg")), createTime))
                .collect(Collectors.toSet());
        //获取对象，要素
        Map<String, Pair<Long, Long>> materialCostObjAndSubElement = (Map<String, Pair<Long, Long>>) DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService",
                "getAcaSubElementByOrg", new Object[]{orgId, materialToDateThreeTuple});
        // The result of the remote `SubElementAndMatService` call is cast without a check, so a
        // different return type fails only when the map is read.
        return materialCostObjAndSubElement;
    }

}
