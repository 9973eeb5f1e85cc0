package kd.macc.cad.mservice.calcdatachange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * ClassName: AbstractBaseCalcDataChangeService
 * Description: 基础资料变更数据记录服务的抽象基类。
 * 校验基础资料及操作是否属于卷算变更记录范围，按主键加载源数据，并按源数据创建卷算变更记录；
 * 各基础资料特有的字段由子类在 handleDiffValues 中赋值。
 */
public abstract class AbstractBaseCalcDataChangeService {

	/**
	 * 卷算变更记录实体
	 */
	public static final String ENTITY_CALC_CHANGED_DATA = "cad_calcchangeddata";

	/**
	 * 卷算变更记录范围：基础资料实体标识 -> 记录变更的操作标识
	 */
	private static final Map<String, Set<String>> CHANGE_SCOPE = new HashMap<>(8);

	static {
		// All five entities share this one set instance, so changing it for one entity changes it
		// for all of them.
		Set<String> opKeys = new HashSet<>(Arrays.asList("audit", "unaudit", "enable", "disable"));
		for (String entity : new String[]{"cad_bomsetting", "cad_routersetting", "cad_purprices", "cad_outsourceprice", "cad_resourcerate"}) {
			CHANGE_SCOPE.put(entity, opKeys);
		}
	}

	/**
	 * 按来源基础资料保存卷算变更记录
	 *
	 * @param entityName 基础资料实体标识
	 * @param pks        基础资料主键集合
	 * @param opKey      操作标识
	 * @return 保存的变更记录条数
	 */
	public abstract int saveChangedDatasBySource(String entityName, List<Object> pks, String opKey);

	/**
	 * 基础资料-变更数据记录实体中各基础资料特有字段的赋值
	 *
	 * @param source 源数据
	 * @param target 变更数据记录
	 */
	public abstract void handleDiffValues(DynamicObject source, DynamicObject target);

	/**
	 * 获取数据变更记录实体所需的基础资料字段，子类在此基础上追加
	 *
	 * @param entityName 基础资料实体标识
	 * @return 字段集合
	 */
	public List<String> getPropertiesByEntity(String entityName) {
		// "id" and "costtype" are always loaded because createNewChangedData reads them.
		// Subclasses should append to this list rather than replace it.
		List<String> propertyList = new ArrayList<>(16);
		propertyList.add("id");
		propertyList.add("costtype");
		return propertyList;
	}

	/**
	 * 校验基础资料及操作是否属于卷算变更记录范围
	 *
	 * @param entityName 基础资料实体标识
	 * @param opKey      操作标识
	 * @return true 属于范围
	 */
	public boolean checkDataValid(String entityName, String opKey) {
		// An entity outside the scope gives null and counts as not valid. Operation keys must
		// match exactly.
		Set<String> opKeys = CHANGE_SCOPE.get(entityName);
		return opKeys != null && opKeys.contains(opKey);
	}

	/**
	 * 按主键加载基础资料
	 *
	 * @param entityName 基础资料实体标识
	 * @param pks        主键集合
	 * @return 基础资料数组
	 */
	public DynamicObject[] getDynamicObjectsByPks(String entityName, List<Object> pks) {
		// The loaded fields come from getPropertiesByEntity, so any field that handleDiffValues
		// reads must be listed there.
		String selectProperties = String.join(",", getPropertiesByEntity(entityName));
		return BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[]{new QFilter("id", QCP.in, pks)});
	}

	/**
	 * 根据源数据创建新的卷算变更记录
	 *
	 * @param data       源数据
	 * @param opKey      操作标识
	 * @param time       变更时间
	 * @param userId     操作人id
	 * @param materialId 物料（主档）id
	 * @return 卷算变更记录
	 */
	public DynamicObject createNewChangedData(DynamicObject data, String opKey, Date time, Long userId, Long materialId) {
		DynamicObject changedData = BusinessDataServiceHelper.newDynamicObject(ENTITY_CALC_CHANGED_DATA);
		// This needs "costtype" among the loaded properties; the base list always includes it.
		changedData.set("costtype_id", data.getLong("costtype.id"));
		changedData.set("material_id", materialId);
		// The record takes the entity name of the loaded object, not the entityName argument.
		changedData.set("srcentity", data.getDataEntityType().getName());
		changedData.set("srcbillid", data.getLong("id"));
		changedData.set("opkey", opKey);
		changedData.set("changeuser_id", userId);
		changedData.set("changetime", time);
		// This runs last, so a subclass can overwrite any of the common fields set above.
		handleDiffValues(data, changedData);
		return changedData;
	}
}
