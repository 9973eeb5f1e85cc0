/*
 * Records cost-roll change entries for router setting records. It loads the settings by key and
 * skips any whose router type is not A. Each material entry of a kept setting becomes its own
 * change record, keyed by the entry's material master id. The batch is then saved in one call.
 */
package kd.macc.cad.mservice.calcdatachange.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.calcdatachange.AbstractBaseCalcDataChangeService;

/**
 * ClassName: RouterSettingDataChangeServiceImpl
 * Description: 工艺路线设置基础资料的变更数据记录服务实现类
 */
public class RouterSettingDataChangeServiceImpl extends AbstractBaseCalcDataChangeService {

    @Override
    public List<String> getPropertiesByEntity(String entityName) {
        // Adds entry-level paths so the material entries and their key columns come back with each
        // loaded setting.
        List<String> propertyList = super.getPropertiesByEntity(entityName);
        propertyList.add("number");
        propertyList.add("materialentry.material");
        propertyList.add("materialentry.keycol");
        propertyList.add("materialentry.keycolid");
        propertyList.add("routertype");
        return propertyList;
    }

    @Override
    public int saveChangedDatasBySource(String entityName, List<Object> pks, String opKey) {
        // Throws a localized error for an entity or operation outside the change-record scope
        // before loading anything.
        if (!checkDataValid(entityName, opKey)) {
            throw new KDBizException(String.format(ResManager.loadKDString("基础资料“%1$s”或操作“%2$s”不属于卷算变更记录范围，请检查。",
                    "RouterSettingDataChangeServiceImpl_1", "macc-cad-mservice", new Object[0]),
                    entityName, opKey));
        }
        DynamicObject[] datas = this.getDynamicObjectsByPks(entityName, pks);
        List<DynamicObject> calcChangedDatas = new ArrayList<>(datas.length);
        Date time = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject data : datas) {
            // 路线类型为A的才保存到卷算变更记录
            if("A".equals(data.getString("routertype"))){
                // A type A setting with an empty material entry list adds nothing, so the saved
                // count can be 0 even for valid settings.
                calcChangedDatas.addAll(this.batchCreateNewChangedDataByEntry(data,
                        data.getDynamicObjectCollection("materialentry"), opKey, time, userId));
            }
        }
        // 批量保存到单据中
        if (!CadEmptyUtils.isEmpty(calcChangedDatas)) {
            // Returns the saved count, which equals the number of entries across all type A
            // settings.
            return SaveServiceHelper.save(calcChangedDatas.toArray(new DynamicObject[]{})).length;
        }
        return 0;
    }

    /**
     * 根据源数据的分录集合批量创建新的变更数据
     *
     * @param data    源数据DynamicObject对象
     * @param entrys  源数据分录集合
     * @param opKey   操作标识
     * @param time    时间
     * @param userId  用户id
     * @return List
     */
    private List<DynamicObject> batchCreateNewChangedDataByEntry(
            DynamicObject data, DynamicObjectCollection entrys, String opKey, Date time, Long userId) {
        // The setting header and the operation, time and user are shared by every entry's change
        // record; only the material master id varies per entry.
        List<DynamicObject> resultList = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            resultList.add(this.createNewChangedData(data, opKey, time, userId, entry.getLong("material" + ".masterid")));
        }
        return resultList;
    }

    @Override
    public void handleDiffValues(DynamicObject source, DynamicObject target) {
        // 基础资料-变更数据记录实体的字段赋值
        target.set("srcbillno", source.getString("number"));
        // The key columns are read through materialentry paths on the header object, not from an
        // individual entry.
        target.set("keycol",source.getString("materialentry.keycol"));
        target.set("keycolid_id",source.getLong("materialentry.keycolid.id"));
    }

}
