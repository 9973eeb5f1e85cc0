/*
 * Saves the resource-usage collection bills that earlier steps gathered into the shared
 * ResourceUseContext. It first deletes or reverts the historical bills whose ids the context marks
 * for deletion. Then it saves the imported bills, with validation or directly, splitting large
 * lists into batches. It next saves the absorb list in chunks and writes the success count to the
 * collect report. The context's delete-id set, import bill list and absorb list must be filled
 * before doExecute runs.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * <p>
 * 保存资源耗用量归集单
 * </p>
 *
 */
public class CompletionSaveAction extends AbstractResourceUseAction {
    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        // 保存资源耗用量归集单
        getResourceUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的资源耗用量归集单。", "CompletionSaveAction_16", "macc-cad-mservice", new Object[0]));
        // Reports progress as step 5 of 7 in the collection run.
        refreshProgress(ResManager.loadKDString("保存归集到的资源耗用量归集单。", "CompletionSaveAction_16", "macc-cad-mservice", new Object[0]), 5, 7, false);

        /*
         * 存在历史资源归集单
         */
        Set<Long> needDelIdSet = getResourceUseContext().getNeedDelIdSet();
        // The helper is called only when at least one historical bill id is marked; an empty set
        // skips it.
        if (!needDelIdSet.isEmpty()) {
            ResourceAbsorbHelper.delOrRevertEntity(needDelIdSet, "sca_resourceuse", "sca", new HashSet<>(0), Sets.newHashSet("facthour", "factuse"));

        }

        List<DynamicObject> resourceBills = getResourceUseContext().getImportBillList();
        List<DynamicObject> resourceAbsorbList = getResourceUseContext().getResourceAbsorbList();

        final List<String> billNos = resourceBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
        logger.info("资源耗用量归集内部系统引入-引入的归集单编号：{}", billNos);

        // 是否保存时校验
        boolean saveValidate = "1".equals(CadBgParamUtils.getCadBgParamForString("resuseImportSaveValid", "1"));

        int saveSize = resourceBills.size(); // 保存单据总数
        int batchSize = 300;// 批量保存大小
        int successSize = 0;
        // Up to 900 bills (3 × 300) are saved in a single call; only larger lists are split into
        // batches.
        if (saveSize <= batchSize * 3) {
            if (saveValidate) { // 获取保存时是否进行校验
                successSize += save(resourceBills, getResourceUseContext().getCollectReport());
            } else {
                Object[] obj = SaveServiceHelper.save(resourceBills.toArray(new DynamicObject[0]));
                // A null result from the direct save counts as zero successes.
                successSize += obj == null ? 0 : obj.length;
            }
        } else {
            // Example: 1000 bills give 1000 / 300 + 1 = 4 batches, [0,300), [300,600), [600,900),
            // and the last is stretched to end at 1000.
            int batchCount = saveSize / batchSize + 1;

            for (int i = 0; i < batchCount; i++) {
                int startCount = i * batchSize;
                int endCount = (i + 1) * batchSize;
                if (i == batchCount - 1) {
                    endCount = saveSize;
                }
                // subList is a view over resourceBills, so that list must not be structurally
                // changed while the batches are saved.
                List<DynamicObject> batchBillList = resourceBills.subList(startCount, endCount);

                if (saveValidate) { // 获取保存时是否进行校验
                    successSize += save(batchBillList, getResourceUseContext().getCollectReport());
                } else {
                    Object[] obj = SaveServiceHelper.save(batchBillList.toArray(new DynamicObject[0]));
                    successSize += obj == null ? 0 : obj.length;
                }
            }
        }

        if (!resourceAbsorbList.isEmpty()) {
            // Absorb bills are saved without validation in partitions of 300, and their results
            // are not added to successSize.
            List<List<DynamicObject>> partition = Lists.partition(resourceAbsorbList, batchSize);
            for (List<DynamicObject> saveObj : partition) {
                SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
            }
        }

        // The reported count covers only the imported resource-usage bills, not the absorb bills.
        getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("%s条资源耗用量归集单保存成功。", "CompletionSaveAction_23", "macc-cad-mservice", new Object[0]), successSize));
    }
}
