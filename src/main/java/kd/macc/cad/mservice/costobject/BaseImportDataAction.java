/*
 * Builds cost accounting objects (cad_costobject) and product groups from manufacturing order tree
 * rows, then saves the cost objects. generateObjAndGroup groups each main-product row with its
 * child rows. When a child's parent row is not in the batch, it fetches the parent and its linked
 * rows from pom_mftorder, om_mftorder and existing cost objects. It then resolves product groups
 * and weights through CostObjectProductGroupHelper, and either fills in new cost objects through
 * generateCostObjectBySrcBill and updateInfo or queues changes to existing ones. The other
 * generate methods build billno and name from rule prefixes, the cost center and dimension lists,
 * using number/name lookups keyed "type@id" that getBaseDataInfoMap builds. Results go into lists
 * and maps the caller passes in, and save writes them and updates the action context's counters.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.base.CollectReportContext;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectProductGroupHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 基础导入数据动作
 */
public class BaseImportDataAction extends AbstractCostObjectAction {
    private static final Log logger = LogFactory.getLog(BaseImportDataAction.class);

    /**
     * Only probes the metadata of pom_mftorder_f7 and does nothing else. Any exception is caught,
     * logged and reported as a localized message under the "error" key of the response info, so
     * the action returns normally instead of failing.
     */
    @Override
    protected void doExecute() {
        try {
            // 先查询生产工单的元数据,如果报错说明没有权限
            MetadataServiceHelper.getDataEntityType("pom_mftorder_f7");
        } catch (Exception e) {
            logger.error("生产工单没有权限", e);
            // Callers read the "error" key of the response info to find out that the order
            // metadata was not reachable. The exception itself is only logged.
            getCostObjectContext().getResponseInfo().put("error",
                    ResManager.loadKDString("生产工单没有权限查看，请联系管理员。",
                            "BaseImportDataAction_0", "macc-cad-mservice", new Object[]{}));
        }
    }

    /**
     * @param orgId               核算组织
     * @param reCostCenters       成本中心
     * @param mftBills            来源单据
     * @param config             转换配置
     * @param objRules           对象规则
     * @param costObjects        生成的成本核算对象
     * @param productGroups      产品组
     * @param pgMainMap          产品组与主产品MAP
     * @param entryIdMainObjMap  分录id与成本核算对象映射Map
     * @param existEntryIdMainObjMap  分录id独立分组的主产品成本核算对象，当日志提示已存在时处理成本核算对象产品组使用
     * @param existEntryIds      已存在成本核算对象的来源单据分录ID
     * @param context             上下文对象
     * @param probillCostcenterMap 分录id与成本中心信息
     */
    protected void generateObjAndGroup(String orgId, List<Long> reCostCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                       List<DynamicObject> mftBills, DynamicObject config, Map<String, DynamicObject> objRules,
                                       List<DynamicObject> costObjects, List<DynamicObject> updateCostObjects, List<DynamicObject> productGroups,
                                       Map<String, DynamicObject> pgMainMap,
                                       Map<Long, Long> entryIdMainObjMap, Map<Long, Long> existEntryIdMainObjMap, Map<String, Set<Long>> existEntryIds, CollectReportContext context,
                                       Map<Long, Long> probillCostcenterMap) {
        // Returns before touching any output when there are no bills or when costObjects,
        // productGroups or config is null. In that case productGroups is also not extended at the
        // end. reCostCenters, srcAndTargetBillsMap, existEntryIds and context are used without a
        // null check further down.
        if (CadEmptyUtils.isEmpty(mftBills) || costObjects == null || productGroups == null || config == null) {
            logger.info("参数错误，生成成本核算对象及产品组失败!");
            return;
        }
        // 独立分组
        boolean groupPOGen = "1".equals(
                CadBgParamUtils.getCadBgParamForString(Long.valueOf(orgId), "costobjectPOGen", "1"));
        // The aliases match the keys read from the incoming mftBills rows (nodeId, pnodeId,
        // entryId, entryseq, producttype, material, billno, billtype). This lets rows queried
        // later join the same groups and pass through the same code. nodeId and entryId both alias
        // treeentryentity.id.
        String selectFields = "id,billno,billtype.billformid AS billtype,treeentryentity.id AS nodeId, treeentryentity.pid AS pnodeId,treeentryentity.id AS entryId,treeentryentity.seq AS entryseq," +
                "treeentryentity.producttype AS producttype,treeentryentity.material.masterid AS material,treeentryentity.material.masterid.number AS materialNumber," +
                "treeentryentity.material.masterid.name AS materialName,treeentryentity.material.masterid.modelnum AS materialModelnum," +
                "treeentryentity.material.masterid.isenablematerialversion AS isenablematerialversion,treeentryentity.bomid.version AS bomversion," +
                "treeentryentity.bomid AS bomid,treeentryentity.auxproperty AS auxpty";
        if (!CadEmptyUtils.isEmpty(mftBills)) {
            // 主产品物料Id
            Set<Object> mainMatIds = Sets.newHashSetWithExpectedSize(64);
            // 待处理主产品分组
            Map<Long, List<DynamicObject>> unReadyMainMatMap = Maps.newHashMapWithExpectedSize(16);
            // 已处理主产品分组
            Map<Long, List<DynamicObject>> readyMainMatMap = Maps.newHashMapWithExpectedSize(32);

            // 主产品行
            DynamicObjectCollection mainMatRows = new DynamicObjectCollection();
            // 处理主产品分组
            Iterator<DynamicObject> iterator = mftBills.iterator();
            // First pass over the caller's list, which is modified in place: each row with no
            // parent node and producttype "C" opens its own group, keyed by its own node id, and
            // is removed from mftBills. Example: a row with nodeId 100, pnodeId 0 and producttype
            // "C" gives readyMainMatMap {100: [row]}, and its material joins mainMatIds.
            while (iterator.hasNext()) {
                // 当前处理层没有父主产品
                DynamicObject mftBill = iterator.next();
                if (CadEmptyUtils.isEmpty(mftBill.getLong("pnodeId")) && "C".equals(mftBill.getString("producttype"))) {
                    // Adding the main row first makes it head its group's list, so it is handled
                    // before its children in the generation loop and registers its cost object id
                    // before they look it up.
                    readyMainMatMap.computeIfAbsent(mftBill.getLong("nodeId"), k -> new ArrayList<>()).add(mftBill);
                    mainMatRows.add(mftBill);
                    mainMatIds.add(mftBill.get("material"));
                    iterator.remove();
                }
            }

            // 剩下的非主产品按父项目分组
            Iterator<DynamicObject> lfIterator = mftBills.iterator();
            // Second pass: every remaining row with a parent joins the group of that parent if
            // pass one opened one, and is then removed from mftBills. Otherwise it waits in
            // unReadyMainMatMap under its parent's entry id. Example: pnodeId 100 joins group 100,
            // and pnodeId 200 gives unReady {200: [row]}. Rows with neither a parent nor
            // producttype "C" stay in mftBills and join no group.
            while (lfIterator.hasNext()) {
                DynamicObject lfDynamic = lfIterator.next();
                long entryId = lfDynamic.getLong("pnodeId");
                if (!CadEmptyUtils.isEmpty(entryId)) {
                    // 查找主产品分组
                    if (!readyMainMatMap.containsKey(entryId)) {
                        logger.info("单号:{},行号：{}，分录id：{}未找到主产品。等待查询。", lfDynamic.getString("billno"), lfDynamic.getInt("entryseq"), lfDynamic.getLong("entryId"));
                        unReadyMainMatMap.computeIfAbsent(entryId, k -> new ArrayList<>()).add(lfDynamic);
                        // 主产品不在可处理序列待后续查询
                    } else {
                        readyMainMatMap.computeIfAbsent(entryId, k -> new ArrayList<>()).add(lfDynamic);
                        // 已找到对应主产品并分组
                        lfIterator.remove();
                    }
                }
            }

            // Holds the parent entry ids that already have a cost object in this org. These
            // parents are promoted into ready groups, and the generation loop does not report them
            // as having no converted target bill.
            Set<Long> costObjTrue = Sets.newHashSetWithExpectedSize(8);
            // 处理没有查找到对应主产品信息的分录
            if (!CadEmptyUtils.isEmpty(unReadyMainMatMap)) {
                // 待查询的主产品
                Set<Long> mainMatEntryIds = unReadyMainMatMap.keySet();

                // 查询主产品分录已生成的成本核算对象
                QFilter orgQf = new QFilter("org", "=", Long.valueOf(orgId));
                // The waiting parent entry ids are turned into an IN filter on probill through
                // InFilterHelper, with a batch size of 20000.
                QFilter proBillQf = InFilterHelper.getQFilterByBachSize("probill", new ArrayList<>(mainMatEntryIds), "in", 20000);
                Set<Long> cbMainIds = new HashSet<>(10);
                // Every existing cost object of the org whose probill is one of the waiting
                // parents marks that parent in costObjTrue, and its id goes into cbMainIds for the
                // second lookup below.
                DynamicObjectCollection costObjs = QueryServiceHelper.query("cad_costobject", "id,probill", new QFilter[]{orgQf, proBillQf});
                if (!CadEmptyUtils.isEmpty(costObjs)) {
                    for (DynamicObject costObj : costObjs) {
                        costObjTrue.add(costObj.getLong("probill"));
                        cbMainIds.add(costObj.getLong("id"));
                    }
                }
                // Re-reads the waiting parent rows from both order entities with the shared field
                // list, ordered by entry id, so they have the same shape as the incoming rows.
                QFilter entryIdQf = InFilterHelper.getQFilterByBachSize("treeentryentity.id",
                        new ArrayList<>(mainMatEntryIds), "in", 20000);
                DynamicObjectCollection extraMainBills = QueryServiceHelper.query("generateObjAndGroup_mft",
                        "pom_mftorder", selectFields, new QFilter[]{entryIdQf}, "treeentryentity.id asc");
                extraMainBills.addAll(QueryServiceHelper.query("generateObjAndGroup_om", "om_mftorder", selectFields
                        , new QFilter[]{entryIdQf}, "treeentryentity.id asc"));
                // 进行数据加工处理
                if (!CadEmptyUtils.isEmpty(extraMainBills)) {
                    // Each parent row found adds its material to mainMatIds, whether or not it has
                    // a cost object. Parents that are not found in either order entity leave their
                    // waiting children neither grouped nor reported.
                    for (DynamicObject extraMainBill : extraMainBills) {
                        long entryId = extraMainBill.getLong("entryId");
                        //主产品ID
                        mainMatIds.add(extraMainBill.get("material"));
                        // A parent that already has a cost object is added first, then its waiting
                        // children, to a ready group keyed by the parent entry id. The parent is
                        // also counted among the main rows used for the BOM and product-group
                        // lookups.
                        if (costObjTrue.contains(entryId)) {
                            // 新增主产品到已处理中
                            readyMainMatMap.computeIfAbsent(entryId, k -> new ArrayList<>()).add(extraMainBill);
                            // 未处理的子项一并加入已处理分组
                            readyMainMatMap.computeIfAbsent(entryId, k -> new ArrayList<>()).addAll(
                                    unReadyMainMatMap.get(entryId));
                            mainMatRows.add(extraMainBill);
                        } else {
                            // 主产品未生成成本核算对象，记录错误
                            List<DynamicObject> dynamicObjects = unReadyMainMatMap.get(entryId);
                            // A parent with no cost object causes each of its waiting children to
                            // be reported and dropped. The message key is "billno@seq@ ", with a
                            // blank where other messages in this method carry the bill type.
                            for (DynamicObject dynamicObject : dynamicObjects) {
                                String billNo = dynamicObject.getString("billno");
                                String seq = dynamicObject.getString("entryseq");
                                // 日志收集
                                context.logErrorMsg(billNo.concat("@").concat(seq).concat("@").concat(" "), ResManager.loadKDString("对应的主产品开工记账日期不在归集时间范围且未生成成本核算对象。",
                                        "BaseImportDataAction_48", "macc-cad-mservice", new Object[]{}));
                                logger.info("源单编号:{},行号：{}对应的主产品开工记账日期不在归集范围且未生成成本核算对象,生成成本核算对象失败!", billNo, seq);
                            }

                        }
                    }
                }

                // 查询挂在已存在主产品成本核算对象下的其他分录，追加到对应主产品分组
                proBillQf = InFilterHelper.getQFilterByBachSize("mainproobj", new ArrayList<>(cbMainIds), "in", 20000);
                // Second lookup: every cost object of the org whose mainproobj is one of the
                // existing main cost objects found above contributes its probill entry id. These
                // are rows already linked to those main products but possibly outside the current
                // batch.
                DataSet joinObjs = QueryServiceHelper.queryDataSet("cb", "cad_costobject", "probill", new QFilter[]{orgQf, proBillQf}, null);
                Set<Long> joinObjEntryIds = new HashSet<>(10);
                for (Row row : joinObjs) {
                    joinObjEntryIds.add(row.getLong("probill"));
                }
                // Re-reads the linked entries from both order entities, so that the groups below
                // see every row already hanging under an existing main cost object, not only the
                // rows in this batch.
                entryIdQf = InFilterHelper.getQFilterByBachSize("treeentryentity.id",
                        new ArrayList<>(joinObjEntryIds), "in", 20000);
                extraMainBills = QueryServiceHelper.query("generateObjAndGroup_mft",
                        "pom_mftorder", selectFields, new QFilter[]{entryIdQf}, "treeentryentity.id asc");
                extraMainBills.addAll(QueryServiceHelper.query("generateObjAndGroup_om", "om_mftorder", selectFields
                        , new QFilter[]{entryIdQf}, "treeentryentity.id asc"));
                // 进行数据加工处理
                if (!CadEmptyUtils.isEmpty(extraMainBills)) {
                    // A linked row is appended only when its parent entry id is a group key. Rows
                    // whose parent has no group here are ignored.
                    for (DynamicObject extraMainBill : extraMainBills) {
                        long entryId = extraMainBill.getLong("entryId");
                        long pnodeId = extraMainBill.getLong("pnodeId");
                        if(readyMainMatMap.containsKey(pnodeId)){
                            //存在父生产工单则进行追加
                            List<DynamicObject> dyns = readyMainMatMap.get(pnodeId);
                            //校验生产工单是否已经存在
                            boolean contains = false;
                            // Rows are compared by entryId, so a row that came in with the batch
                            // and was already grouped is not added to its group a second time.
                            for (DynamicObject dyn : dyns){
                                if(dyn.getLong("entryId")==entryId){
                                    contains=true;
                                }
                            }
                            if(!contains){
                                dyns.add(extraMainBill);
                            }
                        }

                    }
                }

            }


            // Product groups are looked up only when at least one main material was collected.
            // Otherwise pgMainMap keeps whatever the caller passed in.
            if (!CadEmptyUtils.isEmpty(mainMatIds)) {
                // 查找主产品对应的产品组
                /** 产品组独立生成 */
                List<Long> mainProBillIds = new ArrayList<>();
                // With independent grouping, the lookup gets the entry ids of the main rows,
                // meaning pass-one rows and promoted parents whose producttype is "C". Without it,
                // the lookup gets a list holding only 0L.
                if (groupPOGen) { // 独立生成时按主产品分录查找
                    for (DynamicObject proBill : mainMatRows) {
                        String productType = proBill.getString("producttype");
                        if ("C".equals(productType)) {
                            mainProBillIds.add(proBill.getLong("entryId"));
                        }
                    }
                } else {
                    // 不启用独立分组
                    mainProBillIds.add(0L);
                }
                // Merges into the caller's pgMainMap, so entries already present with the same key
                // are replaced by the helper's result.
                Map<String, DynamicObject> productGroupMainMatMap = CostObjectProductGroupHelper.getProductGruopMainMatMap(orgId, mainMatIds, mainProBillIds, groupPOGen);
                pgMainMap.putAll(productGroupMainMatMap);
            }

            // Gathers the entry id of every grouped row. The map returned below is read with
            // proBill entryId as its key, both in dealExistProductGroup's results and in the
            // update branches.
            Set<Long> existCostObjIds = Sets.newHashSet();
            for (List<DynamicObject> values : readyMainMatMap.values()) {
                for (DynamicObject dyn : values) {
                    existCostObjIds.add(dyn.getLong("entryId"));
                }
            }
            // The org is loaded once and passed to updateInfo, which uses it as createorg for
            // every product group touched in the loop.
            DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgId), "bos_org");
            Map<Long, DynamicObject> existCostObjectNoGroup = CostObjectProductGroupHelper.getExistCostObjectNoGroup(Long.valueOf(orgId), existCostObjIds);
            // Must run before getOrCreatPg. It maps the entry of every existing main cost object
            // that already has a group to that group in pgMainMap, so group resolution sees
            // current assignments.
            dealExistProductGroup(existCostObjectNoGroup, pgMainMap);
            // BOM composition is computed only from main rows and is shared by all groups in the
            // loop below.
            Map<String, BigDecimal> proBillBomComp = CostObjectProductGroupHelper.getProBillBomComp(mainMatRows);
            // 生成成本核算对象，以来源单据主产品为维度
            for (Map.Entry<Long, List<DynamicObject>> entryIdGroupMap : readyMainMatMap.entrySet()) {
                // 主产品权重
                Map<Long, BigDecimal> weightMap = new HashMap<>(8);
                // Each group gets a fresh weightMap, which is read below with entry ids as keys.
                // The returned product group may be null; new cost objects in that group then get
                // no group link and do not register as the group's main object.
                DynamicObject productGroup = CostObjectProductGroupHelper.getOrCreatPg(pgMainMap, entryIdGroupMap, proBillBomComp,
                        orgId, weightMap, groupPOGen);

                List<DynamicObject> groupMats = entryIdGroupMap.getValue();
                // The target bill is looked up with the row object itself as the key. A row
                // without a target either updates an existing cost object, is skipped silently as
                // a parent that already has one, or is reported as lacking a converted bill.
                for (DynamicObject proBill : groupMats) {
                    DynamicObject targetBill = srcAndTargetBillsMap.get(proBill);
                    if (targetBill == null) {
                        // 已存在的成本核算对象，更新其产品组
                        if (!CadEmptyUtils.isEmpty(existCostObjectNoGroup) && existCostObjectNoGroup.containsKey(proBill.getLong("entryId"))) {
                            DynamicObject updateCostObject = existCostObjectNoGroup.get(proBill.getLong("entryId"));
                            // Update path for an existing cost object: the product group is
                            // replaced when it is missing or has a different id. The object is
                            // queued in updateCostObjects only if some field actually changed.
                            if (updateCostObject != null && productGroup != null) {
                                logger.info("成本核算对象:{}设置产品组：{}", updateCostObject.getString("billno"), productGroup.getString("number"));
                                boolean needUpdate = false;
                                DynamicObject cbProductGroup = updateCostObject.getDynamicObject("productgroup");
                                BigDecimal cbWeight = updateCostObject
                                        .getBigDecimal("weight");
                                Long proObjId = updateCostObject.getLong("mainproobj");
                                if (cbProductGroup == null || cbProductGroup.getLong("id") != productGroup.getLong("id")) {
                                    updateCostObject.set("productgroup", productGroup.get("id"));
                                    needUpdate = true;
                                }
                                // The weight is 1 for producttype "C", replaced by the group
                                // weight when weightMap holds the entry. Example: stored 0.5, a
                                // "C" row with no map entry gives 1; compareTo differs, so the
                                // weight is set and the object is queued. A non-"C" row with no
                                // map entry keeps its stored weight.
                                BigDecimal weight = null;
                                if ("C".equals(proBill.get("producttype"))) {
                                    weight = BigDecimal.ONE;
                                }
                                // 按产品组权重设置
                                if (weightMap.containsKey(proBill.getLong("entryId"))) {
                                    weight = weightMap.get(proBill.getLong("entryId"));
                                }
                                if (weight != null && weight.compareTo(cbWeight) != 0) {
                                    updateCostObject.set("weight", weight);
                                    needUpdate = true;
                                }
                                // An existing main object registers itself in both entry-to-main
                                // maps. A non-main object is pointed at the group's main object
                                // only once that main object has been recorded under the group
                                // key. This relies on main rows heading their group lists.
                                if ("C".equals(updateCostObject.getString("producttype"))) {
                                    entryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
                                    existEntryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
                                } else {
                                    if (!CadEmptyUtils.isEmpty(entryIdMainObjMap) && entryIdMainObjMap.containsKey(entryIdGroupMap.getKey())) {
                                        logger.info("成本核算对象：{}设置主产品成本核算对象id", updateCostObject.getString("billno"));
                                        if (CadEmptyUtils.isEmpty(proObjId) || !entryIdMainObjMap.get(entryIdGroupMap.getKey()).equals(proObjId)) {
                                            updateCostObject.set("mainproobj", entryIdMainObjMap.get(entryIdGroupMap.getKey()));
                                            needUpdate = true;
                                        }
                                    }
                                }
                                if (needUpdate) {
                                    updateCostObjects.add(updateCostObject);
                                }
                            }
                            // Skips the remaining checks, so an existing object handled here
                            // produces no further error or tip.
                            continue;
                        }
                        // 已存在成本核算对象的主产品分录不提示
                        if (costObjTrue.contains(proBill.getLong("entryId"))) {
                            // A parent promoted because it already had a cost object has no target
                            // bill by design, so no message is logged for it.
                            continue;
                        }
                        // Error keys take the form billno@entryseq@billtype. The message repeats
                        // the bill number and line.
                        context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq"))
                                .concat("@").concat(proBill.getString("billtype")), String.format(ResManager.loadKDString(
                                        "源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。", "BaseImportDataAction_58", "macc-cad-mservice"
                                        , new Object[]{}), proBill.getString("billno"), proBill.getString("entryseq"))
                        );
                        continue;
                    }
                    // The cost center comes from the converted target bill. An empty one is
                    // reported, while a cost center outside reCostCenters is skipped silently.
                    Long costCenterId = targetBill.getLong("costcenter.id");
                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq"))
                                .concat("@").concat(proBill.getString("billtype")), String.format(ResManager.loadKDString(
                                        "源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "BaseImportDataAction_59", "macc-cad-mservice"
                                        , new Object[]{}), proBill.getString("billno"), proBill.getString("entryseq"))
                        );
                        continue;
                    }
                    if (!reCostCenters.contains(costCenterId)) {
                        continue;
                    }
                    // The rule is looked up first for the specific cost center, then for the org
                    // alone. Example: org "10", cost center 20, calmethod M and dimension 30 try
                    // "10@20@M@30" and then "10@M@30".
                    String key = orgId.concat("@").concat(String.valueOf(costCenterId)).concat("@")
                            .concat(config.getString("calmethod")).concat("@")
                            .concat(config.getString("costcalcdimension.id"));
                    DynamicObject rule = objRules.get(key);
                    if (rule == null) {
                        key = orgId.concat("@").concat(config.getString("calmethod")).concat("@")
                                .concat(config.getString("costcalcdimension.id"));
                        rule = objRules.get(key);
                    }
                    if (rule == null) {
                        // 当前来源单对应的成本核算对象规则没找到
                        context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq"))
                                .concat("@").concat(proBill.getString("billtype")), String.format(ResManager.loadKDString(
                                        "源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。", "BaseImportDataAction_60", "macc-cad-mservice"
                                        , new Object[]{}), proBill.getString("billno"), proBill.getString("entryseq"))
                        );
                        continue;
                    }

                    // 已生成成本核算对象的分录不再生成
                    Set<Long> existCostObjectManuEntryIds = existEntryIds.get(orgId);
                    // existEntryIds is keyed by the org string. Entries recorded by the caller, or
                    // earlier in this loop, are not generated again and go to the existing-object
                    // branch.
                    if (CadEmptyUtils.isEmpty(existCostObjectManuEntryIds) ||
                            !existCostObjectManuEntryIds.contains(proBill.getLong("entryId"))) {
                        // The converted target bill is filled in place and returned, with a new
                        // id, billno, name and rule fields. A null result is reported as a tip and
                        // the row is skipped.
                        DynamicObject costObject = this.generateCostObjectBySrcBill(Long.valueOf(orgId),
                                proBill, targetBill, rule);
                        if (costObject == null) {
                            context.getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3"
                                            , "macc-cad-mservice", new Object[]{}),
                                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。",
                                            "BaseImportDataAction_62", "macc-cad-mservice", new Object[]{}),
                                            proBill.getString("billno"), proBill.getString("entryseq")));
                            continue;
                        }
                        // A new main cost object is registered under the group key only when a
                        // product group exists. Children in a group without a product group
                        // therefore find no main object id.
                        if (productGroup != null) {
                            if ("C".equals(costObject.getString("producttype"))) {
                                // 主产品成本核算对象
                                entryIdMainObjMap.put(entryIdGroupMap.getKey(), costObject.getLong("id"));
                            }
                        }
                        // A non-main cost object inherits the group's main object id under its own
                        // entry id. Example: group 100 with main object 9001 gives {100: 9001},
                        // and child entry 101 adds {101: 9001}.
                        Long mainObjId = entryIdMainObjMap.get(entryIdGroupMap.getKey());
                        if (!"C".equals(costObject.getString("producttype")) && !CadEmptyUtils.isEmpty(mainObjId)) {
                            entryIdMainObjMap.put(proBill.getLong("entryId"), mainObjId);
                        }

                        // 主产品权重
                        BigDecimal weight = null;
                        // This overwrites the weight of 1 set during generation: "C" rows get 1
                        // and mapped rows get their group weight. Other rows end up with a null
                        // weight.
                        if ("C".equals(proBill.get("producttype"))) {
                            weight = BigDecimal.ONE;
                        }
                        if (weightMap.containsKey(costObject.getLong("probill"))) {
                            weight = weightMap.get(costObject.getLong("probill"));
                        }
                        costObject.set("weight", weight);
                        // 记录已生成的来源分录，防止重复生成
                        existEntryIds.computeIfAbsent(orgId, k -> new HashSet<>(10))
                                .add(costObject.getLong("probill"));
                        // mainObjId was read after the main object registered itself, but
                        // updateInfo sets mainproobj only on non-"C" objects, so a main object
                        // never points at itself.
                        updateInfo(productGroup, costObject, mainObjId, orgDy);
                        costObjects.add(costObject);
                    } else {
                        // 已存在成本核算对象，校验成本中心并记录主产品成本核算对象
                        if (probillCostcenterMap != null && probillCostcenterMap.containsKey(proBill.getLong("entryId"))) {
                            // A cost center mismatch with the existing object is reported, but
                            // processing continues with the main-object bookkeeping below.
                            Long srcCostcenterId = probillCostcenterMap.get(proBill.getLong("entryId"));
                            if (!costCenterId.equals(srcCostcenterId)) {
                                context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq"))
                                        .concat("@").concat(proBill.getString("billtype")), String.format(ResManager.loadKDString(
                                                "源单“%1$s”行号“%2$s”与成本核算对象的成本中心不一致。", "BaseImportDataAction_76", "macc-cad-mservice"
                                                , new Object[]{}), proBill.getString("billno"), proBill.getString("entryseq"))
                                );
                            }
                        }
                        // When the entry already has a main cost object, the link is copied into
                        // entryIdMainObjMap for its children and the "already exists" tip is still
                        // logged. When existEntryIdMainObjMap is empty, only the tip is logged.
                        if (!CadEmptyUtils.isEmpty(existEntryIdMainObjMap)) {
                            Long mainObjId = existEntryIdMainObjMap.get(proBill.getLong("entryId"));
                            // With no main object recorded for the entry, the existing object's
                            // group, weight and main link are refreshed exactly as in the
                            // no-target branch above, and no tip is logged.
                            if (!CadEmptyUtils.isEmpty(mainObjId)) {
                                entryIdMainObjMap.put(proBill.getLong("entryId"), mainObjId);
                            } else {
                                // 没有主产品成本核算对象时，更新已存在成本核算对象的产品组
                                if (!CadEmptyUtils.isEmpty(existCostObjectNoGroup)) {
                                    DynamicObject updateCostObject = existCostObjectNoGroup.get(proBill.getLong("entryId"));
                                    if (updateCostObject != null && productGroup != null) {
                                        logger.info("成本核算对象:{}设置产品组：{}", updateCostObject.getString("billno"), productGroup.getString("number"));
                                        boolean needUpdate = false;
                                        DynamicObject cbProductGroup = updateCostObject.getDynamicObject("productgroup");
                                        BigDecimal cbWeight = updateCostObject
                                                .getBigDecimal("weight");
                                        Long proObjId = updateCostObject.getLong("mainproobj");
                                        if (cbProductGroup == null || cbProductGroup.getLong("id") != productGroup.getLong("id")) {
                                            updateCostObject.set("productgroup", productGroup.get("id"));
                                            needUpdate = true;
                                        }
                                        BigDecimal weight = null;
                                        if ("C".equals(proBill.get("producttype"))) {
                                            weight = BigDecimal.ONE;
                                        }
                                        // 按产品组权重设置
                                        if (weightMap.containsKey(proBill.getLong("entryId"))) {
                                            weight = weightMap.get(proBill.getLong("entryId"));
                                        }
                                        if (weight != null && weight.compareTo(cbWeight) != 0) {
                                            updateCostObject.set("weight", weight);
                                            needUpdate = true;
                                        }
                                        if ("C".equals(updateCostObject.getString("producttype"))) {
                                            entryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
                                            existEntryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
                                        } else {
                                            if (!CadEmptyUtils.isEmpty(entryIdMainObjMap) && entryIdMainObjMap.containsKey(entryIdGroupMap.getKey())) {
                                                logger.info("成本核算对象：{}设置主产品成本核算对象id", updateCostObject.getString("billno"));
                                                if (CadEmptyUtils.isEmpty(proObjId) || !entryIdMainObjMap.get(entryIdGroupMap.getKey()).equals(proObjId)) {
                                                    updateCostObject.set("mainproobj", entryIdMainObjMap.get(entryIdGroupMap.getKey()));
                                                    needUpdate = true;
                                                }
                                            }
                                        }
                                        if (needUpdate) {
                                            updateCostObjects.add(updateCostObject);
                                        }
                                    }
                                }
                                // Skips the "already exists" tip for entries that took the update
                                // path, whether or not anything was changed.
                                continue;
                            }
                        }
                        // The tip is informational and is logged through the collect report, not
                        // as an error message.
                        context.getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3"
                                        , "macc-cad-mservice", new Object[]{}),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。",
                                        "BaseImportDataAction_61", "macc-cad-mservice", new Object[]{}),
                                        proBill.getString("billno"), proBill.getString("entryseq")));
                    }
                }
            }

        }
        // Runs after the whole batch, so productGroups gets the groups derived from the final
        // pgMainMap, including entries merged by dealExistProductGroup and by the caller.
        productGroups.addAll(CostObjectProductGroupHelper.dealProductGroup(pgMainMap));
    }

    /**
     * 处理已经存在的产品组信息
     *
     * @param existCostObjectNoGroup 已存在的成本核算对象
     * @param productGroupMainMatMap 源单分录与产品组的MAP
     */
    private void dealExistProductGroup(Map<Long, DynamicObject> existCostObjectNoGroup, Map<String, DynamicObject> productGroupMainMatMap) {
        // Only existing main cost objects ("C") that already carry a product group take part. The
        // group ids may repeat when several existing main objects share a group.
        List<Long> groupIds = new ArrayList<>(10);
        // 分组与分录关系
        Map<Long, List<Long>> groupToProbillMap = new HashMap<>(10);
        // Builds group id to probill list. An object whose probill is empty still contributes its
        // group id, but no entry is mapped to that group.
        for (DynamicObject cbDyn : existCostObjectNoGroup.values()) {
            String producttype = cbDyn.getString("producttype");
            if (!"C".equals(producttype)) {
                continue;
            }
            DynamicObject cbProductGroup = cbDyn.getDynamicObject("productgroup");
            if (cbProductGroup == null) {
                continue;
            }
            Long groupId = cbProductGroup.getLong("id");
            groupIds.add(groupId);
            Long probill = cbDyn.getLong("probill");
            if (!CadEmptyUtils.isEmpty(probill)) {
                groupToProbillMap.computeIfAbsent(groupId, groupKey -> new ArrayList<>(10)).add(probill);
            }
        }
        // With no grouped main objects there is nothing to map, and pgMainMap is left as is.
        if (groupIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> groupDynMap = new HashMap<>(10);
        // Group objects already in the map are reused by id instead of being loaded again.
        // removeAll then leaves only the ids that still have to be loaded from
        // cad_productintogroup.
        for (DynamicObject pgp : productGroupMainMatMap.values()) {
            Long groupId = pgp.getLong("id");
            groupDynMap.put(groupId, pgp);
        }
        groupIds.removeAll(groupDynMap.keySet());
        List<DynamicObject> groupDyns = new ArrayList<>(10);
        groupDyns.addAll(groupDynMap.values());
        if (!groupIds.isEmpty()) {
            DynamicObject[] productGruops = BusinessDataServiceHelper.load(groupIds.toArray(), EntityMetadataCache.getDataEntityType("cad_productintogroup"));
            Collections.addAll(groupDyns, productGruops);
        }
        // Each probill entry, as a string key, is pointed at its group object, replacing whatever
        // the map held for that key. Example: an existing main object with probill 100 in group 7
        // yields "100" mapped to group 7's object.
        for (DynamicObject pgp : groupDyns) {
            Long groupId = pgp.getLong("id");
            List<Long> probillIds = groupToProbillMap.get(groupId);
            if (probillIds == null) {
                continue;
            }
            // 分录对应到产品组
            for (Long probill : probillIds) {
                productGroupMainMatMap.put(String.valueOf(probill), pgp);
            }
        }
    }

    /**
     * 根据来源单据生成成本核算对象
     *
     * @param acctOrgId  核算组织ID
     * @param proBill   生产工单
     * @param costObject 成本核算对象
     * @param rule       成本核算对象规则
     */
    protected DynamicObject generateCostObjectBySrcBill(Long acctOrgId, DynamicObject proBill,
                                                        DynamicObject costObject, DynamicObject rule) {
        // Returns null without changes if the target or the rule is missing. Otherwise it needs a
        // non-null costcenter and material on the target, and non-null rulenumberext and
        // rulenameext on the rule, since both are split on commas.
        if (costObject == null || rule == null) {
            return null;
        }
        DynamicObject costCenter = costObject.getDynamicObject("costcenter");
        String ruleAss = rule.getString("objruleass");
        // The prefix is the rule's association value (when set) plus the cost center, always
        // ending with a dash. Example: objruleass "R" and cost center "CC01" give "R-CC01-"; an
        // empty association gives "CC01-".
        String ccNumber = costCenter.getString("number") + "-";
        ruleAss = StringUtils.isEmpty(ruleAss) ? ccNumber : ruleAss + "-" + ccNumber;
        String ruleNameAss = rule.getString("objrulenameass");
        String ccName = costCenter.getLocaleString("name").getLocaleValue() + "-";
        ruleNameAss = StringUtils.isEmpty(ruleNameAss) ? ccName : ruleNameAss + "-" + ccName;

        String[] ruleNumberExt = rule.getString("rulenumberext").split(",");
        String[] ruleNameExt = rule.getString("rulenameext").split(",");
        String srcNum = proBill.getString("billno");
        String srcRow = proBill.getString("entryseq");
        DynamicObject material = costObject.getDynamicObject("material");
        // 主产品
        costObject.set("material", material.getLong("id"));
        String materialNumber = material.getString("number");
        String materialName = material.getString("name");
        String materialModelnum = material.getString("modelnum");

        // Example: prefix "R-CC01-", billno "MO001", entryseq 2, material number "M100" and
        // extension "CR_CPBM" give "R-CC01-MO001-2-M100". "CR_GGXH" would then append the model
        // number.
        String billNo = ruleAss + srcNum + "-" + srcRow;
        if (Arrays.asList(ruleNumberExt).contains("CR_CPBM") && !CadEmptyUtils.isEmpty(materialNumber)) {
            billNo = billNo + "-" + materialNumber;
        }
        if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(materialModelnum)) {
            billNo = billNo + "-" + materialModelnum;
        }
        // 生成Id
        costObject.set("id", DB.genLongId("cad_costobject"));
        costObject.set("costobjectrule", rule.get("id"));
        costObject.set("org", acctOrgId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", rule.getString("sotype"));
        costObject.set("rule", rule.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", rule.getString("biztype"));
        // 设置产品类型
        if (StringUtils.isEmpty(costObject.getString("producttype"))) {
            // A producttype already set on the target is kept; only an empty one is copied from
            // the order row.
            costObject.set("producttype", proBill.get("producttype"));
        }
        // generateObjAndGroup overwrites this weight after the call.
        costObject.set("weight", 1);
        // Billno and name are each cut to their first 255 characters after all parts have been
        // appended.
        if (billNo.length() > 255) {
            billNo = billNo.substring(0, 255);
        }
        costObject.set("billno", billNo);

        String billName = ruleNameAss + srcNum + "-" + srcRow;
        if (Arrays.asList(ruleNameExt).contains("CRN_CPMC") && !CadEmptyUtils.isEmpty(materialName)) {
            billName = billName + "-" + materialName;
        }
        if (Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(materialModelnum)) {
            billName = billName + "-" + materialModelnum;
        }
        if (billName.length() > 255) {
            billName = billName.substring(0, 255);
        }
        costObject.set("name", new LocaleString(billName));
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        // Audit fields are stamped only when the target already has billstatus "C"; this method
        // never sets billstatus.
        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }
        return costObject;
    }

    /**
     * 根据来源单据生成成本核算对象
     *
     * @param acctOrgId  核算组织ID
     * @param costObject  成本核算对象
     * @param ruleItem       成本核算对象规则
     */
    protected DynamicObject generateMeterialCostObjectBySrcBill(Long acctOrgId, DynamicObject costObject, DynamicObject ruleItem) {
        // Builds the number from the material instead of the source line, so no order row is
        // needed. The producenum suffix applies only to the SO business type, and no id is
        // generated here.
        if (costObject == null || ruleItem == null) {
            return null;
        }
        //成本中心
        DynamicObject costCenter = costObject.getDynamicObject("costcenter");
        // Read before the material field is replaced. It feeds the SO suffix of both the number
        // and the name, and the billstatus rule below.
        String srcNo = costObject.getString("producenum");
        String ruleAss = ruleItem.getString("objruleass");
        String ccNumber = costCenter.getString("number") + "-";
        ruleAss = StringUtils.isEmpty(ruleAss) ? ccNumber : ruleAss + "-" + ccNumber;
        String ruleNameAss = ruleItem.getString("objrulenameass");
        String ccName = costCenter.getLocaleString("name").getLocaleValue() + "-";
        ruleNameAss = StringUtils.isEmpty(ruleNameAss) ? ccName : ruleNameAss + "-" + ccName;
        DynamicObject material = costObject.getDynamicObject("material");
        // 主产品
        costObject.set("material", material.getLong("id"));
        String matNumber = material.getString("number");
        String matName = material.getString("name");
        String modelnum = material.getString("modelnum");
        //指定维度
        String[] ruleNumberExt = ruleItem.getString("rulenumberext").split(",");
        String[] ruleNameExt = ruleItem.getString("rulenameext").split(",");
        //成本核算对象编码
        String billNo = ruleAss + matNumber;
        // Example: prefix "CC01-", material "M100", biztype SO and producenum "P7" give
        // "CC01-M100-P7".
        String bizType = ruleItem.getString("biztype");
        if (!CadEmptyUtils.isEmpty(srcNo) && CostObjectEnum.BIZTYPE_SO.getValue().equals(bizType)) {
            billNo = billNo + "-" + srcNo;
        }
        if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(modelnum)) {
            billNo = billNo + "-" + modelnum;
        }
        costObject.set("costobjectrule", ruleItem.get("id"));
        costObject.set("org", acctOrgId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", ruleItem.getString("sotype"));
        costObject.set("rule", ruleItem.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", bizType);
        // For business types other than RO, a non-empty aux property id adds its last five digits
        // to both the number and the name. Example: 1234567890123 adds "-90123", and 42 adds
        // "-42".
        long auxpty = costObject.getLong("auxpty");
        String auxptyIdStr = "";
        if (!CadEmptyUtils.isEmpty(auxpty) && !CostObjectEnum.BIZTYPE_RO.getValue().equals(ruleItem.getString("biztype"))) {
            // 辅助属性取后5位作为后缀
            auxptyIdStr = String.valueOf(auxpty);
            if (auxptyIdStr.length() > 5) {
                auxptyIdStr = auxptyIdStr.substring(auxptyIdStr.length() - 5);
            }
        }

        // The same suffix goes on the number here and on the name below, so the two stay paired
        // when several aux properties share a material.
        if (!CadEmptyUtils.isEmpty(auxptyIdStr)) {
            billNo = billNo + "-" + auxptyIdStr;

        }
        if (billNo.length() > 255) {
            billNo = billNo.substring(0, 255);
        }
        costObject.set("billno", billNo);
        //成本核算对象名称
        String billName = ruleNameAss + matName;
        if (!CadEmptyUtils.isEmpty(srcNo) && CostObjectEnum.BIZTYPE_SO.getValue().equals(bizType)) {
            billName = billName + "-" + srcNo;
        }
        if (Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(modelnum)) {
            billName = billName + "-" + modelnum;
        }
        if (!CadEmptyUtils.isEmpty(auxptyIdStr)) {
            billName = billName + "-" + auxptyIdStr;

        }
        if (billName.length() > 255) {
            billName = billName.substring(0, 255);
        }
        costObject.set("name", new LocaleString(billName));
        // The product type is always forced to "C" and the weight to 1, unlike the order-row
        // variant, which keeps an existing product type.
        costObject.set("producttype", "C");
        costObject.set("weight", 1);
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        // Because && binds tighter than ||, billstatus becomes "A" for every FL rule, and for SO
        // rules only when producenum is empty. The audit stamp below is then skipped for those
        // objects.
        if (CostObjectEnum.BIZTYPE_FL.getValue().equals(ruleItem.getString("biztype")) || CostObjectEnum.BIZTYPE_SO.getValue().equals(ruleItem.getString("biztype"))
                && CadEmptyUtils.isEmpty(srcNo)) {
            costObject.set("billstatus", "A");
        }

        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }
        return costObject;
    }

    /**
     * 根据来源单据生成成本核算对象
     *
     * @param acctOrgId  核算组织ID
     * @param srcBill
     * @param costObject 成本核算对象
     * @param ruleItem       成本核算对象规则
     */
    protected DynamicObject generateDimensionCostObjectBySrcBill(Long acctOrgId, DynamicObject srcBill, DynamicObject costObject, DynamicObject ruleItem,
                                                                 Map<String, Map<String, String>> baseDataInfoMap) {

        // The prefix is the bare cost center number or name, with no rule association and no
        // trailing dash. All further parts come from the rule's dimension lists.
        if (costObject == null || ruleItem == null) {
            return null;
        }

        DynamicObject costCenter = costObject.getDynamicObject("costcenter");
        String ccNumber = costCenter.getString("number");
        String ccName = costCenter.getLocaleString("name").getLocaleValue();

        String ruleNumberExt = ruleItem.getString("rulenumberext");
        String ruleNameExt = ruleItem.getString("rulenameext");

        //成本核算对象编码
        String billNo = getCostObjectNumber(srcBill,costObject,ruleNumberExt,ccNumber,baseDataInfoMap);

        //成本核算对象名称
        String billName = getCostObjectName(srcBill,costObject,ruleNameExt,ccName,baseDataInfoMap);

        if (billNo.length() > 255) {
            billNo = billNo.substring(0, 255);
        }
        costObject.set("billno", billNo);

        if (billName.length() > 255) {
            billName = billName.substring(0, 255);
        }
        costObject.set("name", new LocaleString(billName));

        // Unlike the other variants, a missing material is allowed here and simply left unset.
        DynamicObject material = costObject.getDynamicObject("material");
        if (material != null) {
            costObject.set("material", material.getLong("id"));
        }

        // Rule fields, status, origin, product type "C", weight 1 and creator are set after billno
        // and name, so the dimension helpers read the target's original field values.
        costObject.set("costobjectrule", ruleItem.get("id"));
        costObject.set("org", acctOrgId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", ruleItem.getString("sotype"));
        costObject.set("rule", ruleItem.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", ruleItem.getString("biztype"));
        costObject.set("producttype", "C");
        costObject.set("weight", 1);
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }
        return costObject;
    }

    /**
     * 根据来源单据生成成本核算对象
     *
     * @param acctOrgId  核算组织ID
     * @param srcBill
     * @param costObject 成本核算对象
     * @param ruleItem       成本核算对象规则
     */
    protected DynamicObject generateCostObjectBySrcBill(Long acctOrgId, DynamicObject srcBill, DynamicObject costObject, DynamicObject ruleItem,
                                                                 Map<String, Map<String, String>> baseDataInfoMap) {

        // Like the dimension variant, but the objrule value first extends the cost center prefix.
        // The material field is not converted to an id here.
        if (costObject == null || ruleItem == null) {
            return null;
        }

        DynamicObject costCenter = costObject.getDynamicObject("costcenter");
        String ccNumber = costCenter.getString("number");
        String ccName = costCenter.getLocaleString("name").getLocaleValue();

        String objRule = ruleItem.getString("objrule");
        // CR_SRC appends billno and entryseq, using "null" and "0" when they are missing. CR_COP
        // appends the project number if the lookup has one. Any other value leaves the prefix
        // unchanged. Example: CR_SRC with cost center "CC01", billno "MO001" and seq 3 gives
        // "CC01-MO001-3".
        switch (objRule) {
            case "CR_SRC":
                ccNumber = ccNumber.concat("-") + (srcBill.get("billno") == null ? "null" : srcBill.getString("billno"));
                ccNumber = ccNumber.concat("-") + (srcBill.get("entryseq") == null ? "0" : srcBill.getString("entryseq"));
                ccName = ccName.concat("-") + (srcBill.get("billno") == null ? "null" : srcBill.getString("billno"));
                ccName = ccName.concat("-") + (srcBill.get("entryseq") == null ? "0" : srcBill.getString("entryseq"));
                break;

            case "CR_COP":
                // The name prefix also gets the project number, read from the key set, not the
                // project name.
                Map<String, String> projectnumber = baseDataInfoMap.get("projectnumber@" + costObject.getString("projectnumber"));
                if (CadEmptyUtils.isEmpty(projectnumber)) { //成本核算对象没有项目编码
                    break;
                }
                ccNumber = ccNumber.concat("-") + projectnumber.keySet().iterator().next();
                ccName = ccName.concat("-") + projectnumber.keySet().iterator().next();
                break;
            default:
                break;

        }

        // The dimension lists are applied after the objrule prefix, so CR_SRC with a "CP"
        // dimension and material number "M100" gives "CC01-MO001-3-M100".
        String ruleNumberExt = ruleItem.getString("rulenumberext");
        String ruleNameExt = ruleItem.getString("rulenameext");

        //成本核算对象编码
        String billNo = getCostObjectNumber(srcBill,costObject,ruleNumberExt,ccNumber,baseDataInfoMap);

        //成本核算对象名称
        String billName = getCostObjectName(srcBill,costObject,ruleNameExt,ccName,baseDataInfoMap);

        if (billNo.length() > 255) {
            billNo = billNo.substring(0, 255);
        }
        costObject.set("billno", billNo);

        if (billName.length() > 255) {
            billName = billName.substring(0, 255);
        }
        costObject.set("name", new LocaleString(billName));


        costObject.set("costobjectrule", ruleItem.get("id"));
        costObject.set("org", acctOrgId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", ruleItem.getString("sotype"));
        costObject.set("rule", ruleItem.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", ruleItem.getString("biztype"));
        costObject.set("producttype", "C");
        costObject.set("weight", 1);
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }
        return costObject;
    }

    /**
     * 获取基础资料信息Map
     */
    protected Map<String,Map<String, String>> getBaseDataInfoMap(List<DynamicObject> targetBillColls, Set<String> objectFields) {

        // Returns a map keyed "type@id" whose value holds one number-to-name entry. An empty bill
        // list returns an empty mutable map without querying.
        Map<String,Map<String, String>> dataInfoMap = new HashMap<>(16);

        if(CadEmptyUtils.isEmpty(targetBillColls)){
            return dataInfoMap;
        }

        Set<Long> matIds = new HashSet<>(10);
        Set<Long> pzIds = new HashSet<>(10);
        Set<Long> gzIds = new HashSet<>(10);
        Set<Long> xmIds = new HashSet<>(10);

        // Field names are matched by substring, so a field whose name contains several of the four
        // words contributes its value to several id sets.
        for (DynamicObject targetBillColl : targetBillColls) {
            for (String objectField : objectFields) {
                // Material ids are read through the field's ".id" path, while the other three are
                // read from the field itself.
                if(objectField.contains("material")){
                    matIds.add(targetBillColl.getLong(objectField + ".id"));
                }

                if(objectField.contains("configuredcode")){
                    pzIds.add(targetBillColl.getLong(objectField));
                }

                if(objectField.contains("tracknumber")){
                    gzIds.add(targetBillColl.getLong(objectField));
                }

                if(objectField.contains("projectnumber")){
                    xmIds.add(targetBillColl.getLong(objectField));
                }
            }
        }

        // Material is matched on masterid. The other three entities use their number as the name,
        // so lookups for them return the number for both the number and the name.
        DataSet matDataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_material", "masterid as id,number,name,'material' as type",
                new QFilter[]{new QFilter("masterid","in",matIds)}, null);

        DataSet pzDataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_configuredcode", "id,number,number as name,'configuredcode' as type",
                new QFilter[]{new QFilter("id","in",pzIds)}, null);

        DataSet gzDataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_tracknumber", "id,number,number as name,'tracknumber' as type",
                new QFilter[]{new QFilter("id","in",gzIds)}, null);

        DataSet xmDataSet =  QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_project", "id,number,number as name,'projectnumber' as type",
                new QFilter[]{new QFilter("id","in",xmIds)}, null);
        // The four queries select the same columns (id, number, name, type) so they can be unioned
        // into one result set.
        DataSet dataSet = matDataSet.union(new DataSet[]{pzDataSet, gzDataSet, xmDataSet});

        if(dataSet.isEmpty()){
            return dataInfoMap;
        }


        while (dataSet.hasNext()){
            Row row = dataSet.next();
            if(row == null){
                continue;
            }
            // A later row with the same type and id replaces the earlier entry.
            Map<String, String> info = new HashMap<>(2);
            info.put(row.getString("number"), row.getString("name"));
            dataInfoMap.put(row.getString("type")+"@"+row.getString("id"),info);
        }

        return dataInfoMap;
    }

    /**
     * 获取基础资料信息Map
     */
    protected Map<String,Map<String, String>> getBaseDataInfoMap(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, String> configMappingMap, String sourceBillEntry) {

        // Builds the same "type@id" map as the list variant, but keyed by the cost object's target
        // field names and filled from the source bill. It returns an empty map when either input
        // map is empty.
        Map<String,Map<String, String>> dataInfoMap = new HashMap<>(16);

        if(CadEmptyUtils.isEmpty(srcAndTargetBillsMap) || CadEmptyUtils.isEmpty(configMappingMap)){
            return dataInfoMap;
        }

        Set<Long> srcIds = new HashSet<>(10);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject source = srcAndTargetBills.getKey();
            srcIds.add(source.getLong("id"));
        }

        Set<String> costSelectFieldSet = new HashSet<>(10);
        Set<String> selectFieldSet = new HashSet<>(10);
        // 来源单的实体类型
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillEntry);
        // Only mapped source fields that are basedata or multi-basedata properties are kept. Flex
        // properties are skipped, and the costcenter mapping is always skipped.
        for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
            String targetField = configMapping.getKey();
            if("costcenter".equals(targetField)){
                continue;
            }
            String srcField = configMapping.getValue();
            // For "entry.field" paths the property is looked up by its second segment. An unknown
            // name raises a KDBizException that quotes the full path. Paths longer than two
            // segments are kept only when that segment is "material".
            if (srcField.contains(".")) {
                String[] split = srcField.split("\\.");
                String entryEntity = split[0];
                String field = split[1];
                IDataEntityProperty property = mainEntityType.findProperty(field);
                if (property == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("查找源单字段类型失败，源单字段标识“%s”。",
                            "BaseImportDataAction_53", "macc-cad-mservice", new Object[]{}), srcField));
                }
                // Each kept source field is selected together with its ".number" and ".name"
                // columns, so one query over all source ids returns everything needed.
                if (FlexProp.class.isAssignableFrom(property.getClass())
                        || (split.length > 2 && !"material".equals(field))
                        || (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp))) {
                    continue;
                }
                selectFieldSet.add(srcField);
                // 需要补充信息时需要取name和number
                selectFieldSet.add(srcField + ".number");
                selectFieldSet.add(srcField + ".name");
                costSelectFieldSet.add(targetField);
            } else {
                // Plain source fields go through the same type filter, but no exception is raised
                // for them.
                IDataEntityProperty property = mainEntityType.findProperty(srcField);
                if (FlexProp.class.isAssignableFrom(property.getClass())
                        || (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp))) {
                    continue;
                }
                selectFieldSet.add(srcField);
                // 需要补充信息时需要取name和number
                selectFieldSet.add(srcField + ".number");
                selectFieldSet.add(srcField + ".name");
                costSelectFieldSet.add(targetField);
            }
        }

        String selectFields = String.join(",", selectFieldSet);
        // All source bill ids come from the keys of srcAndTargetBillsMap. The target bills are not
        // read here.
        DataSet dataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", sourceBillEntry, selectFields, new QFilter[]{new QFilter("id", "in", srcIds)}, null);

        if(dataSet.isEmpty()){
            return dataInfoMap;
        }

        MainEntityType costObjectMainEntityType = EntityMetadataCache.getDataEntityType("cad_costobject");

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            // The first row seen for a given value wins, and later rows with the same key are
            // skipped.
            for (String targetField : costSelectFieldSet) {
                String srcField = configMappingMap.get(targetField);
                Map<String, String> getMap = dataInfoMap.get(targetField + "@" + row.getString(srcField));
                if (getMap != null) {
                    continue;
                }
                // The target field must also be basedata on cad_costobject, and rows with an empty
                // source value are skipped.
                IDataEntityProperty property = costObjectMainEntityType.findProperty(targetField);
                if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)) {
                    continue;
                }
                if(CadEmptyUtils.isEmpty(row.getString(srcField))){
                    continue;
                }
                Map<String, String> info = new HashMap<>(2);
                // An empty name falls back to the number. Example: target "material" with value
                // 555, number "M100" and empty name gives "material@555" mapped to {"M100":
                // "M100"}.
                info.put(row.getString(srcField + ".number"), CadEmptyUtils.isEmpty(row.getString(srcField + ".name")) ? row.getString(srcField + ".number") : row.getString(srcField + ".name"));
                dataInfoMap.put(targetField + "@" + row.getString(srcField), info);
            }
        }
        return dataInfoMap;
    }

    /**
     * 获取成本核算对象编码
     */
    protected String getCostObjectNumber(DynamicObject srcBill,DynamicObject costObject,String dimension,String targetStr,Map<String,Map<String, String>> baseDataInfoMap){
        // Appends "-value" for each comma-separated dimension, in the order listed. An empty
        // dimension returns the prefix unchanged. Example: prefix "CC01", dimensions
        // "YDDH,YDHH,PH", billno "MO001", seq 2 and lot "L9" give "CC01-MO001-2-L9".
        if(CadEmptyUtils.isEmpty(dimension)){
            return targetStr;
        }
        //成本核算对象编码
        String[] dimensionStr = dimension.split(",");
        for (String dim : dimensionStr) {
            // Tokens are matched exactly, so spaces around commas send a token to the default
            // branch.
            switch (dim) {
                case "YDDH":
                    targetStr = targetStr.concat("-") + (srcBill.get("billno") == null ? "null" : srcBill.getString("billno"));
                    break;
                case "YDHH":
                    targetStr = targetStr.concat("-") + (srcBill.get("entryseq") == null ? "0" : srcBill.getString("entryseq"));
                    break;
                case "CP":
                    // Lookup-based dimensions add the number from the "type@id" map and are
                    // skipped when the map has no entry. A one-entry map makes iterator().next()
                    // well defined.
                    Map<String, String> material = baseDataInfoMap.get("material@" + costObject.getString("material.id"));
                    if(material == null){
                        break;
                    }
                    targetStr = targetStr.concat("-") + material.keySet().iterator().next();
                    break;
                case "CR_XMH":
                case "XMH":
                    Map<String, String> projectnumber = baseDataInfoMap.get("projectnumber@" + costObject.getString("projectnumber"));
                    if (projectnumber == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + projectnumber.keySet().iterator().next();
                    break;
                case "GZH":
                    Map<String, String> tracknumber = baseDataInfoMap.get("tracknumber@" + costObject.getString("tracknumber"));
                    if (tracknumber == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + tracknumber.keySet().iterator().next();
                    break;
                case "PZH":
                    Map<String, String> configuredcode = baseDataInfoMap.get("configuredcode@" + costObject.getString("configuredcode"));
                    if (configuredcode == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + configuredcode.keySet().iterator().next();
                    break;
                case "SCBH":
                    // producenum and lot are appended raw, so a missing value adds "-null" through
                    // string concatenation.
                    targetStr = targetStr.concat("-") + costObject.getString("producenum");
                    break;
                case "PH":
                    targetStr = targetStr.concat("-") + costObject.getString("lot");
                    break;
                default:
                    // Any other non-empty token is treated as a field name on the cost object. It
                    // adds the looked-up number under "field@value" when present, otherwise the
                    // raw field value. Empty tokens, such as those from ",,", add nothing.
                    if(!CadEmptyUtils.isEmpty(dim)){
                        String dimValue = costObject.getString(dim);
                        Map<String, String> baseDataInfo = baseDataInfoMap.get(dim + "@" + dimValue);
                        if(CadEmptyUtils.isEmpty(baseDataInfo)){
                            targetStr = targetStr.concat("-") + costObject.getString(dim);
                        } else {
                            targetStr = targetStr.concat("-") + baseDataInfo.keySet().iterator().next();
                        }
                    }
                    break;
            }
        }
        return targetStr;
    }

    /**
     * 获取成本核算对象名称
     */
    protected String getCostObjectName(DynamicObject srcBill,DynamicObject costObject,String dimension,String targetStr,Map<String,Map<String, String>> baseDataInfoMap){
        // Same walk as getCostObjectNumber, but lookup-based dimensions add the map's value
        // instead of its key.
        if(CadEmptyUtils.isEmpty(dimension)){
            return targetStr;
        }
        //成本核算对象名称
        String[] dimensionStr = dimension.split(",");
        for (String dim : dimensionStr) {
            switch (dim) {
                case "YDDH":
                    targetStr = targetStr.concat("-") + (srcBill.get("billno") == null ? "null" : srcBill.getString("billno"));
                    break;
                case "YDHH":
                    targetStr = targetStr.concat("-") + (srcBill.get("entryseq") == null ? "0" : srcBill.getString("entryseq"));
                    break;
                case "CP":
                    Map<String, String> material = baseDataInfoMap.get("material@" + costObject.getString("material.id"));
                    if(material == null){
                        break;
                    }
                    // Names use the basedata name where numbers use the number.
                    targetStr = targetStr.concat("-") + material.values().iterator().next();
                    break;
                // The name list accepts CRN_XMH where the number list accepts CR_XMH. Both also
                // accept XMH.
                case "CRN_XMH":
                case "XMH":
                    Map<String, String> projectnumber = baseDataInfoMap.get("projectnumber@" + costObject.getString("projectnumber"));
                    if (projectnumber == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + projectnumber.values().iterator().next();
                    break;
                case "GZH":
                    Map<String, String> tracknumber = baseDataInfoMap.get("tracknumber@" + costObject.getString("tracknumber"));
                    if (tracknumber == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + tracknumber.values().iterator().next();
                    break;
                case "PZH":
                    Map<String, String> configuredcode = baseDataInfoMap.get("configuredcode@" + costObject.getString("configuredcode"));
                    if (configuredcode == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + configuredcode.values().iterator().next();
                    break;
                case "SCBH":
                    targetStr = targetStr.concat("-") + costObject.getString("producenum");
                    break;
                case "PH":
                    targetStr = targetStr.concat("-") + costObject.getString("lot");
                    break;
                default:
                    if(!CadEmptyUtils.isEmpty(dim)){
                        String dimValue = costObject.getString(dim);
                        Map<String, String> baseDataInfo = baseDataInfoMap.get(dim + "@" + dimValue);
                        if(CadEmptyUtils.isEmpty(baseDataInfo)){
                            targetStr = targetStr.concat("-") + costObject.getString(dim);
                        } else {
                            targetStr = targetStr.concat("-") + baseDataInfo.values().iterator().next();
                        }
                    }
                    break;
            }
        }
        return targetStr;
    }

    /**
     * 更新产品组和主产品成本核算对象ID
     *
     * @param productGroup  产品组
     * @param costObject    成本核算对象
     * @param mainObjId     主产品成本核算对象ID
     */
    protected void updateInfo(DynamicObject productGroup, DynamicObject costObject, Long mainObjId, DynamicObject orgDy) {
        // 找到产品组时设置产品组信息
        if (productGroup != null) {
            // Only acts when a product group is present; otherwise the cost object gets no product
            // group or mainproobj here. The group takes its org from the cost object and createorg
            // from the loaded org.
            productGroup.set("org", costObject.get("org"));
            productGroup.set("createorg", orgDy);
            costObject.set("productgroup", productGroup.get("id"));
            // A null producttype becomes "C". A non-"C" object with a main object id is linked to
            // it through mainproobj.
            if (costObject.get("producttype") == null) {
                costObject.set("producttype", "C");
            } else if (!"C".equals(costObject.get("producttype")) && !CadEmptyUtils.isEmpty(mainObjId)) {
                costObject.set("mainproobj", mainObjId);
            }
            // 判断新增或者编辑
            String number = productGroup.getString("number");
            // A group with no number yet is treated as new and gets the cost object's createtime
            // as its own createtime. The modify fields are set in every case.
            if (StringUtils.isEmpty(number)) {
                productGroup.set("createtime", costObject.get("createtime"));
            }
            productGroup.set("modifytime", costObject.get("createtime"));
            // The request's user id string is parsed to a long for the modifier field.
            productGroup.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        }
    }

    /**
     * 保存
     *
     * @param saveItems 保存数据
     */
    protected void save(List<DynamicObject> saveItems) {
        // An empty list returns without touching the response info or the add counter.
        if (saveItems.isEmpty()) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_costobject");
        // All items are saved in one call as cad_costobject, whichever entity they came from.
        SaveServiceHelper.save((IDataEntityType) type, saveItems.toArray(new DynamicObject[0]));

        this.getCostObjectContext().getResponseInfo().put("type", "success");

        // The add counter grows by the number of items passed, counting every saved object.
        this.getCostObjectContext().setAddNum(this.getCostObjectContext().getAddNum() + saveItems.size());
    }
}
