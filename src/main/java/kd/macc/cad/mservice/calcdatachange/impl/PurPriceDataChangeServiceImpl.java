/*
 * Records cost-roll change entries for purchase price records. Each record loaded by key gives one
 * change record keyed by its material master id, and the batch is saved in a single call after the
 * entity and operation pass the base check. handleDiffValues maps billno, matversion, auxpty and
 * the key columns onto the change record, and writes 0 for an empty reference.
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
 * ClassName: PurPriceDataChangeServiceImpl
 * Description: 采购价格基础资料的变更数据记录服务实现类
 */
public class PurPriceDataChangeServiceImpl extends AbstractBaseCalcDataChangeService {

	@Override
	public List<String> getPropertiesByEntity(String entityName) {
		// These added fields must match the names read in saveChangedDatasBySource and
		// handleDiffValues.
		List<String> propertyList = super.getPropertiesByEntity(entityName);
		propertyList.add("billno");
		propertyList.add("material");
		propertyList.add("matversion");
		propertyList.add("auxpty");
		propertyList.add("keycol");
		propertyList.add("keycolid");
		return propertyList;
	}

	@Override
	public int saveChangedDatasBySource(String entityName, List<Object> pks, String opKey) {
		// Rejects an entity or operation outside the change-record scope with a localized error
		// before any records are loaded.
		if (!checkDataValid(entityName, opKey)) {
			throw new KDBizException(String.format(ResManager.loadKDString("基础资料“%1$s”或操作“%2$s”不属于卷算变更记录范围，请检查。",
					"PurPriceDataChangeServiceImpl_1", "macc-cad-mservice", new Object[0]),
					entityName, opKey));
		}
		DynamicObject[] datas = this.getDynamicObjectsByPks(entityName, pks);
		List<DynamicObject> calcChangedDatas = new ArrayList<>(datas.length);
		Date time = TimeServiceHelper.now();
		Long userId = RequestContext.get().getCurrUserId();
		for (DynamicObject data : datas) {
			// The material master id is taken from each record's material reference.
			calcChangedDatas.add(this.createNewChangedData(data, opKey, time, userId, data.getLong("material" + ".masterid")));
		}
		// 批量保存到单据中
		if (!CadEmptyUtils.isEmpty(calcChangedDatas)) {
			// With no loaded records the save is skipped and 0 is returned.
			return SaveServiceHelper.save(calcChangedDatas.toArray(new DynamicObject[]{})).length;
		}
		return 0;
	}

	@Override
	public void handleDiffValues(DynamicObject source, DynamicObject target) {
		// 基础资料-变更数据记录实体的字段赋值
		target.set("srcbillno", source.getString("billno"));
		// A missing material version or auxiliary property becomes id 0 on the change record.
		if (null != source.get("matversion")) {
			target.set("matvers_id", source.getLong("matversion" + ".id"));
		} else {
			target.set("matvers_id", 0L);
		}
		if (null != source.get("auxpty")) {
			target.set("auxproperty_id", source.getLong("auxpty" + ".id"));
		}else {
			target.set("auxproperty_id", 0L);
		}
		target.set("keycol",source.getString("keycol"));
		target.set("keycolid_id",source.getLong("keycolid.id"));
	}

}
