/*
 * For each given org, finds its related orgs in the target org view, loads enabled entries of
 * sca_startstdcost for all those orgs in one query, and reports the earliest begin date and a
 * status per org. getAccountOrgByOrgId fills the org-to-related-orgs map and the flat list of
 * related org ids. queryStartStdCostAccountBatch then groups the query rows by org, and
 * getEarLiestDateAndStatusStrategy reduces each org's merged rows into its result map. Orgs with
 * no related org or no matching rows get null date and status, and null org ids are skipped and
 * absent from the result.
 */
package kd.macc.cad.mservice.startCostAccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.mservice.api.StartCostAccountService;

/**
 * 获取启用成本账簿信息默认实现
 */
public class StartCostAccountServiceImpl implements StartCostAccountService {

    private static Log LOG = LogFactory.getLog(StartCostAccountServiceImpl.class);

    /**
     * Entry fields are aliased so each returned row, one per entry, can be read by begindate,
     * enddate, isenabled and isinit directly.
     */
    public static final String ENTITY_SELECT_FIELDS = "billno,org,entryentity.startperiod.begindate as begindate,entryentity.startperiod.enddate as enddate, entryentity.isenabled as isenabled, entryentity.isinit as isinit";

    public static final int ORG_LIST_MAX_SIZE = 500;

    /**
     * Reported when any merged row has isinit set.
     */
    public static final int STATUS_INIT_END = 0;

    /**
     * Reported when rows exist but none has isinit set.
     */
    public static final int STATUS_INIT_ENABLE = 1;

    public static final String ENABLE = "1";

    public static final String RESPONSE_FIELD_STATUS = "status";

    public static final String RESPONSE_FIELD_ORG_ID = "orgId";

    public static final String RESPONSE_FIELD_EAR_DATE = "earliestBeginDate";

	/**
	 * 根据组织ID查询其关联核算组织的启用成本账簿信息，返回每个组织的最早启用期间开始日期及状态
	 *
	 * @param orgIdList 业务单据的组织
	 * @param orgViewType 目标组织视图类型
	 * @return 每个组织对应的启用信息
	 */
	public List<Map<String,Object>> queryStartCostAccountInfoList(List<Long> orgIdList,final String orgViewType){

		if(CollectionUtils.isEmpty(orgIdList) || StringUtils.isBlank(orgViewType)){

			LOG.error("queryStartCostAccountInfoList param is invalid.orgIdList={}, orgViewType={}",orgIdList,orgViewType);
			return new ArrayList<>();

		}

		// Only the first 500 ids are processed, so a list of 600 drops the last 100 without any
		// log.
		orgIdList = orgIdList.size() > ORG_LIST_MAX_SIZE ? orgIdList.subList(0,ORG_LIST_MAX_SIZE) : orgIdList;

		Map<Long,List<Long>> orgIdToAccountOrgIdMap = new HashMap<>();
		List<Long> allAccountOrgId = new ArrayList<>();
		// Fills both collections passed in by reference; they are read below.
		getAccountOrgByOrgId(orgIdList,orgViewType,orgIdToAccountOrgIdMap,allAccountOrgId);

		// 获取启用成会计核算体系集合
		Map<Long,List<DynamicObject>> accountOrgIdToCollectionMap =  queryStartStdCostAccountBatch(allAccountOrgId);

		// 组织筛选集合
		List<Map<String,Object>> result = new ArrayList<>();
		// Iterates a HashMap, so result order does not follow input order, and duplicate input ids
		// yield one entry.
		for(Map.Entry<Long,List<Long>> entry:orgIdToAccountOrgIdMap.entrySet()){

			Map<String,Object> objectMap = new HashMap<>();
			objectMap.put(StartCostAccountServiceImpl.RESPONSE_FIELD_ORG_ID,entry.getKey());

			List<Long> accountOrgIdListTemp = entry.getValue();
			if(CollectionUtils.isEmpty(accountOrgIdListTemp)){
				objectMap.put(StartCostAccountServiceImpl.RESPONSE_FIELD_EAR_DATE,null);
				objectMap.put(StartCostAccountServiceImpl.RESPONSE_FIELD_STATUS,null);
				result.add(objectMap);
				continue;
			}

			// When the query found nothing, every org is given null values here.
			if(kd.bos.orm.util.CollectionUtils.isEmpty(accountOrgIdToCollectionMap)){
				objectMap.put(StartCostAccountServiceImpl.RESPONSE_FIELD_EAR_DATE,null);
				objectMap.put(StartCostAccountServiceImpl.RESPONSE_FIELD_STATUS,null);
				result.add(objectMap);
				continue;
			}

			// Merges the rows of all related orgs so the earliest date is taken across them.
			DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
			for(Long accountOrgId:accountOrgIdListTemp){
				List<DynamicObject> dynamicObjectList = accountOrgIdToCollectionMap.get(accountOrgId);
				if(CollectionUtils.isEmpty(dynamicObjectList)){
					continue;
				}
				dynamicObjectCollection.addAll(dynamicObjectList);
			}
			getEarLiestDateAndStatusStrategy(objectMap,dynamicObjectCollection);

			result.add(objectMap);

		}

		return result;
	}

	private void getAccountOrgByOrgId(List<Long> orgIdList, final String orgViewType, Map<Long, List<Long>> orgIdToAccountOrgIdMap, List<Long> allAccountOrgId) {
		for(Long orgId:orgIdList){

			if(CadEmptyUtils.isEmpty(orgId)){
				LOG.info("queryStartCostAccountInfoList param is invalid.orgId={}, orgViewType={}",orgId,orgViewType);
				continue;
			}

			OrgRelationParam param = new OrgRelationParam();
			param.setOrgId(orgId);
			param.setFromViewType("10");
			param.setToViewType(orgViewType);
			param.setDirectViewType("fromorg");
			// Including self lets the org itself appear among the related orgs.
			param.setIncludeSelf(true);
			// 查找所属的核算组织
			List<Long> accountOrgIdList = OrgUnitServiceHelper.getBizRelationOrgIds(param);
			// Stored even when empty or null, so the org still appears in the result with null
			// values.
			orgIdToAccountOrgIdMap.put(orgId,accountOrgIdList);
			if(CollectionUtils.isEmpty(accountOrgIdList)){
				continue;
			}
			// The same related org may be added several times when shared by input orgs; the IN
			// filter tolerates duplicates.
			allAccountOrgId.addAll(accountOrgIdList);

		}
	}

	private Map<Long, List<DynamicObject>> queryStartStdCostAccountBatch(List<Long> accountOrgIdList){
		if(CollectionUtils.isEmpty(accountOrgIdList)){
			LOG.info("queryStartCostAccountInfoList#queryStartStdCostAccountBatch accountOrgIdList is empty.");
			return new HashMap<>();
		}
		QFilter qFilter = new QFilter("org","in",accountOrgIdList);
		// Only rows whose entry isenabled equals "1" are returned.
		QFilter enableFilter = new QFilter("entryentity.isenabled","=",ENABLE);
		qFilter.and(enableFilter);

		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("sca_startstdcost", StartCostAccountServiceImpl.ENTITY_SELECT_FIELDS, qFilter.toArray());

		if(CollectionUtils.isEmpty(dynamicObjectCollection)){
			LOG.info("queryStartCostAccountInfoList#queryStartStdCostAccountBatch dynamicObjectCollection is empty.accountOrgIdList={}",accountOrgIdList);
			return new HashMap<>();
		}

		// Groups rows by the org id of each row so callers look up rows per related org.
		Map<Long,List<DynamicObject>> accountOrgIdToCollectionMap = dynamicObjectCollection.stream().collect(Collectors.groupingBy(account -> account.getLong("org")));

		return accountOrgIdToCollectionMap;

	}


	/**
	 * 取所有启用记录中最早的启用期间开始日期；
	 * 存在已结束初始化的记录时状态为初始化结束，否则为启用中。
	 */
	private void getEarLiestDateAndStatusStrategy(Map<String, Object> objectMap, DynamicObjectCollection dynamicObjectCollection) {
		if(CollectionUtils.isEmpty(dynamicObjectCollection)){
			objectMap.put(RESPONSE_FIELD_EAR_DATE,null);
			objectMap.put(RESPONSE_FIELD_STATUS,null);
			return;
		}
		boolean hasInitEndFlag = false;

		Date earliestBeginDate = null;
		for(DynamicObject dy:dynamicObjectCollection){
			Date beginDate = dy.getDate("begindate");
			// compareDate keeps the earlier date; when the running value is still null, the
			// current row's date is taken, so leading null dates are passed over.
			earliestBeginDate =  (earliestBeginDate==null) ? beginDate : compareDate(earliestBeginDate,beginDate);
			if(dy.getBoolean("isinit")){
				hasInitEndFlag = true;
			}
		}
		// Formats and re-parses the date as a short date before returning it.
		objectMap.put(RESPONSE_FIELD_EAR_DATE,earliestBeginDate==null?null:DateUtils.parseShortDate(DateUtils.formatDate(earliestBeginDate, null)));
		objectMap.put(RESPONSE_FIELD_STATUS,hasInitEndFlag ? STATUS_INIT_END : STATUS_INIT_ENABLE);
	}

	/**
	 * Returns the earlier of the two dates, or preDate when either is null; with equal dates
	 * currDate is returned.
	 */
	private Date compareDate(Date preDate, Date currDate) {

		if(preDate==null || currDate == null){
			return preDate;
		}

		return preDate.before(currDate)?preDate:currDate;
	}


}
