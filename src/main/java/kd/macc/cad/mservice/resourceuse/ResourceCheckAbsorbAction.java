/*
 * Generates expense-absorb cost bills, for the "sca" application only, for resource-usage bills
 * that do not have one yet. Candidate ids come from the DataSet passed to the constructor and are
 * filtered through ResourceAbsorbHelper.getUnAbsorbResource in chunks of 20000. They are then
 * loaded in chunks sized by a parameter (default 9000). For each chunk it maps manufacturing orgs
 * to cost types, picks a priced resource per bill, and calls createResourceAbsorbBill with one
 * ResourceAbsorbParam shared across all chunks. The bills gathered in that param's save list are
 * saved once, at the end.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.ResourceAbsorbParam;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <p>
 * 检查是否自动生成资源摊销表
 * </p>
 *
 */
public class ResourceCheckAbsorbAction  extends AbstractResourceUseAction {

    private static final Log logger = LogFactory.getLog(ResourceCheckAbsorbAction.class);

    /**
     * Kept as given by the constructor and read only inside doExecute, when the application number
     * is "sca".
     */
    private DataSet existResource;
    public ResourceCheckAbsorbAction(DataSet existsResourceCopy) {
        this.existResource=existsResourceCopy;
    }

    @Override
    protected void doExecute() {
        ResourceUseArgs resourceUseArgs = getResourceUseContext().getResourceUseArgs();
        String appNum = resourceUseArgs.getAppNum();
        if ("sca".equals(appNum)) {
            // For any other application number the DataSet is never iterated and nothing is
            // generated.
            Set<Long> resourceUseIds= getUnGenAbsorbResource(existResource); // 获取未生成费用吸收成本单的 耗用量单据，已生成不重复生成
            genResourceAbsorb(resourceUseIds);
        }
    }

    private void genResourceAbsorb(Set<Long> resourceUseIds) {
        if(!CadEmptyUtils.isEmpty(resourceUseIds)) {
            // The chunk size comes from the cad parameter resourceUseIdsPartition and is 9000 when
            // unset.
            int resourceUseIdsPartition = CadBgParamUtils.getCadParamForInt("resourceUseIdsPartition", 9000);
            List<List<Long>> partitions = Lists.partition(new ArrayList<>(resourceUseIds), resourceUseIdsPartition);
            ResourceAbsorbParam resourceSbsParam = new ResourceAbsorbParam();
            // Cost and period data are built once from the accounting org, before the loop, so
            // every chunk shares them.
            ResourceAbsorbHelper.buildCostAndPeriod(getResourceUseContext().getResourceUseArgs().getAcctOrgId(), resourceSbsParam);
            for (List<Long> partition : partitions) {
                QFilter idQf = new QFilter("id", "in", partition);
                DynamicObject[] resoureUses = BusinessDataServiceHelper.load("sca_resourceuse",
                        "id,bizdate,costcenter,bookdate,pricedate,description,manuorg,resource,billno,"
                        + "workcenter,entryentity.material,entryentity.auxpty,entryentity.workhour,entryentity.facthour,"
                        + "entryentity.factuse,entryentity.factbatch,entryentity.opra,entryentity.seq,entryentity.costobject,"
                        + "route,processseq,operationno", new QFilter[] { idQf }, null);

                Set<Long> manuOrgs = new HashSet<>(5);
                Set<Long> resources = new HashSet<>(16);
                for (DynamicObject resourceUse : resoureUses) {
                    manuOrgs.add(resourceUse.getLong("manuorg.id"));
                    resources.add(resourceUse.getLong("resource.id"));
                }

                Set<Long> costTypes = new HashSet<>(5);
                Map<Long, Long> manuOrgCostTypeMap = getCostTypeMap(
                        getResourceUseContext().getResourceUseArgs().getAcctOrgId(), manuOrgs);
                for (Map.Entry<Long, Long> entry : manuOrgCostTypeMap.entrySet()) {
                    costTypes.add(entry.getValue());
                }

                // The rule plan is replaced on each chunk with the plan for that chunk's cost
                // types only.
                resourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(costTypes));
                Map<String, List<DynamicObject>> resourceMap = ResourceAbsorbHelper.getResourceMap(costTypes, resources,
                        null);

                // Keyed by bill number. Bills without a cost type or a priced resource are logged
                // and left out, and a repeated bill number overwrites the earlier entry.
                Map<String, DynamicObject> resultMap = new HashMap<>(16);
                for (DynamicObject resourceUse : resoureUses) {
                    Long costType = manuOrgCostTypeMap.get(resourceUse.getLong("manuorg.id"));
                    if (costType == null) {
                        logger.info("资源耗用量归集_未根据生产组织找到对应的成本类型_生产组织==>{},源单编号==>{}", resourceUse.getLong("manuorg.id"),
                                resourceUse.getString("billno"));
                        continue;
                    }
                    DynamicObject resourceObj = ResourceAbsorbHelper.getResourceByPriceRule(costType, resourceUse,
                            resourceMap, resourceSbsParam);
                    if (resourceObj == null) {
                        logger.info("资源耗用量归集_未根据源单找到对应的资源标准费用价目表,源单编号==>{}", resourceUse.getString("billno"));
                        continue;
                    }
                    resultMap.put(resourceUse.getString("billno"), resourceObj);
                }

                // Replaces the previous chunk's map, so createResourceAbsorbBill sees only this
                // chunk's pricing.
                resourceSbsParam.setResourceMap(resultMap);

                for (DynamicObject resoureUse : resoureUses) {
                    DynamicObjectCollection entryEntity = resoureUse.getDynamicObjectCollection("entryentity");
                    // The cost object is taken from the entry only when the bill has exactly one entry row;
                    // otherwise it is cleared.
                    long costObjectId = 0L;
                    if (entryEntity != null && entryEntity.size() == 1) {
                        DynamicObject dynamicObject = entryEntity.get(0);
                        costObjectId = dynamicObject.getLong("costobject.id");
                    }
                    // Set on the shared param right before each bill, so every call sees that
                    // bill's own cost object, or 0 when the bill does not have exactly one entry
                    // row.
                    resourceSbsParam.setCostObject(costObjectId);

                    boolean flag = createResourceAbsorbBill(getResourceUseContext(), null,
                            resoureUse, resourceSbsParam);
                    // A false result is only logged; the loop goes on with the next bill.
                    if (!flag) {
                        logger.info("资源归集单编号:{}生成费用吸收成本单失败!", resoureUse.getString("billno"));
                    }
                }
            }

            // A single save after all chunks, so the param's save list keeps growing across
            // chunks; an empty list saves nothing.
            if (!CadEmptyUtils.isEmpty(resourceSbsParam.getSaveList())) {
                SaveServiceHelper.save(resourceSbsParam.getSaveList().toArray(new DynamicObject[0]));
            }
        }
    }


    /**
     * Makes one helper lookup per manufacturing org. Orgs with no cost type are left out of the
     * map, which is why genResourceAbsorb gets null for them and skips their bills.
     */
    private Map<Long, Long> getCostTypeMap(Long orgId, Set<Long> manuOrgs) {
        Map<Long, Long> map = new HashMap<>();

        for (Long manuOrg : manuOrgs) {
            DynamicObject dynamicObject = ResourceAbsorbHelper.getCostTypeByOrg(orgId, manuOrg);
            if (dynamicObject != null) {
                logger.info("资源耗用量归集根据生产组织找到成本类型,生产组织==>{},成本类型==>{}", manuOrg, dynamicObject.getString("name"));
                map.put(manuOrg, dynamicObject.getLong("costType"));
            }
        }

        return map;
    }


    /**
     * 获取未生成资源摊销表的资源耗用量单据
     *
     * @param existsResourceCopy
     *            应引入资源耗用量单据
     * @return Set<Long>
     */
    private Set<Long> getUnGenAbsorbResource(DataSet existsResourceCopy) {
        Set<Long> unAbsorbResource = new HashSet<>(128);
        Set<Long> rangedResourceIds = getRangedResource(existsResourceCopy);
        if (!CadEmptyUtils.isEmpty(rangedResourceIds)) {

            // Ids are checked in fixed chunks of 20000; for example, 45000 ids give three calls of
            // 20000, 20000 and 5000.
            List<List<Long>> partitions = Lists.partition(new ArrayList<>(rangedResourceIds),  20000);

            for (List<Long> partition : partitions) {
                unAbsorbResource.addAll(ResourceAbsorbHelper.getUnAbsorbResource(partition));
            }

        }

        return unAbsorbResource;
    }


    /**
     * 应引入资源耗用量单据范围
     * 
     * @param existsResourceCopy 应引入资源耗用量单据
     * @return Set<Long>
     */
    private Set<Long> getRangedResource(DataSet existsResourceCopy) {
        Set<Long> resourceUseIds = new HashSet<>(32);
        // A null or empty DataSet yields an empty set, so genResourceAbsorb does nothing.
        if (existsResourceCopy != null && !existsResourceCopy.isEmpty()) {
            for (Row row : existsResourceCopy) {
                // Repeated ids in the DataSet collapse into one entry of the set.
                Long resourceUseId = row.getLong("id");
                resourceUseIds.add(resourceUseId);
            }
        }
        return resourceUseIds;
    }


}
