/*
 * Records cost-roll change entries for outsourcing price records. After validating the entity and
 * operation, it loads the records by key, builds one change record per record keyed by the
 * material master id, and saves the batch. handleDiffValues copies the bill number, material
 * version, auxiliary property and key columns onto each change record, writing 0 for an empty
 * version or property.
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
 * ClassName: OutSourcePriceDataChangeServiceImpl
 * Description: 委外价格基础资料的变更数据记录服务实现类
 */
public class OutSourcePriceDataChangeServiceImpl extends AbstractBaseCalcDataChangeService {

	@Override
	public List<String> getPropertiesByEntity(String entityName) {
		// Here the bill number, material version and auxiliary property are named billno,
		// matversion and auxpty, not number, bomversion and auxprop as on BOM settings.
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
		// A failed scope check throws before any loading or saving, so no partial batch is
		// written.
		if (!checkDataValid(entityName, opKey)) {
			throw new KDBizException(String.format(ResManager.loadKDString("基础资料“%1$s”或操作“%2$s”不属于卷算变更记录范围，请检查。",
					"OutSourcePriceDataChangeServiceImpl_1", "macc-cad-mservice", new Object[0]),
					entityName, opKey));
		}
		DynamicObject[] datas = this.getDynamicObjectsByPks(entityName, pks);
		List<DynamicObject> calcChangedDatas = new ArrayList<>(datas.length);
		Date time = TimeServiceHelper.now();
		Long userId = RequestContext.get().getCurrUserId();
		for (DynamicObject data : datas) {
			calcChangedDatas.add(this.createNewChangedData(data, opKey, time, userId, data.getLong("material" + ".masterid")));
		}
		// 批量保存到单据中
		if (!CadEmptyUtils.isEmpty(calcChangedDatas)) {
			// The returned count is the number of saved objects, or 0 when no change records were
			// built.
			return SaveServiceHelper.save(calcChangedDatas.toArray(new DynamicObject[]{})).length;
		}
		return 0;
	}

	@Override
	public void handleDiffValues(DynamicObject source, DynamicObject target) {
		// 基础资料-变更数据记录实体的字段赋值
		target.set("srcbillno", source.getString("billno"));
		// The reference is null-checked before its id is read; an empty material version or
		// auxiliary property is stored as 0.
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
