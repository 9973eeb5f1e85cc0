/*
 * Resolves, for an organisation, which cost element and cost sub-element each material belongs to.
 * The two getAcaSubElementByOrg overloads first gather the material ids and the earliest and
 * latest book date. They make one ElementHelper lookup for that span, then resolve each
 * material/version/aux/manufacturing-org/date tuple against the result. getSubElementByOrg works
 * in three tiers: a direct material entry in the status "C" aca_subelementandmat records effective
 * on the date, then the longest matching material group, then the default sub-element of the
 * material element. A static per-org cache, kept for 30 minutes and emptied by
 * clearSubElementConfigCache, records whether the org has such records and what its default pair
 * is.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.util.Pair;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.dto.SubElementAndMatReturnDataParam;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.api.SubElementAndMatService;

/**
 * 物料和成本要素、成本子要素关联关系
 */
public class SubElementAndMatServiceImpl implements SubElementAndMatService {

	private static final Log logger = LogFactory.getLog(SubElementAndMatServiceImpl.class);
	private static final int CACHE_EXPIRE_MINUTE = 30;
	/**
	 * Keyed by org id. The value holds the time it was stored in milliseconds, then a flag saying
	 * whether the configuration records must be queried, then the default [element, sub-element]
	 * array. It is static and concurrent, so all instances and threads share it.
	 */
	private static Map<Long, Tuple2<Long, Tuple2<Boolean, Long[]>>> orgHasConfigSubElementMap = Maps.newConcurrentMap();

	@Override
	public Map<String, Pair<Long, Long>> getAcaSubElementByOrg(Long orgId,
			Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> materialToDateThreeTuple) {

		// MATERIAL ->ELEMENT ,SUBELEMENT
		Map<String, Pair<Long, Long>> matIdToPairMap = new HashMap<>(
				materialToDateThreeTuple == null ? 16 : materialToDateThreeTuple.size());
		// 参数校验
		if (orgId != null && materialToDateThreeTuple != null) {

			// Only entries with both a material id and a book date take part. Others are skipped
			// here and in the second pass, so they get no key in the result.
			HashSet<Long> matIdSet = new HashSet<>(materialToDateThreeTuple.size());
			Date startDate = null, endDate = null;
			for (Tuple<FourTuple<Long, Long, Long, Long>, Date> tuple : materialToDateThreeTuple) {
				Long materialId = tuple.item1.item1;
				Date bookDate = tuple.item2;
				if (materialId != null && bookDate != null) {

					matIdSet.add(materialId);
					// 日期起始范围
					if (startDate == null) {

						startDate = bookDate;
					} else {

						startDate = startDate.compareTo(bookDate) > 0 ? bookDate : startDate;
					}
					// 日期结束范围
					if (endDate == null) {

						endDate = bookDate;
					} else {

						endDate = endDate.compareTo(bookDate) > 0 ? endDate : bookDate;
					}
				}
			}

			// One lookup covers the whole material set and date span, so each tuple below is
			// resolved from this result rather than with its own query.
			SubElementAndMatReturnDataParam acaSubElementByOrg = ElementHelper.getAcaSubElementByOrg(orgId, null,
					matIdSet, startDate, endDate);

			for (Tuple<FourTuple<Long, Long, Long, Long>, Date> tuple : materialToDateThreeTuple) {
				Long materialId = tuple.item1.item1;
				Long matVersionId = tuple.item1.item2;
				Long auxptyId = tuple.item1.item3;
				Long manuorgId = tuple.item1.item4;
				Date bookDate = tuple.item2;
				if (materialId != null && bookDate != null) {

					// This overload stores whatever pair comes back, even null, whereas the
					// keyFormat overload throws on null.
					Pair<Long, Long> matIdToBookDatePair = ElementHelper.matToSubEleAndEle(materialId, matVersionId,
							auxptyId, manuorgId, bookDate, acaSubElementByOrg);

					// Tuples that produce the same key overwrite each other, and the last one
					// iterated wins.
					String strKey = ElementHelper.getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorgId,
							bookDate);

					matIdToPairMap.put(strKey, matIdToBookDatePair);
				}

			}

		} else {

			// A null org or a null set yields an empty map after logging, not an exception.
			logger.error("getAcaSubElementByOrg 传入参数为空,请检查"
					+ (orgId == null ? "orgId is null" : "matIdToBookDatePairSet is null"));
		}
		return matIdToPairMap;
	}

	@Override
	public Map<String, String> getAcaSubElementByOrg(Long orgId,
			Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> materialToDateThreeTuple, String keyFormat) {

		// MATERIAL ->ELEMENT ,SUBELEMENT
		Map<String, String> matIdToPairMap = new HashMap<>(
				materialToDateThreeTuple == null ? 16 : materialToDateThreeTuple.size());
		// 参数校验
		if (orgId != null && materialToDateThreeTuple != null) {

			HashSet<Long> matIdSet = new HashSet<>(materialToDateThreeTuple.size());
			Date startDate = null, endDate = null;
			for (Tuple<FourTuple<Long, Long, Long, Long>, Date> tuple : materialToDateThreeTuple) {
				Long materialId = tuple.item1.item1;
				Date bookDate = tuple.item2;
				if (materialId != null && bookDate != null) {

					matIdSet.add(materialId);
					// 日期起始范围
					if (startDate == null) {

						startDate = bookDate;
					} else {

						startDate = startDate.compareTo(bookDate) > 0 ? bookDate : startDate;
					}
					// 日期结束范围
					if (endDate == null) {

						endDate = bookDate;
					} else {

						endDate = endDate.compareTo(bookDate) > 0 ? endDate : bookDate;
					}
				}
			}

			SubElementAndMatReturnDataParam acaSubElementByOrg = ElementHelper.getAcaSubElementByOrg(orgId, null,
					matIdSet, startDate, endDate);

			for (Tuple<FourTuple<Long, Long, Long, Long>, Date> tuple : materialToDateThreeTuple) {
				Long materialId = tuple.item1.item1;
				Long matVersionId = tuple.item1.item2;
				Long auxptyId = tuple.item1.item3;
				Long manuorgId = tuple.item1.item4;
				Date bookDate = tuple.item2;
				if (materialId != null && bookDate != null) {

					Pair<Long, Long> matIdToBookDatePair = ElementHelper.matToSubEleAndEle(materialId, matVersionId,
							auxptyId, manuorgId, bookDate, acaSubElementByOrg);

					String strKey;
					if(StringUtils.isEmpty(keyFormat)) {
						strKey = ElementHelper.getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorgId,
								bookDate);
					}else {
						
						// Format "0" passes no book date to getStrKey and prefixes the org id and
						// "@", so org 7 gives "7@" followed by that key. Any other non-empty
						// format behaves like an empty one.
						switch(keyFormat) {
						case "0":
							strKey = ElementHelper.getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorgId,
									null);
							strKey = orgId + "@" +strKey;
							break;
						default:
							strKey = ElementHelper.getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorgId,
									bookDate);
							break;
						}
					}
					
					if(matIdToBookDatePair==null) {
						throw new KDBizException(ResManager.loadKDString("获取成本要素成本子要素失败，请检查。",
								"SubElementAndMatServiceImpl_0", "macc-cad-mservice", new Object[0]));
					}
					
					// The value is the pair's two ids joined by "@", so a pair (11, 22) becomes
					// "11@22".
					matIdToPairMap.put(strKey,
							matIdToBookDatePair.getValue0() + "@" + matIdToBookDatePair.getValue1());
				}

			}

		} else {

			logger.error("getAcaSubElementByOrg 传入参数为空,请检查"
					+ (orgId == null ? "orgId is null" : "matIdToBookDatePairSet is null"));
		}
		return matIdToPairMap;
	}

	/**
	 * Same as the four-argument form, with the default filled in for unmatched materials.
	 */
	@Override
	public Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialKeys, Date effectDate) {

		return getSubElementByOrg(orgId, materialKeys, effectDate, true);
	}

	@Override
	public void clearSubElementConfigCache(Long orgId) {
		// A null org empties the cache for every org. Otherwise only that org's entry is dropped,
		// which forces its next getSubElementByOrg call to query again.
		logger.info("subElementCacheMap:{}", orgHasConfigSubElementMap);
		if (orgId == null) {
			orgHasConfigSubElementMap.clear();
		} else {
			orgHasConfigSubElementMap.remove(orgId);
		}
	}
	
	private Tuple2<Long, Tuple2<Boolean, Long[]>> getCacheConfig(Long orgId){
		Tuple2<Long, Tuple2<Boolean, Long[]>> configSubElementValue = orgHasConfigSubElementMap.get(orgId);
		if(configSubElementValue == null) {
			return null;
		}
		// An entry older than 30 minutes (1,800,000 ms) counts as absent. It is not removed here
		// but is replaced when getSubElementByOrg stores a fresh one.
		if(configSubElementValue.t1 + CACHE_EXPIRE_MINUTE * 60000 < System.currentTimeMillis()) {
			return null;
		}
		return configSubElementValue;
	}

	@Override
	public Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialKeys, Date effectDate, boolean isGetDefSubElement) {
		logger.info("getSubElementByOrg-服务调用:{}", materialKeys);
		// The set is copied so the removals below do not alter the caller's set.
		Set<Long> newMaterialKeys = new HashSet<>(materialKeys);
		Map<Long, Long[]> subElementMap = Maps.newHashMapWithExpectedSize(10);

		if (newMaterialKeys.isEmpty())
			return subElementMap;

		Map<Long, Long[]> matSubEleMap = Maps.newHashMapWithExpectedSize(10);
		Map<String, Long[]> groupSubEleMap = Maps.newHashMapWithExpectedSize(10);
		Set<Long> groupstandards = Sets.newHashSetWithExpectedSize(10);
		
		Tuple2<Long, Tuple2<Boolean, Long[]>> configSubElementValue = getCacheConfig(orgId);
		// The records are queried when there is no live cache entry or when the cached flag is
		// true. With a cached false flag both maps stay empty, so every material falls through to
		// the default.
		if(configSubElementValue == null || configSubElementValue.t2.t1) {
			queryEffectMatSubEleMap(orgId, effectDate, matSubEleMap, groupSubEleMap, groupstandards);
		}

		for (Long key : newMaterialKeys) {
			if (matSubEleMap.containsKey(key))
				subElementMap.put(key, matSubEleMap.get(key));
		}

		// Materials matched directly are removed, so only the rest are resolved by group.
		newMaterialKeys.removeAll(subElementMap.keySet());
		if (!newMaterialKeys.isEmpty() && !groupSubEleMap.isEmpty()) {

			Map<String, String> matGroupNumMap = queryMaterialGroupNumber(newMaterialKeys, groupstandards);
			Map<String, Long[]> groupToSubEMap = Maps.newHashMapWithExpectedSize(10);

			String longNumberDLM = getMaterialGroupDlm();

			// Keys have the form "material@standard", so the part before "@" is the material id.
			for (Map.Entry<String, String> entry : matGroupNumMap.entrySet()) {
				Long materialId = Long.valueOf(entry.getKey().split("@")[0]);
				String groupNumber = entry.getValue();

				// Results are memoized per group number, including a null when no configured group
				// matches, so each group is scanned against the configuration only once.
				if (!StringUtils.isEmpty(groupNumber) && !groupToSubEMap.containsKey(groupNumber)) {
					String selectGroup = null;
					Long[] elementArr = null;
					for (Map.Entry<String, Long[]> groupEntry : groupSubEleMap.entrySet()) {
						// A configured group matches when it equals the material's group long
						// number or is followed in it by the delimiter, and the longest matching
						// key wins. For example, with configured "01" and "01.02", delimiter "."
						// and material group "01.02.03", both match and "01.02" is chosen.
						boolean flag = groupNumber.startsWith(groupEntry.getKey() + longNumberDLM)
								|| groupNumber.equals(groupEntry.getKey());
						if (flag && (selectGroup == null || selectGroup.length() < groupEntry.getKey().length())) {
							selectGroup = groupEntry.getKey();
							elementArr = groupEntry.getValue();
						}
					}

					groupToSubEMap.put(groupNumber, elementArr);
				}

				Long[] elementArr = groupToSubEMap.get(groupNumber);
				if (elementArr != null)
					subElementMap.put(materialId, elementArr);
			}

			newMaterialKeys.removeAll(subElementMap.keySet());
		}

		// The default comes from the cache when present. Otherwise it is queried even when
		// isGetDefSubElement is false, so an org with no cache entry and no default sub-element
		// gets the exception from getDefaultSubelement.
		Long[] defaultSubE = null;
		if(configSubElementValue != null) {
			defaultSubE = configSubElementValue.t2.t2;
		}else {
			defaultSubE = getDefaultSubelement();
		}
		if (isGetDefSubElement && !newMaterialKeys.isEmpty()) {
			for (Long key : newMaterialKeys) {
				// The same array instance is shared by every defaulted material and by the cache
				// entry.
				subElementMap.put(key, defaultSubE);
			}
		}
		// The cache is written only when no live entry existed. The flag is true when any record
		// matched at this date or when the org has any status "C" record at all, so an org whose
		// records lie outside the date keeps being queried.
		if(configSubElementValue == null) {
			boolean isNeedQuery = !matSubEleMap.isEmpty() || !groupSubEleMap.isEmpty()
					|| QueryServiceHelper.exists("aca_subelementandmat", new QFilter[] {
							new QFilter("org", "=", orgId), new QFilter("status", "=", "C") });
			orgHasConfigSubElementMap.put(orgId, new Tuple2<>(System.currentTimeMillis(), new Tuple2<>(isNeedQuery, defaultSubE)));
		}
		return subElementMap;
	}

	private String getMaterialGroupDlm() {
		// Reads the long-number delimiter from the parent property of the material group entity.
		// If that property is not a ParentBasedataProp the delimiter stays empty, and the prefix
		// test then matches any string prefix, so "01" would also match "010".
		DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
		GroupProp group = (GroupProp) property;
		String longNumberDLM = "";
		if (group instanceof ParentBasedataProp) {
			longNumberDLM = ((ParentBasedataProp) group).getLongNumberDLM();
		}
		return longNumberDLM;
	}

	private void queryEffectMatSubEleMap(Long orgId, Date effectDate, Map<Long, Long[]> matSubEleMap,
			Map<String, Long[]> groupSubEleMap, Set<Long> groupstandards) {
		// Only status "C" records of the org whose effective and expiry dates enclose effectDate
		// are read, with both bounds inclusive.
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("expdate", ">=", effectDate);
		filter.and("effectdate", "<=", effectDate);
		filter.and("status", "=", "C");

		Map<Object, DynamicObject> matSubEleInfo = BusinessDataServiceHelper.loadFromCache("aca_subelementandmat",
				filter.toArray());
		Set<Long> subelementIds = Sets.newHashSetWithExpectedSize(10);
		for (DynamicObject bill : matSubEleInfo.values()) {
			Long subElementId = bill.getLong("subelement.id");
			if(CadEmptyUtils.isEmpty(subElementId))
				continue;
			subelementIds.add(subElementId);
			Long groupstandardId = bill.getLong("groupstandard.id");
			// 未指定分类标准时使用默认的物料分类标准
			if(CadEmptyUtils.isEmpty(groupstandardId))
				groupstandardId = MaterialGroupHelper.DEFAULT_STANDARD;
			groupstandards.add(groupstandardId);
			DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
			for (DynamicObject dyn : entryentity) {
				Long materialId = dyn.getLong("material.id");
				Long materialgroupId = dyn.getLong("materialgroup.id");
				String groupNumber = dyn.getString("materialgroup.longnumber");
				if (!CadEmptyUtils.isEmpty(materialId)) {
					// Index 0 is a placeholder for the element and index 1 holds the sub-element.
					// The element is filled in after all records are read, with one query for all
					// collected sub-elements. A material or group listed in several records keeps
					// the value from the last record iterated.
					matSubEleMap.put(materialId, new Long[] {0L, subElementId });
				} else  if (!CadEmptyUtils.isEmpty(materialgroupId)) {
					// Group rows are keyed by long number so they can be prefix-matched against
					// material groups.
					groupSubEleMap.put(groupNumber, new Long[] {0L, subElementId });
				}
			}
		}
		
		if(!subelementIds.isEmpty()) {
			Map<Long, Long> subelementMap = getSubelementInfo(subelementIds);
			for (Map.Entry<Long, Long[]> entry : matSubEleMap.entrySet()) {
				Long elementId = subelementMap.get(entry.getValue()[1]);
				// If the sub-element has no cad_elementdetail row, the element becomes null.
				entry.getValue()[0] = elementId;
			}

			for (Map.Entry<String, Long[]> entry : groupSubEleMap.entrySet()) {
				Long elementId = subelementMap.get(entry.getValue()[1]);
				entry.getValue()[0] = elementId;
			}
		}
	}
	
	private Long[] getDefaultSubelement() {
		// The default is the first cad_elementdetail row that links the material element to a
		// sub-element flagged as default. With no such row a KDBizException is thrown.
		QFilter defSubEleQf = new QFilter("element", "=", ElementConstant.MATERIAL_ID);
		defSubEleQf.and(new QFilter("subelement.defaultvalue", "=", true));
    	DynamicObjectCollection subEleRels = QueryServiceHelper.query("cad_elementdetail",
    			"element, subelement", new QFilter[] { defSubEleQf });
    	if(!subEleRels.isEmpty()) {
    		DynamicObject subEleRel = subEleRels.get(0);
    		return new Long[] { subEleRel.getLong("element"), subEleRel.getLong("subelement")};
    	}else {
    		throw new KDBizException(ResManager.loadKDString("获取成本要素“物料”默认的成本子要素信息失败，请检查。",
    				"SubElementAndMatServiceImpl_1", "macc-cad-mservice", new Object[0]));
    	}
	}

	private Map<Long, Long> getSubelementInfo(Set<Long> subElementSetIds) {
		Map<Long, Long> subEleToEleMap = new HashMap<Long, Long>(10);

		QFilter subQf = new QFilter("subelement", "in", subElementSetIds);
		if (!subElementSetIds.isEmpty()) {
			DynamicObjectCollection subEleRels = QueryServiceHelper.query("cad_elementdetail", "element, subelement",
					new QFilter[] { subQf });

			// If a sub-element appears under several elements, the last row read wins.
			subEleRels.forEach(s -> subEleToEleMap.put(s.getLong("subelement"), s.getLong("element")));
		}

		return subEleToEleMap;
	}

	private Map<String, String> queryMaterialGroupNumber(Set<Long> materialIds, Set<Long> materialgroupIds) {
		// The second argument holds group standard ids, so only groupings under standards used by
		// the configuration are read.
		QFilter filter = new QFilter("material", "in", materialIds);
		filter.and("standard", "in", materialgroupIds);
		DataSet materialDataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(),
				"bd_materialgroupdetail",
				"group.number as groupnumber,group.longnumber longnumber,material,standard", filter.toArray(),
				"group desc");
		Map<String, String> matGroupNumMap = Maps.newHashMapWithExpectedSize(10);
		try {
			// The key combines material and standard. If one material has several groups under one
			// standard, the last row in "group desc" order wins. The dataset is closed in finally
			// even when reading fails.
			for (Row row : materialDataSet) {
				matGroupNumMap.put(String.format("%s@%s", row.getLong("material"), row.getLong("standard")),
						row.getString("longnumber"));
			}
		} finally {
			materialDataSet.close();
		}

		return matGroupNumMap;
	}

}
