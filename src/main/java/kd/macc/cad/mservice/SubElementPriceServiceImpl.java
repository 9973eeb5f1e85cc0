/*
 * Returns, for a material under a cost type, a list of maps that each hold an element id, a
 * sub-element id and an amount. It first uses the highest-version cost record with status "C" and
 * enable 1, matching version and aux property when they are given, and copies each entry's
 * standard cost. Without such a record, getMaCost falls back to the sub-elements linked to the
 * material and cost type, and then to the default sub-element, both with zero amounts. A null cost
 * type or material yields an empty list.
 */
package kd.macc.cad.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.api.SubElementPriceService;

/**
 * 成本子要素计划成本服务实现类
 */
@Deprecated
public class SubElementPriceServiceImpl implements SubElementPriceService {

	@Override
	public List<Map<String, Object>> getSubElementPrice(Long costTypeId, Long matId, Long matVersion, Long auxpty) {
		
		//返回结果集
		List<Map<String, Object>> matCostList = new ArrayList<>(10);
		
		if(costTypeId == null || matId == null) {
			
			return matCostList;
			
		}else {
			
			// Filters are kept by name so getFilters can pick the ones each query needs. Version
			// and aux property are added only when non-empty.
			Map<String, QFilter> dataMap = new HashMap<>(16);
			dataMap.put("costtype", new QFilter("costtype", "=", costTypeId));
			dataMap.put("material", new QFilter("material", "=", matId));
			if(!CadEmptyUtils.isEmpty(matVersion)) {
				dataMap.put("matversion", new QFilter("matversion", "=", matVersion));
			}
			if(!CadEmptyUtils.isEmpty(auxpty)) {
				dataMap.put("auxpty", new QFilter("auxpty", "=", auxpty));
			}
			
			//先从物料成本信息表中获取，当前物料针对当前成本类型所对应的当前在用版本
			List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("cad_matcostinfo", getFilters(1, dataMap).toArray(new QFilter[0]), "matversion desc", 1);
			DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeys.toArray(), EntityMetadataCache.getDataEntityType("cad_matcostinfo"));
			if(!CadEmptyUtils.isEmpty(load)) {
				//当前版本有相关的成本要素的配置，通过物料成本信息获取成本要素成本子要素
				List<DynamicObject> entrys = load[0].getDynamicObjectCollection("entryentity");
				entrys = entrys == null ? new ArrayList<>() : entrys;
				for(DynamicObject entry : entrys) {
					Map<String, Object> map = new HashMap<>(16);
	    			long element = entry.getLong("element.id");
					long subelement = entry.getLong("subelement.id");
					//获取计划价格
					BigDecimal amount = entry.getBigDecimal("standardcost");
					map.put("element", element);
					map.put("subelement", subelement);
					map.put("amount", amount);
					matCostList.add(map);
				}
				return matCostList;
			}else {
				//不存在配置相关的成本要素，获取物料所对应的成本子要素
				return getMaCost(costTypeId, matId, matCostList, dataMap);
			}
		}
	}

	/**
	 * 成本类型、物料与成本子要素的匹配关系
	 * @param costTypeId	成本类型
	 * @param matId			物料
	 * @param matCostList	成本要素子要素集合
	 * @param dataMap		过滤条件数据集
	 * @return	成本要素子要素集合
	 */
	private List<Map<String, Object>> getMaCost(Long costTypeId, Long matId, List<Map<String, Object>> matCostList,
			Map<String, QFilter> dataMap) {
		
		//从物料与子要素关联中获取该物料所配置的子要素
		DynamicObjectCollection query = QueryServiceHelper.query("cad_subelement_material", "subelement",  getFilters(2, dataMap).toArray(new QFilter[0]));
		Set<Long> subElementIds = new HashSet<>(16);
		if(!CadEmptyUtils.isEmpty(query)){
			for(DynamicObject subMat : query) {
				Long subelEmentId = subMat.getLong("subelement");
				subElementIds.add(subelEmentId);
			}
			boolean isEmpty = CadEmptyUtils.isEmpty(subElementIds);
			if(!isEmpty) {
				getElement(matCostList, subElementIds, BigDecimal.ZERO);
			}
			// When the linked sub-elements have no element row the list stays empty, so the
			// default below is tried instead.
			if(!CadEmptyUtils.isEmpty(matCostList)) {
				return matCostList;
			}
		}
		//没有相关“物料”的配置，则获取“物料”默认的成本子要素
		DynamicObject subelements = QueryServiceHelper.queryOne("cad_subelement", "id", getFilters(3, dataMap).toArray(new QFilter[0]));
		// When no default is found, subElementIds keeps the linked ids and getElement runs again
		// with them.
		if(subelements!=null) {
			Long subelement = subelements.getLong("id");
			subElementIds.clear();
			subElementIds.add(subelement);
		}
		//获取成本要素
		getElement(matCostList, subElementIds, BigDecimal.ZERO);
		
		return matCostList;
	}
	/**
	 * 获取过滤条件集合
	 * @param type	物料成本信息 = 1	|物料子要素关联关系 = 2 | 成本子要素 = 3
	 * @param dataMap	键值对过滤条件集合
	 * @return	过滤条件集合
	 */
	protected List<QFilter> getFilters(int type, Map<String, QFilter> dataMap) {
		List<QFilter> qfList = new ArrayList<>(10);
		// Type 3 uses nothing from dataMap, and any other unlisted type returns an empty list.
		switch (type) {
		case 1: {
			//成本类型
			qfList.add(dataMap.get("costtype"));
			//物料
			qfList.add(dataMap.get("material"));
			//版本状态
			qfList.add(new QFilter("status", "=", "C"));
			//启用状态
			qfList.add(new QFilter("enable", "=", 1));
			//物料版本
			if(dataMap.get("matversion")!=null) {
				qfList.add(dataMap.get("matversion"));
			}
			//辅助属性
			if(dataMap.get("auxpty")!=null) {
				qfList.add(dataMap.get("auxpty"));
			}
			break;
		}
		case 2: {
			
			//成本类型
			qfList.add(dataMap.get("costtype"));
			//物料
			qfList.add(dataMap.get("material"));
			break;
		}
		case 3: {
			//成本要素类型为001
			qfList.add(new QFilter("type", "=", "001"));
			//成本子要素默认值，为1表示是默认子要素
			qfList.add(new QFilter("defaultvalue", "=", 1));
			//版本状态
			qfList.add(new QFilter("status", "=", "C"));
			//启用状态
			qfList.add(new QFilter("enable", "=", 1));
			break;
		}
		default:
			break;
		}

		return qfList;
	}
	
	/**
	 * 根据成本子要素获取成本要素
	 * @param matCostList	最后的成本要素成本子要素集合 （成本要素，成本子要素，计划成本）
	 * @param subElementIds	成本子要素ID集合
	 * @param val	金额
	 */
	private void getElement(List<Map<String, Object>> matCostList, Set<Long> subElementIds, BigDecimal val) {
		QFilter qFilter = new QFilter("subelement", "in", subElementIds);
		// One map is added per detail row, all with the same amount, so a sub-element under two
		// elements gives two entries.
		DynamicObjectCollection details = QueryServiceHelper.query("cad_elementdetail", "subelement,element", new QFilter[] { qFilter });
		if(!CadEmptyUtils.isEmpty(details)) {
			for(DynamicObject detail : details) {
				Map<String, Object> map = new HashMap<>(16);
				Long element = detail.getLong("element");
				Long subelement = detail.getLong("subelement");
				map.put("element", element);
				map.put("subelement", subelement);
				//获取计划价格
				map.put("amount", val);
				matCostList.add(map);
			}
		}
		
	}
}
