/*
 * Records cost-roll change entries for BOM setting records. After the entity and operation pass
 * the base check, the records are loaded by primary key and each one becomes a change record keyed
 * by its material's master id. All change records are then saved in one batch.
 * getPropertiesByEntity widens the base field list so the loaded records carry every field that
 * saveChangedDatasBySource and handleDiffValues read.
 */
package kd.macc.cad.mservice.calcdatachange.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.calcdatachange.AbstractBaseCalcDataChangeService;

/**
 * ClassName: BomSettingDataChangeServiceImpl
 * Description: BOM设置基础资料的变更数据记录服务实现类
 */
public class BomSettingDataChangeServiceImpl extends AbstractBaseCalcDataChangeService {

    /**
     * 获取数据变更记录实体所需的基础资料字段
     *
     * @param entityName 基础资料实体标识
     * @return 字段集合
     */
    @Override
    public List<String> getPropertiesByEntity(String entityName) {
        // The base list is extended in place. Each field read later from a loaded source record
        // has to be added here, or that read finds no loaded value.
        List<String> propertyList = super.getPropertiesByEntity(entityName);
        propertyList.add("number");
        propertyList.add("material");
        propertyList.add("bomversion");
        propertyList.add("auxprop");
        propertyList.add("keycol");
        propertyList.add("keycolid");
        return propertyList;
    }

    @Override
    public int saveChangedDatasBySource(String entityName, List<Object> pks, String opKey) {
        // An entity or operation outside the change-record scope stops the call with a localized
        // error before anything is loaded or saved.
        if (!checkDataValid(entityName, opKey)) {
            throw new KDBizException(String.format(ResManager.loadKDString("基础资料“%1$s”或操作“%2$s”不属于卷算变更记录范围，请检查。",
                    "BomSettingDataChangeServiceImpl_1", "macc-cad-mservice", new Object[0]),
                    entityName, opKey));
        }
        DynamicObject[] datas = this.getDynamicObjectsByPks(entityName, pks);
        List<DynamicObject> calcChangedDatas = new ArrayList<>(datas.length);
        Date time = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject data : datas) {
            // Each source record yields exactly one change record, and the material master id is
            // passed as the material key, not the material's own id.
            calcChangedDatas.add(this.createNewChangedData(data, opKey, time, userId, data.getLong("material" + ".masterid")));
        }
        // 批量保存到单据中
        if (!CadEmptyUtils.isEmpty(calcChangedDatas)) {
            // Returns the number of objects the batch save returns. When no records were loaded,
            // nothing is saved and the method returns 0.
            return SaveServiceHelper.save(calcChangedDatas.toArray(new DynamicObject[]{})).length;
        }
        return 0;
    }

    @Override
    public void handleDiffValues(DynamicObject source, DynamicObject target) {
        // 基础资料-变更数据记录实体的字段赋值
        if (null != source.get("bomversion")) {
            // An empty BOM version or auxiliary property is written as id 0 rather than left
            // unset, so the target field always holds a value.
            target.set("matvers_id", source.getLong("bomversion" + ".id"));
        } else {
            target.set("matvers_id", 0L);
        }
        if (null != source.get("auxprop")) {
            target.set("auxproperty_id", source.getLong("auxprop" + ".id"));
        } else {
            target.set("auxproperty_id", 0L);
        }
        // The BOM setting's number field becomes the change record's source bill number.
        target.set("srcbillno", source.getString("number"));
        target.set("keycol",source.getString("keycol"));
        target.set("keycolid_id",source.getLong("keycolid.id"));
    }

}
