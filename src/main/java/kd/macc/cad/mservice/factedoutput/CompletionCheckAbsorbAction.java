/*
 * Collects, for the "sca" app only, the completion bills found for the accounting org, the cost
 * centers and the manufacturing orgs, and keeps those the absorb helper reports as not yet
 * absorbed. It then loads them as cad_factnedoutputbill records and builds a resource absorb bill
 * for each matching key of acctManuOrgCosttype. Bills are saved in batches of 2000. The three
 * constructor arguments are the shared inputs, and costTypeMatOutPrice is also written to during
 * the build.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Title: CompletionCheckAbsorbAction
 * @Description: 检查在制资源归集状态
 */
public class CompletionCheckAbsorbAction extends AbstractCompletionAction {

    private List<Long> costCenters;
    /**
     * Keys have the form "costAccount-manuOrg" and are split on "-"; the value is the cost type
     * used to pick the prices in costTypeMatOutPrice.
     */
    private Map<String, Long> acctManuOrgCosttype;
    /**
     * Maps cost type to material to outsourcing prices; genResourceAbsorb adds empty price sets to
     * it, so the caller's map changes.
     */
    private Map<Long, Map<Long, Set<OutSourcePrice>>> costTypeMatOutPrice;

    public CompletionCheckAbsorbAction(List<Long> costCenters, Map<String, Long> acctManuOrgCosttype, Map<Long, Map<Long, Set<OutSourcePrice>>> costTypeMatOutPrice) {
        this.costCenters = costCenters;
        this.acctManuOrgCosttype = acctManuOrgCosttype;
        this.costTypeMatOutPrice = costTypeMatOutPrice;
    }

    @Override
    protected void doExecute() {
        CompletionContext completionContext = getCompletionContext();
        CompletionArgs completionArgs = completionContext.getCompletionArgs();

        Long orgId = completionArgs.getAcctOrgId();
        List<Long> manuOrgs = completionArgs.getManuOrgs();
        String appNum = completionArgs.getAppNum();

        // Any other app number leaves this step with nothing to do.
        if ("sca".equals(appNum)) {
            // 检查是否存在完工资源待归集单据
            List<Long> completionIds = getExistsCompletBillIds(orgId, costCenters, manuOrgs, "im_mdc_omcmplinbill",
                    appNum, completionArgs.getCollectParamMap(), 0l, null);
            Set<Long> unAbsorbBills = getUnAbsorbBills(completionIds);
            genResourceAbsorb(unAbsorbBills);
        }
    }

    /**
     * 生成资源归集单
     *
     * @param unAbsorbBills 完工单据
     */
    private void genResourceAbsorb(Set<Long> unAbsorbBills){
        if (!unAbsorbBills.isEmpty()){
            // Each partition is loaded and saved on its own; 4500 ids give batches of 2000, 2000
            // and 500.
            List<List<Long>> partitions = Lists.partition(new ArrayList<>(unAbsorbBills), 2000);
            for (List<Long> partition : partitions) {
                List<DynamicObject> outPutAbsorbList = new ArrayList<>(10);
                DynamicObject[] completions = BusinessDataServiceHelper.load(partition.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cad_factnedoutputbill"));
                for (DynamicObject targetBill : completions){

                    // One bill can produce several absorb bills, one for each key that matches its
                    // manufacturing org.
                    for (Map.Entry<String, Long> ele : acctManuOrgCosttype.entrySet()){
                        String[] split = ele.getKey().split("-");
                        Long costaccount = Long.valueOf(split[0]);
                        Long manuorg = Long.valueOf(split[1]);

                        if (manuorg != 0 && !manuorg.equals(targetBill.getLong("manuorg.id"))){
                            continue;
                        }

                        Long costtype = ele.getValue();
                        Long material = targetBill.getLong("material.id");

                        Map<Long, Set<OutSourcePrice>> materialAndOutPrice = costTypeMatOutPrice.get(costtype);
                        // A material with no prices gets an empty set stored in the shared map, so
                        // later bills for the same cost type and material reuse that set.
                        Set<OutSourcePrice> outSourcePrices = materialAndOutPrice.computeIfAbsent(material, v -> new HashSet<>(16));

                        DynamicObject resourceAbsorb = buildResourceAbsorbBill(targetBill, targetBill.getDynamicObjectCollection("entryentity"), costaccount, outSourcePrices);
                        // A null result or an absorb bill with no entries is dropped, so only
                        // bills with rows are saved.
                        if(resourceAbsorb == null) {
                            continue;
                        }

                        DynamicObjectCollection entryEntities = resourceAbsorb.getDynamicObjectCollection("entryentity");
                        if (!CadEmptyUtils.isEmpty(entryEntities)){
                            outPutAbsorbList.add(resourceAbsorb);
                        }
                    }

                }
                if (!CadEmptyUtils.isEmpty(outPutAbsorbList)){
                    SaveServiceHelper.save(outPutAbsorbList.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * 过滤出未归集的完工单据id
     *
     * @param existCompletions 完工单据id
     * @return 未归集的完工单据id
     */
    private Set<Long> getUnAbsorbBills(List<Long> existCompletions) {
        // Null or empty input returns an empty set; ids are sent to the helper 2000 at a time, and
        // the set merges any duplicates.
        Set<Long> unAbsorbIds = new HashSet<>(32);
        if (!CadEmptyUtils.isEmpty(existCompletions)){
            List<List<Long>> partitions = Lists.partition(existCompletions, 2000);
            for (List<Long> partition : partitions) {
                unAbsorbIds.addAll(ResourceAbsorbHelper.getUnAbsorbResource(partition));
            }
        }
        return unAbsorbIds;
    }
}
