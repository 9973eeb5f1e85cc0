/*
 * Imports inventory source bills (production picking, requisition outbound and outsourcing issue
 * bills) into material use collect bills and material allocation bills, and removes the target
 * bills whose source bills have lapsed. Collection ranges are read per accounting org and cost
 * center from cad_sysparam to decide which source bill forms are imported. Each source row is
 * mapped to a cost center and a cost object, then compared with existing target bills so it is
 * skipped, updated in place, or deleted and regenerated. getMaterialUseBill and
 * getMatUseBillBySrcBill are the two build paths: both skip rows already handled, resolve cost
 * objects from prebuilt lookup maps, and stamp audit fields. All methods share the MatUseContext
 * from getMatUseContext(), which holds the add, update and delete counters, the run's new bill
 * list, the collect report and the per-configuration result map.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 数据导入基类
 */
public class BaseImportDataAction extends AbstractMatUseAction {

	/**
	 * A separate logger per instance; log messages carry source bill numbers, cost centers and the
	 * keys that decided a match.
	 */
	private Log logger = LogFactory.getLog(BaseImportDataAction.class);

	/**
	 * Keys of the map that getQFilter returns, one per family of source bill forms: production
	 * picking, requisition outbound and outsourcing.
	 */
	private static final String PRODUCTRANGE = "productRange";
	private static final String INVRANGE = "invRange";
	private static final String OMVRANGE = "omRange";

	/**
	 * Inventory scheme ids that setSourceAndBiztype treats as fallback (return) schemes; they are
	 * compared only by value against the source bill's invscheme id.
	 */
	private static final Long PRO_FALLBACK_SHEMEID = 767253254882251776L;
	private static final Long PRO_OUTSTORAGE_FALLBACK_SHEMEID = 699737860114593792L;
	private static final Long PRO_FALLBACK_OMSHEMEID = 1234608103266191360L;
	/**
	 * Filled once through an instance initializer; setSourceAndBiztype only calls contains on it,
	 * so the set is never changed after class loading.
	 */
	private static final HashSet<Long> fallbackShemeList = new HashSet<Long>() {
		private static final long serialVersionUID = 1L;

		{
			add(PRO_FALLBACK_SHEMEID);
			add(PRO_OUTSTORAGE_FALLBACK_SHEMEID);
			add(PRO_FALLBACK_OMSHEMEID);
		}
	};

	/**
	 * Running this class on its own does nothing; all the work is in the protected helpers below,
	 * which a caller invokes in its own order.
	 */
	@Override
	protected void doExecute() {

	}

	/**
	 * Any value other than "sca", null included, gives the aca entity; getEntity below instead
	 * falls back to the sca entity for unknown values, so the two are not interchangeable.
	 */
	protected String getEntityId(final String appNum) {
		return "sca".equals(appNum) ? "sca_matusecollect" : "aca_matusecollect";
	}

	/**
	 * Finds the collection-range parameter for the org and app, first for the given cost centers
	 * and then, if none is found, for the org-wide row whose cost center is 0. Each range code
	 * adds its source bill form numbers, and each family that got at least one form becomes an
	 * invscheme.billform.number "in" filter under its key. Example: matcollectrange "PRO_GET,WLL"
	 * gives productRange with the three production forms and omRange with the three outsourcing
	 * forms, and no invRange key. With no parameter row at all, the map is empty.
	 */
	protected Map<String, QFilter> getQFilter(final Long orgId, final List<Long> costCenterIds, final String appNum) {
		final Map<String, QFilter> resultMap = new HashMap<>(16);
		final Set<String> proBillFormNumSet = new HashSet<>();
		final Set<String> invBillFormNumSet = new HashSet<>();
		final Set<String> oMBillFormNumSet = new HashSet<>();
		final QFilter orgFilter = new QFilter("accountorg", "=", orgId);
		QFilter costCenterFilter = null;
		final QFilter appNumFilter = new QFilter("appnum", "=", appNum);
		// costCenterIds must not be null; an empty list, or one whose first element is empty,
		// builds no cost-center condition for the first lookup.
		if (costCenterIds.size() > 0 && !StringUtils.isEmpty(costCenterIds.get(0))) {
			costCenterFilter = new QFilter("costcenter", "in", costCenterIds);
		}
		DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "matcollectrange",
				new QFilter[] { orgFilter, costCenterFilter, appNumFilter });
		// The first lookup found no row for these cost centers, so the org-wide row, stored with
		// cost center 0, is tried instead.
		if (sysParam == null) {// 尝试获取全部的核算组织范围
			costCenterFilter = new QFilter("costcenter", "=", 0L);
			sysParam = QueryServiceHelper.queryOne("cad_sysparam", "matcollectrange",
					new QFilter[] { orgFilter, costCenterFilter, appNumFilter });
		}
		if (sysParam == null) {
			return resultMap;
		}
		// The parameter holds comma-separated range codes; codes the switch does not know add
		// nothing.
		final String matcollectrange = sysParam.getString("matcollectrange");
		final String[] ranges = matcollectrange.split(",");
		for (final String range : ranges) {
			switch (range) {
			case "PRO_GET":
				proBillFormNumSet.add("im_mdc_mftproorder");
				proBillFormNumSet.add("im_mdc_mftreturnorder");
				proBillFormNumSet.add("im_mdc_mftfeedorder");
				break;
			case "GET_OUTSTORAGE":
				invBillFormNumSet.add("im_materialreqoutbill");
				break;
			case "WLL":
				oMBillFormNumSet.add("im_mdc_omoutbill");
				oMBillFormNumSet.add("im_mdc_omreturnbill");
				oMBillFormNumSet.add("im_mdc_omfeedbill");
			default:
				break;
			}
		}
		// A family only gets a key when some code selected it, so callers can test containsKey to
		// see whether a range is enabled.
		if (proBillFormNumSet.size() > 0) {
			final QFilter invSchemeFiter_pro = new QFilter("invscheme.billform.number", "in", proBillFormNumSet);
			resultMap.put(PRODUCTRANGE, invSchemeFiter_pro);
		}
		if (invBillFormNumSet.size() > 0) {
			final QFilter invShemeFilter_inv = new QFilter("invscheme.billform.number", "in", invBillFormNumSet);
			resultMap.put(INVRANGE, invShemeFilter_inv);
		}
		if (oMBillFormNumSet.size() > 0) {
			final QFilter invShemeFilter_pro = new QFilter("invscheme.billform.number", "in", oMBillFormNumSet);
			resultMap.put(OMVRANGE, invShemeFilter_pro);
		}
		return resultMap;
	}

	// 获取适用成本中心的采集范围
	// 返回规则：方便同一范围内归集可以放在一个查询中
	// 返回的Key为采集范围，值为适用的成本中心，
	// 另外由于系统参数中的成本中心为空则为所用成本中心，如果适用范围为 A 的成本中心为空，则需要查out全量成本中心系统参数
	// 中的采集范围内容，并加入到out中
	protected Map<String, List<Long>> getRangeCostCenters(final Long orgId, final List<Long> costCenterIds,
			final String appNum) {
		// The copy lets the method drop each cost center that has its own parameter row without
		// touching the caller's list; whatever is left afterwards falls back to the org-wide row.
		final List<Long> costCentersCopy = Lists.newArrayList(costCenterIds);
		final Map<String, List<Long>> billCostCentersMap = Maps.newHashMapWithExpectedSize(8);
		// Maps each cost center to the raw range string it ended up with; it is merged into the
		// collect report at the end for logging.
		final Map<Long, String> ccRangeMap = Maps.newHashMapWithExpectedSize(8);
		final List<QFilter> filters = new ArrayList<>();
		final QFilter orgQf = new QFilter("accountorg", QCP.equals, orgId);
		// The org condition is only added for a non-empty orgId, while the org-wide lookup below
		// always uses orgQf.
		if (!CadEmptyUtils.isEmpty(orgId)) {
			filters.add(orgQf);
		}
		// With no cost centers given, this query is not limited by cost center, so it returns
		// every parameter row of the org and app, the org-wide row with cost center 0 included,
		// and that 0 is then grouped like any other cost center.
		if (!CadEmptyUtils.isEmpty(costCentersCopy)) {
			filters.add(new QFilter("costcenter", QCP.in, costCentersCopy));
		}
		filters.add(new QFilter("appnum", QCP.equals, appNum));
		final DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam",
				"costcenter,matcollectrange", filters.toArray(new QFilter[0]));

		// The filter list is reused to fetch the single org-wide row (cost center 0) for the same
		// org and app.
		filters.clear();
		filters.add(orgQf);
		filters.add(new QFilter("appnum", QCP.equals, appNum));
		filters.add(new QFilter("costcenter", QCP.equals, 0L));
		final DynamicObject orgSysParam = QueryServiceHelper.queryOne("cad_sysparam", "costcenter,matcollectrange",
				filters.toArray(new QFilter[0]));
		if (sysParams != null && sysParams.size() > 0) {
			for (final DynamicObject sysParam : sysParams) {
				final String matCollectRange = sysParam.getString("matcollectrange");
				final long costCenter = sysParam.getLong("costcenter");
				// A cost center appears once under each of its codes. Example: cost center 101
				// with "PRO_GET,GET_OUTSTORAGE" is added to the PRO_GET list and to the
				// GET_OUTSTORAGE list.
				if (kd.bos.login.utils.StringUtils.isNotBlank(matCollectRange)) {
					ccRangeMap.put(costCenter, matCollectRange);
					final String[] ranges = matCollectRange.split(",");
					for (final String range : ranges) {
						billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>()).add(costCenter);
					}
					// 去除已经处理过的成本中心
					costCentersCopy.remove(costCenter);
				} else {
					// 采集范围为空时，以空范围为键归集该成本中心
					ccRangeMap.put(costCenter, matCollectRange);
					// A blank range is not split; the cost center is grouped under that blank
					// value itself as the key, so callers see it apart from the real codes.
					billCostCentersMap.computeIfAbsent(matCollectRange, cc -> new ArrayList<>()).add(costCenter);
					// 去除已经处理过的成本中心
					costCentersCopy.remove(costCenter);
				}
			}
			// 把未设置采集范围的成本中心归集到全量的采集范围中
			if (!costCentersCopy.isEmpty() && orgSysParam != null) {
				// Cost centers without their own row inherit every code of the org-wide range.
				// Example: 101 has "PRO_GET", 102 has no row and the org-wide range is "WLL"; the
				// result is {PRO_GET:[101], WLL:[102]}. If no org-wide row exists, these cost
				// centers end up in neither map.
				final String matCollectRange = orgSysParam.getString("matcollectrange");
				if (kd.bos.login.utils.StringUtils.isNotBlank(matCollectRange)) {
					final String[] ranges = matCollectRange.split(",");
					for (final String range : ranges) {
						billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>()).addAll(costCentersCopy);
					}
					// 设置成本中心的采集范围, 在日志中记录使用
					for (final Long costCenter : costCentersCopy) {
						ccRangeMap.put(costCenter, matCollectRange);
					}
				} else {
					// 设置成本中心的采集范围, 在日志中记录使用
					for (final Long costCenter : costCentersCopy) {
						ccRangeMap.put(costCenter, matCollectRange);
					}

				}
			}
		} else {
			// No cost center had its own row, so every requested cost center falls back to the
			// org-wide range.
			if (!costCentersCopy.isEmpty() && orgSysParam != null) {
				final String matCollectRange = orgSysParam.getString("matcollectrange");
				if (kd.bos.login.utils.StringUtils.isNotBlank(matCollectRange)) {
					final String[] ranges = matCollectRange.split(",");
					for (final String range : ranges) {
						billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>()).addAll(costCentersCopy);
					}
					// 设置成本中心的采集范围, 在日志中记录使用
					for (final Long costCenter : costCentersCopy) {
						ccRangeMap.put(costCenter, matCollectRange);
					}
				} else {
					// Unlike the branch above, a blank org-wide range here still groups the
					// remaining cost centers under the blank key.
					billCostCentersMap.computeIfAbsent(matCollectRange, cc -> new ArrayList<>()).addAll(costCentersCopy);
					// 设置成本中心的采集范围, 在日志中记录使用
					for (final Long costCenter : costCentersCopy) {
						ccRangeMap.put(costCenter, matCollectRange);
					}
				}
			}
		}

		// Publishes the ranges into the collect report shared through the context; putAll
		// overwrites an earlier entry for the same cost center.
		getMatUseContext().getCollectReport().getCcRangeMap().putAll(ccRangeMap);
		return billCostCentersMap;
	}

	/**
	 * 查询同产品的成本核算对象
	 * 
	 * @param orgId          核算组织
	 * @param impCostCenters 成本中心
	 * @param productIds     产品
	 * @param manuOrgIds     生产组织
	 * @return
	 */
	protected DynamicObjectCollection getExistCostObjectsByProduct(final Long orgId, final Set<Long> impCostCenters,
			final Set<Long> productIds, final List<Long> manuOrgIds) {
		// Each condition is optional except billstatus "C": a null orgId or null cost-center set
		// adds nothing, while an empty cost-center set is still passed to the "in" condition.
		// Empty manufacturing orgs or products leave those conditions out.
		final List<QFilter> qfList = new ArrayList<>();
		if (orgId != null) {
			qfList.add(new QFilter("org", QCP.equals, orgId));
		}

		if (impCostCenters != null) {
			qfList.add(new QFilter("costcenter", QCP.in, impCostCenters));
		}

		if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
			qfList.add(new QFilter("manuorg", QCP.in, manuOrgIds));
		}

		qfList.add(new QFilter("billstatus", QCP.equals, "C"));
		if (!CadEmptyUtils.isEmpty(productIds)) {
			qfList.add(new QFilter("material", QCP.in, productIds));
		}

		return QueryServiceHelper.query("cad_costobject",
				"id, org, manuorg, costcenter, material, biztype, producttype, productgroup, probill, srcbillnumber, srcbillrow, bomversion, auxpty",
				qfList.toArray(new QFilter[0]));
	}

	/**
	 * 根据导入的产品组成key值
	 * 
	 * @param existCostObjects
	 * @return
	 */
	protected Map<String, DynamicObject> wrapCostObjectMapByProduct(final DynamicObjectCollection existCostObjects) {
		// Keys each cost object by biztype@org@costcenter@material; for example biztype X, org 1,
		// cost center 2 and material 3 give "X@1@2@3". When two rows share a key, the later row
		// wins.
		final Map<String, DynamicObject> costObjectMap = new HashMap<>(16);
		existCostObjects.forEach(existCostObject -> {
			final StringBuilder sb = new StringBuilder();
			sb.append(existCostObject.get("biztype")).append("@").append(existCostObject.get("org")).append("@")
					.append(existCostObject.get("costcenter")).append("@").append(existCostObject.get("material"));
			costObjectMap.put(sb.toString(), existCostObject);
		});

		return costObjectMap;
	}

	/**
	 * 根据导入的产品组成key值
	 * 
	 * @param existCostObjects
	 * @return
	 */
	protected Map<String, DynamicObject> wrapCostObjectMapByProductGroup(
			final DynamicObjectCollection existCostObjects) {
		// Same as the product key but with productgroup placed before material:
		// biztype@org@costcenter@productgroup@material.
		final Map<String, DynamicObject> costObjectMap = new HashMap<>(16);
		existCostObjects.forEach(existCostObject -> {
			final StringBuilder sb = new StringBuilder();
			sb.append(existCostObject.get("biztype")).append("@").append(existCostObject.get("org")).append("@")
					.append(existCostObject.get("costcenter")).append("@").append(existCostObject.get("productgroup"))
					.append("@").append(existCostObject.get("material"));
			costObjectMap.put(sb.toString(), existCostObject);
		});

		return costObjectMap;
	}

	/**
	 * 根据导入的产品组成key值 产品+生产编号
	 * 
	 * @param existCostObjects
	 * @return
	 */
	protected Map<String, DynamicObject> wrapCostObjectMapByProductAndPno(
			final DynamicObjectCollection existCostObjects) {
		// Appends producenum after material, so each row passed in has to carry a producenum
		// property; the query in getExistCostObjectsByProduct does not select it.
		final Map<String, DynamicObject> costObjectMap = new HashMap<>(16);
		existCostObjects.forEach(existCostObject -> {
			final StringBuilder sb = new StringBuilder();
			sb.append(existCostObject.get("biztype")).append("@").append(existCostObject.get("org")).append("@")
					.append(existCostObject.get("costcenter")).append("@").append(existCostObject.get("material"))
					.append("@").append(existCostObject.get("producenum"));
			costObjectMap.put(sb.toString(), existCostObject);
		});
		return costObjectMap;
	}

	/**
	 * 根据工作中心和（或）运营组织带出成本中心
	 * 
	 * @param srcBill
	 * @param workCenterMap
	 * @return
	 */
	protected Long srcBizOrgOrWorkCenterToCostCenterId(final String entity, final DynamicObject srcBill,
			final Map<Long, Long> workCenterMap) {
		// Resolves the cost center in three steps, each used only when the previous one found
		// nothing: the org mapping for the bill's bizorg, then the entry's operation work center
		// through workCenterMap (production orders and outsourcing issue bills only), then the
		// mapping for the business department. The result can be null, or 0 when the last step
		// matched nothing.
		final Long orgId = srcBill.getLong("bizorg");
		QFilter qfDataId = new QFilter("entryentity.sourcedata", QCP.equals, orgId);
		qfDataId = qfDataId.and("entryentity.sourcetype", QCP.equals, "bos_org");
		final DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
				"id,costcenter,effectdate,expdate", new QFilter[] { qfDataId });
		Long costCenterId = null;
		if (!CadEmptyUtils.isEmpty(centerSourceMap)) {
			// A missing book date is replaced by the current time for this first lookup only.
			Date bookDate = srcBill.getDate("bookdate");
			if (bookDate == null) {
				bookDate = new Date();
			}
			for (final DynamicObject costCenterSource : centerSourceMap) {
				// The validity window is half-open: effectdate is inclusive and expdate exclusive,
				// so a book date equal to expdate does not match that row.
				if (costCenterSource.getDate("effectdate").getTime() <= bookDate.getTime()
						&& costCenterSource.getDate("expdate").getTime() > bookDate.getTime()) {
					final DynamicObject costCenterDy = costCenterSource.getDynamicObject("costcenter");
					if (costCenterDy != null) {
						costCenterId = costCenterDy.getLong("id");
					}
					// The loop stops at the first row whose window covers the date, even if that
					// row has no cost center, so later rows are never tried.
					break;
				}
			}
		}
		if ("im_mdc_mftproorder".equals(entity) || "im_mdc_omoutbill".equals(entity)) {
			// 生产订单按照分录上的工作中心带上成本中心
			if (CadEmptyUtils.isEmpty(costCenterId)) {
				// workCenterMap is keyed by work center id; a work center missing from it leaves
				// the cost center null.
				costCenterId = workCenterMap.get(getCostCenterBySource(srcBill));
			}
		}
		// This lookup passes the bill's own book date, which may be null, not the current-time
		// default used above.
		final Date bookDate = srcBill.getDate("bookdate");
		// 仍未带出成本中心时，根据业务部门在行政组织成本中心映射表中获取
		if (CadEmptyUtils.isEmpty(costCenterId)) {
			final Long adminOrgId = srcBill.getLong("bizdept");
			if (!CadEmptyUtils.isEmpty(adminOrgId)) {
				costCenterId = this.getCostCenterByAdminOrgId(adminOrgId, bookDate);
			}
		}
		return costCenterId;
	}

	/**
	 * Fetches the mapping rows for an administrative org and lets CostObjectHelper choose the row
	 * valid on bizDate. Returns 0, never null, when no row fits, which the caller's isEmpty check
	 * treats as not found.
	 */
	private Long getCostCenterByAdminOrgId(final Long adminOrgId, final Date bizDate) {
		QFilter sourTypeAndDataIdQf = new QFilter("entryentity.sourcetype",
				QCP.equals, "bos_adminorg");
		sourTypeAndDataIdQf = sourTypeAndDataIdQf.and(new QFilter("entryentity.sourcedata", QCP.equals, adminOrgId));
		final DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
				"id,costcenter,effectdate,expdate", new QFilter[] { sourTypeAndDataIdQf });
		final List<DynamicObject> costCenterSourceList = new ArrayList<>(8);
		centerSourceMap.forEach(s -> costCenterSourceList.add(s));
		final DynamicObject costCenterBySrcBillDate = CostObjectHelper.getCostCenterBySrcBillDate(bizDate,
				costCenterSourceList);
		Long costCenterId = 0L;
		if (costCenterBySrcBillDate != null) {
			costCenterId = costCenterBySrcBillDate.getLong("costcenter");
		}
		return costCenterId;
	}

	/**
	 * 取源单分录上的工序工作中心
	 * 
	 * @param sourceBill
	 * @return
	 */
	private Long getCostCenterBySource(final DynamicObject sourceBill) {
		// Returns the entry's operation work center id; srcBizOrgOrWorkCenterToCostCenterId turns
		// it into a cost center through workCenterMap.
		return sourceBill.getLong("billentry.oprworkcenter");
	}

	/**
	 * Linear scan that returns the first cost center whose business unit list contains bizOrgId,
	 * or null. The map is a HashMap, so when several lists contain the id, which key wins is not
	 * fixed.
	 */
	private Long getCostCenterByBizUnit(final Long bizOrgId, final Map<Long, List<Long>> costCenterBizUnitMap) {
		for (final Map.Entry<Long, List<Long>> entry : costCenterBizUnitMap.entrySet()) {
			final List<Long> bizunits = entry.getValue();
			if (bizunits.contains(bizOrgId)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * 删除原来存在的材料耗用分配单和材料耗用归集单
	 * 
	 * @param entity           源单实体
	 * @param impCostCenters   需导入成本中心
	 * @param mftOrderEntryIds 生产订单分录id
	 * @param collectParamMap  归集参数
	 */
	protected void delMatUseAndAllocBillByCostCenter(final String entity, final Set<Long> impCostCenters,
			final List<Long> mftOrderEntryIds, final Map<String, Object> collectParamMap) {

		// Org and app come from the run arguments in the context, not from parameters.
		final Long acctOrgId = getMatUseContext().getMatUseArgs().getAcctOrgId();
		final String appNum = getMatUseContext().getMatUseArgs().getAppNum();

		// Conditions are chained onto commonQf: org, the imported cost centers, and optionally the
		// production order entries through the cost object's probill.
		QFilter commonQf = new QFilter("org", QCP.equals, acctOrgId);
		commonQf.and(new QFilter("costcenter", QCP.in, impCostCenters));
		if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
			commonQf.and(new QFilter("entryentity.costobject.probill", QCP.in, mftOrderEntryIds));
		}
		// Only target bills with a source bill id above 0 are considered; bills whose sourcebillid
		// is 0 are never deleted here.
		commonQf.and(new QFilter("sourcebillid", QCP.large_than, 0L));
		commonQf.and(SysParamHelper.getImportTimeScope(acctOrgId, "bizdate", appNum));

		// The extra bizdate window is applied only when the map holds both startDate and endDate;
		// both bounds are inclusive.
		if (!CadEmptyUtils.isEmpty(collectParamMap)
				&& ((collectParamMap.get("startDate") != null) && (collectParamMap.get("endDate") != null))) {
			final QFilter collectTimeQFilter = new QFilter("bizdate", QCP.large_equals,
					collectParamMap.get("startDate"));
			collectTimeQFilter.and(new QFilter("bizdate", QCP.less_equals, collectParamMap.get("endDate")));
			commonQf.and(collectTimeQFilter);
		}

		final DynamicObjectCollection coverMatUseBills = QueryServiceHelper.query(getEntity(appNum),
				"id, sourcebillid, entryentity.id AS entryId", new QFilter[] { commonQf });
		// getIdSet yields a set that delMatUseAndAllocBill will shrink, leaving only the ids whose
		// source is no longer audited.
		final Set<Long> srcBillIds = DynamicObjectHelper.getIdSet(coverMatUseBills, "sourcebillid");

		delMatUseAndAllocBill(entity, srcBillIds);
	}

	/**
	 * 源单不再是已审核状态时，删除对应的材料耗用分配单和材料耗用归集单
	 * 
	 * @param entity     源单实体
	 * @param srcBillIds 源单id
	 */
	protected void delMatUseAndAllocBill(final String entity, final Set<Long> srcBillIds) {
		// Keeps only the source ids that are no longer audited (billstatus "C") in any of the
		// three source entities checked, then deletes their target bills, the unsettled change
		// records, and the allocation bills that reference the deleted entries. srcBillIds must
		// not be null and is changed in place: the caller's set ends up holding the ids that were
		// deleted.
		final String appNum = getMatUseContext().getMatUseArgs().getAppNum();
		final QFilter sourceBillQF = new QFilter("id", QCP.in, srcBillIds);
		final QFilter billStatusQF = new QFilter("billstatus", QCP.equals, "C");
		final QFilter[] qf = new QFilter[] { sourceBillQF, billStatusQF };
		final DynamicObjectCollection invSourceBills = QueryServiceHelper.query("im_mdc_mftproorder", "id", qf);
		final DynamicObjectCollection proSourceBills = QueryServiceHelper.query("im_materialreqoutbill", "id", qf);
		final DynamicObjectCollection omSourceBills = QueryServiceHelper.query("im_mdc_omoutbill", "id", qf);
		final Set<Long> existSrcBillIds_1 = DynamicObjectHelper.getIdSet(invSourceBills, "id");
		final Set<Long> existSrcBillIds_2 = DynamicObjectHelper.getIdSet(proSourceBills, "id");
		final Set<Long> existSrcBillIds_3 = DynamicObjectHelper.getIdSet(omSourceBills, "id");
		srcBillIds.removeAll(existSrcBillIds_1);
		srcBillIds.removeAll(existSrcBillIds_2);
		srcBillIds.removeAll(existSrcBillIds_3);
		// Every source is still audited, so nothing is deleted; the delete count is still
		// recorded, with 0.
		if (srcBillIds.isEmpty()) {
			// 源单均仍为已审核状态，不需要删除
			getMatUseContext().addDelNum(0);
			return;
		}
		final QFilter appnumFilter = new QFilter("appnum", QCP.equals, appNum);
		final QFilter srcBillQf = new QFilter("sourcebillid", QCP.in, srcBillIds);
		final String fields = "id, billno, org, costcenter, bizdate, bookdate, sourcebillid, entryentity.seq AS seq, entryentity.costobject AS costobject, entryentity.id AS entryId";
		// The target bills are read before they are deleted, so their entry ids and cost objects
		// stay available for the allocation delete and the change records below.
		final DynamicObjectCollection matUseBills = QueryServiceHelper.query(getEntity(appNum), fields,
				new QFilter[] { srcBillQf, appnumFilter });
		int delNum = 0;
		if (!CadEmptyUtils.isEmpty(srcBillIds)) {
			delNum = DeleteServiceHelper.delete(getEntity(appNum),
					new QFilter[] { new QFilter("sourcebillid", QCP.in, srcBillIds) });
			getMatUseContext().addDelNum(delNum);
			// Runs before writeCostChangeRecForDel, so the change records written for this
			// deletion are not removed again by it.
			delChangeRecord(srcBillIds);
		}
		final Set<Long> matUseEntryIdSet = DynamicObjectHelper.getIdSet(matUseBills, "entryId");
		if (!matUseEntryIdSet.isEmpty()) {
			// Allocation bills point at target entries through matcollect, restricted to the same
			// app.
			final QFilter subQFilter = new QFilter("matcollect", QCP.in, matUseEntryIdSet);
			subQFilter.and(new QFilter("appnum", QCP.equals, appNum));
			if ("sca".equals(appNum)) {
				// 删除之前先获取分配单ID集合
				if (!"im_materialreqoutbill".equals(entity)) {
					final DynamicObjectCollection allocBills = QueryServiceHelper.query("sca_matalloc", "id",
							new QFilter[] { subQFilter });
					if (allocBills != null && allocBills.size() > 0) {
						final Set<Long> allocBillIds = DynamicObjectHelper.getIdSet(allocBills, "id");
						// 写入分配单删除引起的成本变更记录
						CostChangeRecHelper.writeCostChangeRecForAllocDel(allocBillIds);
					}
				}
				DeleteServiceHelper.delete("sca_matalloc", new QFilter[] { subQFilter });
			} else {
				DeleteServiceHelper.delete("aca_matalloc", new QFilter[] { subQFilter });
			}
		}

		// Change records for the deleted collect bills are only written for sca and for sources
		// other than requisition outbound bills, as with the allocation records above.
		if ("sca".equals(appNum) && !"im_materialreqoutbill".equals(entity)) {
			// 增加成本变更记录
			writeCostChangeRecForDel(matUseBills);
		}
	}

	/**
	 * 删除成本变更记录
	 *
	 * @param srcBillIds
	 */
	protected void delChangeRecord(final Set<Long> srcBillIds) {
		// Removes every change record of these sources except those with bizstatus "B";
		// writeCostChangeRecForDel later relies on those "B" records still being there.
		final QFilter filter = new QFilter("sourcebill", QCP.in, srcBillIds);
		filter.and("bizstatus", "!=", "B");
		DeleteServiceHelper.delete("sca_costchangerecord", new QFilter[] { filter });
	}

	/**
	 * 删除材料耗用归集单写入成本变更记录
	 * 
	 * @param matUseBills
	 */
	protected void writeCostChangeRecForDel(final DynamicObjectCollection matUseBills) {
		// Writes one change record per (entry row, active cost account) when the row has a cost
		// object, the cost object has accounts with bizstatus "B", and the source bill still has a
		// "B" change record. Example: an entry with cost object 7, whose active accounts are 11
		// and 12, and a source with a "B" record yields two records. Rows are per entry, so each
		// entry row of a bill adds its own records.
		final DynamicObjectCollection costObjectAccounts = getCostObjectAccount(matUseBills, "costobject");
		final Map<Long, Set<Long>> costObjectAccountMap = new HashMap<>();
		costObjectAccounts.forEach(e -> costObjectAccountMap
				.computeIfAbsent(e.getLong("costobject"), s -> new HashSet<>()).add(e.getLong("costaccount")));

		final List<Long> srcbillIds = new ArrayList<>(10);
		// May hold the same source id several times, one per entry row; getChangeRecordBySettled
		// reuses this list as its result.
		matUseBills.forEach(p -> srcbillIds.add(p.getLong("sourcebillid")));
		// 取存在状态为B的成本变更记录的源单
		final List<Long> settlChangeRecords = this.getChangeRecordBySettled(srcbillIds);

		final List<DynamicObject> costUpdateResList = new ArrayList<>(10);
		for (final DynamicObject matUseBill : matUseBills) {
			final Long costobjectId = matUseBill.getLong("costobject");
			if (CadEmptyUtils.isEmpty(costobjectId)) {
				// 成本核算对象为空的不需要写入变更记录
				continue;
			}
			final Set<Long> costAccounts = costObjectAccountMap.get(costobjectId);
			if (costAccounts == null) {
				// 核算对象没有生效的科目
				continue;
			}
			if (!settlChangeRecords.contains(matUseBill.getLong("sourcebillid"))) {
				// 源单没有状态为B的成本变更记录时不写入
				continue;
			}
			// A new change record object is built for every account, so the records never share
			// one instance.
			for (final Long costAccountId : costAccounts) {
				final DynamicObject costChangeObject = this.getCostChangeObject(matUseBill);
				costChangeObject.set("costobject", costobjectId);
				costChangeObject.set("costaccount", costAccountId);
				costUpdateResList.add(costChangeObject);
			}
		}
		if (!costUpdateResList.isEmpty()) {
			SaveServiceHelper.save(costUpdateResList.toArray(new DynamicObject[0]));
		}

	}

	/**
	 * The list passed in is cleared and refilled with the sources that have a "B" change record,
	 * and that same list is returned, so the caller's argument is replaced by the result. A source
	 * with several "B" records appears more than once.
	 */
	protected List<Long> getChangeRecordBySettled(final List<Long> srcbillIds) {
		final QFilter filter = new QFilter("sourcebill", QCP.in, srcbillIds);
		filter.and("bizstatus", QCP.equals, "B");
		final DynamicObjectCollection sourceBills = QueryServiceHelper.query("sca_costchangerecord", "sourcebill",
				new QFilter[] { filter });
		srcbillIds.clear();
		sourceBills.forEach(p -> srcbillIds.add(p.getLong("sourcebill")));
		return srcbillIds;
	}

	/**
	 * 获取成本变更记录对象
	 * 
	 * @param bill
	 * @return
	 */
	protected DynamicObject getCostChangeObject(final DynamicObject bill) {
		// Copies org, cost center, source bill id and book date from a target bill row;
		// businessbill is always sca_matusecollect, and the caller sets costobject and
		// costaccount.
		final DynamicObject costChange = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
		costChange.set("org", bill.get("org"));
		costChange.set("costcenter", bill.get("costcenter"));
		costChange.set("businessbill", "sca_matusecollect");
		costChange.set("sourcebill", bill.getLong("sourcebillid"));
		costChange.set("creator", RequestContext.get().getCurrUserId());
		costChange.set("createtime", TimeServiceHelper.now());
		costChange.set("sourcebiztime", bill.getDate("bookdate"));

		return costChange;
	}

	/**
	 * 获取成本核算对象的核算科目
	 * 
	 * @param existCostObjects
	 * @return
	 */
	protected DynamicObjectCollection getCostObjectAccount(final DynamicObjectCollection existCostObjects,
			final String field) {
		// Collects the ids held in the given field and delegates to the id-set overload.
		final Set<Long> costObjectIds = DynamicObjectHelper.getIdSet(existCostObjects, field);
		return getCostObjectAccount(costObjectIds);
	}

	protected DynamicObjectCollection getCostObjectAccount(final Set<Long> costObjectIds) {
		final List<QFilter> qfList = new ArrayList<>();
		// Only accounts with bizstatus "B" are returned; writeCostChangeRecForDel treats a cost
		// object without such rows as having no active account.
		qfList.add(new QFilter("costobject", QCP.in, costObjectIds));
		qfList.add(new QFilter("bizstatus", QCP.equals, "B"));
		final DynamicObjectCollection costObjectAccounts = QueryServiceHelper.query("cad_costobjectaccount",
				"costobject, costaccount", qfList.toArray(new QFilter[0]));
		return costObjectAccounts;
	}

	@Deprecated
	protected DynamicObject[] getCurrMatUseBills(final Set<Long> aduitedSrcBillIds, final String appId,
			final Set<String> aduitedSrcBillnos) {
		// Collects the ids of target bills by source bill id and, for sca, also by bill number,
		// then loads them as full entities. The ids are queried in chunks of inMaxSize() - 1; for
		// example with a limit of 1000, 2500 ids go out as 999, 999 and 502. The id set keeps a
		// bill found both ways from being loaded twice.
		final QFilter appnumFilter = new QFilter("appnum", QCP.equals, appId);
		final Set<Long> repeatIds = new HashSet<>(1024);
		List<List<Object>> listIds = Lists.partition(new ArrayList<>(aduitedSrcBillIds), HugeInConfig.inMaxSize() - 1);

		for (final List<Object> list : listIds) {
			final QFilter srcBillQf = new QFilter("sourcebillid", QCP.in, list);
			final DynamicObjectCollection repeatIdCollec = QueryServiceHelper.query(getEntity(appId), "id",
					new QFilter[] { srcBillQf, appnumFilter });
			repeatIds.addAll(DynamicObjectHelper.getIdSet(repeatIdCollec, "id"));
		}

		if ("sca".equals(appId)) {
			listIds = Lists.partition(new ArrayList<>(aduitedSrcBillnos), HugeInConfig.inMaxSize() - 1);
			for (final List<Object> list : listIds) {
				final QFilter srcBillnoQf = new QFilter("billno", QCP.in, list);
				final DynamicObjectCollection repeatIdCollec = QueryServiceHelper.query(getEntity(appId), "id",
						new QFilter[] { srcBillnoQf, appnumFilter });
				repeatIds.addAll(DynamicObjectHelper.getIdSet(repeatIdCollec, "id"));
			}
		}
		final DynamicObject[] matUseCollects = BusinessDataServiceHelper.load(repeatIds.toArray(),
				EntityMetadataCache.getDataEntityType(this.getEntity(appId)));

		return matUseCollects;
	}

	/**
	 * "aca" gives the aca entity; every other value, null included, gives the sca entity.
	 */
	protected String getEntity(final String appNum) {
		if ("sca".equals(appNum)) {
			return "sca_matusecollect";
		} else if ("aca".equals(appNum)) {
			return "aca_matusecollect";
		}
		return "sca_matusecollect";
	}

	/**
	 * Builds allocation bills from converted target bills: rows with no cost center, outside the
	 * cost centers, or existing with no change are skipped; the others get a cost object and are
	 * either new or merged into the existing bill. New and updated counts are added to the
	 * context, and every returned bill has billstatus "A".
	 */
	protected List<DynamicObject> getMatUseBillBySrcBill(final Long orgId, final List<Long> costCenters,
			final Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
			final Map<String, Map<String, DynamicObject>> existCostObjectMap,
			final TreeMap<String, String> collConfigRuleMappingMap, final Map<String, String> configMappingMap,
			final String type, final String appNum, final String calMethod) {
		final List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
		final Map<String, DynamicObject> changeMatUseMap = new HashMap<>(16);
		final List<DynamicObject> matUseBills = new ArrayList<>(10);
		final List<String> existBillNos = new ArrayList<>(10);
		// Returns the "sourceId-entryId" keys of allocation bills that still exist after stale
		// ones are deleted, and fills changeMatUseMap with the bills whose configured fields
		// changed.
		final Set<String> existsMatUse = dealExistMatUseBills(orgId, costCenters, srcAndTargetBillsMap,
				new HashSet<>(configMappingMap.keySet()), changeMatUseMap, existBillNos, appNum);
		logger.info("已经存在的材料耗用分配单:{}", existsMatUse);
		int updNum = 0;
		int addNum = 0;
		final MatUseContext context = getMatUseContext();
		for (final DynamicObject srcBill : srcBills) {
			DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);

			final Long costCenterId = targetBill.getLong("costcenter.id");
			if (CadEmptyUtils.isEmpty(costCenterId)) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice"),
						String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心，导入结束。",
								"BaseImportDataAction_63", "macc-cad-mservice"), srcBill.getString("billno"),
								srcBill.getString("entryseq")));
				continue;
			}
			if (!costCenters.contains(costCenterId)) {
				// 成本中心不在本次导入范围内
				continue;
			}

			// The same "id-entryId" key format is used by dealExistMatUseBills, which makes the
			// existing and changed lookups line up.
			final String idAndEntryId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
			final boolean isNeedChangeData = changeMatUseMap.containsKey(idAndEntryId);
			if (existsMatUse.contains(idAndEntryId) && !isNeedChangeData) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice"),
						String.format(
								ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在材料耗用分配单据，且没有数据变化，该单导入结束。",
										"BaseImportDataAction_64", "macc-cad-mservice"),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				logger.info("源单{}行号{}已存在材料耗用分配单据，且没有数据变化，该单引入结束。", srcBill.getString("billno"),
						srcBill.getString("entryseq"));
				continue;
			}
			// The match string concatenates the rule-mapped source fields in key order and has to
			// match the keys of the cost object map.
			final String srcStr = getCostObjectHashCodeBySrcBill(srcBill, collConfigRuleMappingMap);
			logger.info("匹配成本核算对象成本计算方法->{}，成本中心->{}", calMethod, costCenterId);
			// The cost object map is first looked up by org, cost center and calculation method
			// concatenated without separators, for example org 1, cost center 23 and method X give
			// "123X"; if that is empty, the org-only key is used.
			Map<String, DynamicObject> matInfoList = existCostObjectMap
					.get(String.valueOf(orgId).concat(String.valueOf(costCenterId)).concat(calMethod));
			if (CadEmptyUtils.isEmpty(matInfoList)) {
				matInfoList = existCostObjectMap.get(String.valueOf(orgId));
			}

			logger.info("matInfoList大小：{}", matInfoList == null ? "null" : matInfoList.size());
			// When no map is found for either key, the target bill's cost object is left as it
			// came from conversion.
			if (matInfoList != null) {
				final DynamicObject costObject = matInfoList.get(srcStr);
				this.setCostObject(targetBill, orgId, costCenterId, costObject);
			}

			// New bills get the current user as creator and auditor, with the current time.
			if (!isNeedChangeData) {
				addNum++;
				targetBill.set("creator", RequestContext.get().getCurrUserId());
				targetBill.set("createtime", TimeServiceHelper.now());
				targetBill.set("auditor", RequestContext.get().getCurrUserId());
				targetBill.set("auditdate", TimeServiceHelper.now());
			} else {
				final DynamicObject matUseBill = changeMatUseMap.get(idAndEntryId);
				// Only the fields named as keys of configMappingMap are copied from the freshly
				// converted bill onto the existing one, and the existing object then takes its
				// place, so its id is kept and saving updates it.
				for (final Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
					final String cost = configMapping.getKey();
					matUseBill.set(cost, targetBill.get(cost));
				}
				targetBill = matUseBill;
				updNum++;
			}
			targetBill.set("billstatus", "A");
			matUseBills.add(targetBill);
		}

		getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
		getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
		logger.info("新增的材料耗用分配单:{}", matUseBills.size());
		return matUseBills;
	}

	/**
	 * Reads the levels of the two preset cost calculation dimensions; isGenMatBill is the only
	 * method here that uses it.
	 */
	private DynamicObjectCollection getDimensions() {
		final QFilter[] filters = { new QFilter("number", QCP.in, new String[] { "CBHSWD005", "CBHSWD006" }),
				new QFilter("preset", QCP.equals, Boolean.TRUE) };
		return QueryServiceHelper.query("cad_costcalcdimension", "number,level", filters);
	}

	/**
	 * Nests cost record rows by bill id and then by entry id. Each entry list can hold several
	 * rows, because the query joins the cost element sub-entries; dealExistMatUseBills reads
	 * actualcost from the first one.
	 */
	public Map<Long, Map<Long, List<DynamicObject>>> getCalCostRecord(final Long costAccountId,
			final List<Long> sourceBillIds) {
		final DynamicObjectCollection costRecords = getCalCostRecordData(costAccountId, sourceBillIds);
		final Map<Long, Map<Long, List<DynamicObject>>> resultMap = new HashMap<>();
		costRecords.forEach(e -> {
			final Long bizbillid = e.getLong("id");
			final long bizbillentryid = e.getLong("entryid");
			Map<Long, List<DynamicObject>> calCostRecEntryMap = resultMap.get(bizbillid);
			if (calCostRecEntryMap == null) {
				calCostRecEntryMap = new HashMap<>();
				resultMap.put(bizbillid, calCostRecEntryMap);
			}
			calCostRecEntryMap.computeIfAbsent(bizbillentryid, s -> new ArrayList<>()).add(e);
		});
		return resultMap;
	}

	private DynamicObjectCollection getCalCostRecordData(final Long costAccountId, final List<Long> sourceBillIds) {
		// actualcost is an entry-level field, so it repeats on every sub-entry row of the same
		// entry.
		final String fields = "id,entry.id entryid,entry.actualcost actualcost,entry.material material,entry.subentrycostelement.sub_actualcost subactualcost,entry.subentrycostelement.sub_unitactualcost subunitactualcost,entry.subentrycostelement.costelement costelement,entry.subentrycostelement.costsubelement costsubelement";
		final QFilter[] filters = { new QFilter("id", QCP.in, sourceBillIds),
				new QFilter("costaccount", QCP.equals, costAccountId) };
		return QueryServiceHelper.query("cal_costrecord_subentity", fields, filters);
	}

	/**
	 * Returns false when there are no existing bills, and true when no dimension is preset or when
	 * the CBHSWD006 level is at least the CBHSWD005 level; for example levels 2 and 3 give true.
	 * Otherwise it removes the existing bill matching idAndEntryId from the context's bill list,
	 * lowers the add count by one, and returns false. Missing either level gives false.
	 */
	private boolean isGenMatBill(final List<DynamicObject> existsBills, final DynamicObjectCollection dimensions,
			final String idAndEntryId) {
		if (existsBills.isEmpty()) {
			return Boolean.FALSE;
		}
		if (dimensions.isEmpty()) {
			return Boolean.TRUE;
		} else {
			final Map<String, Integer> levels = new HashMap<>(2);
			for (final DynamicObject dimension : dimensions) {
				levels.put(dimension.getString("number"), dimension.getInt("level"));
			}
			final Integer sw = levels.get("CBHSWD005");
			final Integer sp = levels.get("CBHSWD006");
			if (sw != null && sp != null) {
				if (sp >= sw) {
					return Boolean.TRUE;
				}
				for (final DynamicObject existsBill : existsBills) {
					if (idAndEntryId.equals(existsBill.getString("matcollect") + "-"
							+ existsBill.getString("matusesrcbillentryid"))) {
						getMatUseContext().getMatUseBills().remove(existsBill);
						getMatUseContext().setAddNum(getMatUseContext().getAddNum() - 1);
						break;
					}
				}
			} else {
				return Boolean.FALSE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Sets the target's cost object id, with 0 meaning none. For a product with material versions
	 * or auxiliary properties enabled, more than one audited cost object of producttype "C" for
	 * the same org, cost center and product makes the match ambiguous, so 0 is stored instead of
	 * the given object's id.
	 */
	private void setCostObject(final DynamicObject targetBill, final Long orgId, final Long costCenterId,
			final DynamicObject costObject) {
		if (costObject == null) {
			targetBill.set("costobject", 0L);
			logger.info("costObject == null");
		} else {

			boolean isExistMulCostObjects = false;
			final long mainProductId = costObject.getLong("material");
			final DynamicObject product = BusinessDataServiceHelper.loadSingleFromCache(mainProductId, "bd_material");

			if (product != null
					&& (BomRouterHelper.isEnableMatversion(product) || BomRouterHelper.isEnableAuxprop(product))) {
				final QFilter qFilter = new QFilter("org", QCP.equals, orgId);
				qFilter.and("costcenter", QCP.equals, costCenterId);
				qFilter.and("billstatus", QCP.equals, "C");
				qFilter.and("material", QCP.equals, mainProductId);
				qFilter.and("producttype", QCP.equals, "C");
				// Only the number of primary keys matters here; the given costObject itself is not
				// checked against producttype.
				final List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("cad_costobject",
						qFilter.toArray(), null, -1);
				if (!CadEmptyUtils.isEmpty(primaryKeys) && primaryKeys.size() > 1) {
					logger.info("核算组织:{},成本中心:{},产品:{},找到多个成本核算对象", orgId, costCenterId, mainProductId);
					isExistMulCostObjects = true;
				}
			}

			if (isExistMulCostObjects) {
				targetBill.set("costobject", 0L);
				logger.info("costObject 设置为0");
			} else {
				targetBill.set("costobject", costObject.getLong("id"));// 设置成本核算对象
				logger.info("costObject 设置为{}", costObject.getLong("id"));
			}
		}
	}

	/**
	 * 如果源单存在
	 * 
	 * @param acctOrg
	 * @param costCenters
	 * @param srcAndTargetBillsMap
	 * @param selectFields
	 * @param changeMatUseMap
	 * @param existBillNos
	 * @param appNum
	 */
	private Set<String> dealExistMatUseBills(final Long acctOrg, final List<Long> costCenters,
			final Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, final Set<String> selectFields,
			final Map<String, DynamicObject> changeMatUseMap, final List<String> existBillNos, final String appNum) {

		// Finds the existing allocation bills for the source rows, deletes those that are stale,
		// and tells the caller which still exist and which need updating. A bill is stale when no
		// current source row produces its key, or when its use amount no longer equals the actual
		// cost of its cost record; a bill is changed when its configured field string differs from
		// the one built from the new target bill.
		final Set<String> needReturnInfo = new HashSet<>(16);
		final Set<Long> srcIds = new HashSet<>(16);
		final Set<Long> srcEntryIds = new HashSet<>(16);
		final Set<String> srcBillno = new HashSet<>(16);
		final Map<String, String> newManuInfo = new HashMap<>(16);
		final List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
		final Set<String> costAccountIds = new HashSet<>(srcBills.size());

		/*
		 * 根据基础资料中设置的用以识别重复材料耗用分配单的字段拼接字符串
		 */
		for (final DynamicObject srcBill : srcBills) {
			final DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
			srcIds.add(srcBill.getLong("id"));
			// Cost accounts are kept as strings so they can be compared with String.valueOf of the
			// period map keys below.
			costAccountIds.add(srcBill.getString("costaccount"));
			srcEntryIds.add(srcBill.getLong("entryId"));

			// For each source row, stores the string built from the configured fields of its new
			// target bill; existing bills are later compared against this string.
			newManuInfo.put(srcBill.getString("id") + "-" + srcBill.getString("entryId"),
					CommonCollConfigService.getBillInfoBySelectFields(targetBill, selectFields));
			srcBillno.add(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"));
		}

		QFilter qfSourceBill;
		// 查询已存在的材料耗用分配单
		QFilter qfBillNo;

		// 先要根据用以识别唯一性的字段进行过滤上来最可能重复的材料耗用分配单
		qfSourceBill = new QFilter("matcollect", QCP.in, srcIds);
		qfSourceBill.and("matusesrcbillentryid", QCP.in, srcEntryIds);

		qfBillNo = new QFilter("billno", QCP.in, srcBillno);
		qfSourceBill = qfSourceBill.or(qfBillNo);

		final QFilter qfAppNum = new QFilter("appnum", QCP.equals, appNum);
		QFilter qfOrgAndCostCenter = new QFilter("org", QCP.equals, acctOrg);
		if (!CadEmptyUtils.isEmpty(costCenters)) {
			qfOrgAndCostCenter = qfOrgAndCostCenter.and(new QFilter("costcenter", QCP.in, costCenters));
		}
		QFilter filter1 = null;
		// Builds an OR of (costaccount = k AND period = v) over the run's account-to-period pairs
		// whose account occurs among the source rows. Example: pairs {5:50, 6:60} and source
		// accounts {"5"} give costaccount = 5 and period = 50.
		if (!CadEmptyUtils.isEmpty(costAccountIds)) {
			final Map<Long, Long> costAccountPeriodMap = this.getMatUseContext().getMatUseArgs()
					.getCostAccountPeriodMap();
			if (!CadEmptyUtils.isEmpty(costAccountPeriodMap)) {
				for (final Map.Entry<Long, Long> costAccountPeriod : costAccountPeriodMap.entrySet()) {
					if (!costAccountIds.contains(String.valueOf(costAccountPeriod.getKey()))) {
						continue;
					}
					final QFilter tempFilter = new QFilter("costaccount", QCP.equals, costAccountPeriod.getKey());
					tempFilter.and("period", QCP.equals, costAccountPeriod.getValue());
					if (filter1 == null) {
						filter1 = tempFilter;
					} else {
						filter1.or(tempFilter);
					}
				}
			}
		}

		if (filter1 != null) {
			qfOrgAndCostCenter.and(filter1);
		}

		final QFilter qfbizTime = SysParamHelper.getImportTimeScope(acctOrg, "bizdate", appNum);
		// A bill is fetched when it is in the import time scope or tied to these sources, so bills
		// in scope that no current source produces are also fetched and examined below.
		final QFilter qfBizTimeOrSource = qfbizTime.or(qfSourceBill);
		final Set<String> costSelectFields = new HashSet<>(selectFields);
		costSelectFields.add("id");
		costSelectFields.add("billno");
		costSelectFields.add("matcollect");
		costSelectFields.add("matusesrcbillentryid");
		costSelectFields.add("useamount");
		// Always reads aca_matalloc; the app is told apart only by the appnum condition.
		final DynamicObjectCollection matUseBills = QueryServiceHelper.query("aca_matalloc",
				String.join(",", costSelectFields), new QFilter[] { qfBizTimeOrSource, qfOrgAndCostCenter, qfAppNum });
		if (CadEmptyUtils.isEmpty(matUseBills)) {
			return needReturnInfo;
		}

		// Loads the same bills as entities for editing; changeMatUseMap hands these objects out
		// rather than the flat query rows.
		final Map<Long, DynamicObject> matUseMap = this.getMatUseMap(matUseBills, selectFields);

		for (final DynamicObject matUseBill : matUseBills) {
			existBillNos.add(matUseBill.getString("billno"));
			// putIfAbsent only fills ids the entity load did not return, using the flat query row
			// as the fallback.
			matUseMap.putIfAbsent(matUseBill.getLong("id"), matUseBill);
			// Every found bill starts out marked as existing; the entries that get deleted are
			// removed from the set again below.
			needReturnInfo.add(matUseBill.getString("matcollect") + "-" + matUseBill.getString("matusesrcbillentryid"));
		}
		logger.info("材料耗用分配-处理源单-已存在的材料耗用分配单：{}", existBillNos);
		final List<Long> sourceBillIds = new ArrayList<>(srcIds.size());
		sourceBillIds.addAll(srcIds);
		final Set<Long> needDeleteIds = new HashSet<>(16);
		final Set<Long> needDeleteSrcIds = new HashSet<>(16);
		final Map<Long, Map<Long, List<DynamicObject>>> costRecords = this.getCalCostRecord(
				this.getMatUseContext().getMatUseArgs().getCostAccountId(), sourceBillIds);

		for (final DynamicObject matUse : matUseBills) {
			final String key = matUse.getString("matcollect") + "-" + matUse.getString("matusesrcbillentryid");
			// 判断单据是否需要修改
			final String newVal = newManuInfo.get(key);
			// No current source row produces this key, including bills pulled in only by the time
			// scope; such a bill is deleted when it has a matcollect id.
			if (CadEmptyUtils.isEmpty(newVal)) {
				// 没有和新生成的字段一致的，说明没有生成材料耗用归集单了，应该删除该材料耗用分配单
				if (!CadEmptyUtils.isEmpty(matUse.getLong("matcollect"))) {
					needDeleteIds.add(matUse.getLong("id"));
					needDeleteSrcIds.add(matUse.getLong("matcollect"));
					needReturnInfo.remove(key);
				}
			} else {
				needReturnInfo.add(key);
				final String oldVal = CommonCollConfigService.getBillInfoBySelectFields(matUse, selectFields);

				// A changed field string means update, and the cost comparison below is skipped
				// for that bill.
				if (!newVal.equals(oldVal)) {
					// 增加需要修改的材料耗用分配单字段信息
					changeMatUseMap.put(key, matUseMap.get(matUse.getLong("id")));
					continue;
				}
				// 比较计算单据的实际成本和分配金额，不同的直接删除，然后重新生成
				final Long sourceBillId = matUse.getLong("matcollect");
				final Map<Long, List<DynamicObject>> entryIdActualCostMap = costRecords.get(sourceBillId);
				if (!CadEmptyUtils.isEmpty(entryIdActualCostMap)) {
					final Long sourceBillEntryId = matUse.getLong("matusesrcbillentryid");
					final List<DynamicObject> calCostRecList = entryIdActualCostMap.get(sourceBillEntryId);
					if (!CadEmptyUtils.isEmpty(calCostRecList)) {
						// compareTo ignores scale, so 10.0 and 10.00 count as equal; a missing
						// actual cost or use amount keeps the bill.
						final BigDecimal actualCost = calCostRecList.get(0).getBigDecimal("actualcost");
						final BigDecimal useAmount = matUse.getBigDecimal("useamount");
						if (actualCost != null) {
							if (useAmount != null) {
								if (actualCost.compareTo(useAmount) != 0) {
									needDeleteIds.add(matUse.getLong("id"));
									needDeleteSrcIds.add(matUse.getLong("matcollect"));
									needReturnInfo.remove(key);
								}
							}
						}
					}
				}

			}
		}
		logger.info("材料耗用分配-处理源单-需要删除的材料耗用分配单:{}", needDeleteIds);
		// Deletes the stale allocation bills by id, then the cost carry bills created from them
		// that match the vouchernum condition, and adds the number of deleted allocation bills to
		// the context.
		if (!needDeleteIds.isEmpty() && !needDeleteSrcIds.isEmpty()) {
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("aca_matalloc"), needDeleteIds.toArray(new Long[0]));
			final QFilter[] filters = { new QFilter("billtype", QCP.equals, "aca_matalloc"),
					new QFilter("srcbillid", QCP.in, needDeleteIds), new QFilter("vouchernum", QCP.equals, " ") };
			DeleteServiceHelper.delete("eca_costcarrybill", filters);
			// 成本结转单只删除未生成凭证的
			getMatUseContext().addDelNum(needDeleteIds.size());
		}
		return needReturnInfo;
	}

	private Map<Long, DynamicObject> getMatUseMap(final DynamicObjectCollection matUseBills,
			final Set<String> srcFields) {
		// Reloads the given bills as entities with the configured fields plus a fixed set of id,
		// source entry, status and audit date fields, keyed by id.
		final Map<Long, DynamicObject> resultMap = new HashMap<>(16);
		final Set<Long> ids = new HashSet<>(16);
		matUseBills.forEach(p -> ids.add(p.getLong("id")));
		final Set<String> selectFieldSet = new HashSet<>(10);
		if (srcFields != null) {
			selectFieldSet.addAll(srcFields);
		}
		final Set<String> fields = Sets.newHashSet("id", "sourcebillentryid", "billstatus", "nsrcauditdate");
		selectFieldSet.addAll(fields);
		final String selectFields = String.join(",", selectFieldSet);
		final DynamicObject[] matAllocs = BusinessDataServiceHelper.load("aca_matalloc", selectFields,
				new QFilter[] { new QFilter("id", QCP.in, ids) });
		for (final DynamicObject matAlloc : matAllocs) {
			resultMap.put(matAlloc.getLong("id"), matAlloc);
		}
		return resultMap;
	}

	/**
	 * 根据源单的库存事务方案设置业务类型和来源
	 * 
	 * @param matusecollect
	 * @param sourceBill
	 */
	protected void setSourceAndBiztype(final DynamicObject matusecollect, final DynamicObject sourceBill) {
		// 设置业务类型
		final String srcBillEntityNum = sourceBill.getString("invscheme.billform.number");
		// Bills whose scheme is in the fallback set become PRODUCTMATFALLBACK and all others
		// PRODUCTMATGET; the source code follows the source form number. The form number must not
		// be null, because switching on a null String throws NullPointerException; an unknown form
		// leaves source unset.
		final Long invschemeId = sourceBill.getLong("invscheme.id");
		if (fallbackShemeList.contains(invschemeId)) {
			matusecollect.set("biztype", "PRODUCTMATFALLBACK");
		} else {
			matusecollect.set("biztype", "PRODUCTMATGET");
		}

		matusecollect.set("srcbiztype", sourceBill.getLong("biztype"));
		switch (srcBillEntityNum) {
		case "im_mdc_mftproorder":
			matusecollect.set("source", "SYSIMPORT_PROGET");
			break;
		case "im_mdc_mftreturnorder":
			matusecollect.set("source", "SYSIMPORT_PROBACK");
			break;
		case "im_mdc_mftfeedorder":
			matusecollect.set("source", "SYSIMPORT_PROADD");
			break;
		case "im_materialreqoutbill":
			matusecollect.set("source", "SYSIMPORT_OUT");
			break;
		case "im_mdc_omoutbill":
			matusecollect.set("source", "SYSIMPORT_IMMDCOMOUT");
			break;
		case "im_mdc_omreturnbill":
			matusecollect.set("source", "SYSIMPORT_IMMDCOMRETURN");
			break;
		case "im_mdc_omfeedbill":
			matusecollect.set("source", "SYSIMPORT_IMMDCOMFEED");
			break;
		default:
			break;
		}
	}

	protected String getOrgName(final Long orgId) {
		return QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] { new QFilter("id", QCP.equals, orgId) })
				.getString("name");
	}

	/**
	 * Maps each source row's entryid to a cost object, found through the manufacturing or
	 * outsourcing order entry the row refers to. This only happens for production and outsourcing
	 * source entities whose material rule maps to a field containing "manuentryid"; every other
	 * case returns an empty map.
	 */
	protected Map<Long, DynamicObject> getProBillEntryIdCostObjectMap(final Long acctOrg,
			final List<Long> costCenters, final Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
			final Map<String, String> collConfigRuleMappingMap,
			final String sourceBillEntity, final String appNum, final String calmethod) {
		final Map<Long, DynamicObject> proBillEntryIdCostObjectMap = Maps.newHashMap();
		if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
			return proBillEntryIdCostObjectMap;
		}
		final Set<Long> proBillEntryIds = new HashSet<>(16);
		for (final Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
			final DynamicObject srcBill = srcAndTargetBill.getKey();

			// The check is on sourceBillEntity, which is the same for the whole loop, so for other
			// entities every row is skipped and no ids are collected.
			if (!"im_mdc_mftproorder".equals(sourceBillEntity) && !"im_mdc_mftreturnorder".equals(sourceBillEntity)
					&& !"im_mdc_mftfeedorder".equals(sourceBillEntity) && !"im_mdc_omoutbill".equals(sourceBillEntity)
					&& !"im_mdc_omreturnbill".equals(sourceBillEntity)
					&& !"im_mdc_omfeedbill".equals(sourceBillEntity)) {
				continue;
			}
			// 统一处理成entryid对应关系
			final String coField = collConfigRuleMappingMap.get("material");
			if (coField != null && coField.contains("manuentryid")) {
				proBillEntryIds.add(srcBill.getLong(coField));
			}
		}
		if (!CadEmptyUtils.isEmpty(proBillEntryIds)) {
			// 获取已存在的成本核算对象，按成本中心及物料信息组成key
			final Map<String, DynamicObject> existCostObjectMaterialMap = CostObjectHelper
					.getExistCostObjectMapForMaterial(acctOrg, costCenters, appNum);
			final QFilter filter = new QFilter("treeentryentity.id", QCP.in, proBillEntryIds);
			final String selectFields = "id,treeentryentity.id entryid,treeentryentity.material.masterid as material,treeentryentity.bomid.version as bomversion,treeentryentity.auxproperty as auxpty,treeentryentity.material.masterid.isenablematerialversion as isenablematerialversion,treeentryentity.material.masterid.isuseauxpty as isuseauxpty";
			DynamicObjectCollection manuBills;
			if ("im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity)
					|| "im_mdc_mftfeedorder".equals(sourceBillEntity)) {
				// Production picking, return and feed bills refer to production orders; the
				// outsourcing bills refer to outsourcing orders. Both are queried with the same
				// entry fields.
				manuBills = QueryServiceHelper.query("pom_mftorder", selectFields, filter.toArray());
			} else {
				manuBills = QueryServiceHelper.query("om_mftorder", selectFields, filter.toArray());
			}
			final Map<Long, String> proBillEntryIdKeyMap = new HashMap<>(manuBills.size());
			final Set<Long> materialIds = new HashSet<>(10);
			// Only materials using auxiliary properties need the assist map from CostObjectHelper,
			// which the effective auxiliary property lookup below uses.
			for (final DynamicObject manuBill : manuBills) {
				if(manuBill.getBoolean("isuseauxpty")) {
					materialIds.add(manuBill.getLong("material"));
				}				
			}
			final Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg);
			for (final DynamicObject manuBill : manuBills) {
				// Builds material@version@auxpty, with 0 standing for a feature that is not
				// enabled. Example: material 100 without versions, with an effective auxiliary
				// property 55, gives "100@0@55".
				String key = manuBill.getString("material");
				// 校验产品物料是否启用物料版本，如果启用取物料版本来作为key的一部分，以@分隔
				if (manuBill.getBoolean("isenablematerialversion")) {
					key = key.concat("@").concat(manuBill.getString("bomversion"));
				} else {
					key = key.concat("@").concat("0");
				}
				// 校验产品物料是否启用辅助属性，如果启用取辅助属性来作为key的一部分，以@分隔
				if (manuBill.getBoolean("isuseauxpty")) {
					final Long material = manuBill.getLong("material");
					final Long auxpty = manuBill.getLong("auxpty");
					final Long effectCostAuxpty = this.getEffectCostAuxpty(material, auxpty, materialMap, calmethod);
					key = key.concat("@").concat(String.valueOf(effectCostAuxpty));
				} else {
					key = key.concat("@").concat("0");
				}
				proBillEntryIdKeyMap.put(manuBill.getLong("entryid"), key);
			}
			for (final Map.Entry<DynamicObject, DynamicObject> srcAndTargetEntry : srcAndTargetBillsMap.entrySet()) {
				final DynamicObject srcBill = srcAndTargetEntry.getKey();
				final DynamicObject target = srcAndTargetEntry.getValue();
				// 统一处理成entryid对应关系
				final String coField = collConfigRuleMappingMap.get("material");
				if (coField != null && coField.contains("manuentryid")) {
					final Long entryId = srcBill.getLong(coField);
					String key = proBillEntryIdKeyMap.get(entryId);
					if (CadEmptyUtils.isEmpty(key)) {
						continue;
					}
					final String costCenterId = target.getString("costcenter.id");
					if (!CadEmptyUtils.isEmpty(costCenterId)) {
						// The cost center id is put in front when present, for example
						// "9@100@0@55"; without one the lookup uses the key without the cost
						// center prefix.
						key = costCenterId.concat("@").concat(key);
					}
					final DynamicObject costObject = existCostObjectMaterialMap.get(key);
					if (costObject != null) {
						// The result is keyed by the source row's entryid;
						// getCostObjectBySrcBillInfo later looks it up by billentry.id.
						proBillEntryIdCostObjectMap.put(srcBill.getLong("entryid"), costObject);
					}
				}
			}
		}
		return proBillEntryIdCostObjectMap;
	}

	/**
	 * 获取生成材料耗用量归集单
	 * 
	 * @param acctOrg
	 * @param costCenters
	 * @param config
	 * @param srcAndTargetBillsMap
	 * @param existCostObjectMap
	 * @param idEntryIdCompleteMap
	 * @param existBillNos
	 * @return
	 */
	public List<DynamicObject> getMaterialUseBill(final Long acctOrg, final List<Long> costCenters,
			final DynamicObject config, final Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
			final Map<String, Map<String, DynamicObject>> existCostObjectMap,
			final TreeMap<String, String> collConfigRuleMappingMap, final Map<String, String> configMappingMap,
			final Map<String, DynamicObject> idEntryIdCompleteMap, final Set<String> existBillNos,
			final String sourceBillEntity, final String appNum) {
		// Returns an empty list at once for an empty source map, before any lookups run.
		final List<DynamicObject> materialBills = new ArrayList<>(10);
		if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
			return materialBills;
		}
		// key为生产订单分录id，value为该生产订单分录id对应的成本核算对象
		final Map<Long, DynamicObject> entryIdCostObjectMap = this.getProBillEntryIdCostObjectMap(acctOrg, costCenters,
				srcAndTargetBillsMap, collConfigRuleMappingMap, sourceBillEntity, appNum, config.getString("calmethod"));
		final Map<String, DynamicObject> changeMaterialMap = new HashMap<>(16);
		// Marks as changed those existing bills whose source audit date differs from the new
		// bill's.
		this.dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changeMaterialMap,
				new HashSet<>(configMappingMap.keySet()), appNum);
		// Reloads the source rows with both rule and mapping fields, keyed by entry id, so each
		// target entry can find its source data through sourcebillentryid.
		final Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = this.getSrcBillEntryIdAndSrcDataMap(
				srcAndTargetBillsMap, sourceBillEntity, new HashSet<>(collConfigRuleMappingMap.values()),
				new HashSet<>(configMappingMap.values()));
		logger.info("已经存在的材料耗用量归集单:{}", existBillNos);
		int updNum = 0;
		int addNum = 0;
		final MatUseContext context = getMatUseContext();
		final List<DynamicObject> planOutPutList = getMatUseContext().getNewBillList();
		// Bill numbers already produced earlier in this run, for example by another configuration;
		// a target with one of these numbers is skipped.
		final Set<String> willSaveBillNoSet = planOutPutList.stream().map(o1 -> o1.getString("billno"))
				.collect(Collectors.toSet());
		// existsIds is a live view of idEntryIdCompleteMap's keys, so the removals below shrink it
		// as well; existMaterialBills is a copy taken first, so setMatUseResultArgs still receives
		// every existing bill.
		final Set<String> existsIds = idEntryIdCompleteMap.keySet();
		final Map<String, DynamicObject> existMaterialBills = new HashMap<>(idEntryIdCompleteMap);
		final boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg);
		final Set<Long> sourceEntryIds = context.getSourceEntryIds();
		boolean checkStProductCbCheck = false;//校验存货耗用成本检查参数
		// Defaults to "1", so the stricter requisition outbound check is on unless the parameter
		// holds another value.
		if ("1".equals(CadBgParamUtils.getCadBgParamForString("stProductCbCheck", "1"))) {
			checkStProductCbCheck = true;
		}
		for (final Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
			final DynamicObject srcBill = srcAndTargetBill.getKey();
			DynamicObject targetBill = srcAndTargetBill.getValue();
			// Only rows whose source bill type equals sourceBillEntity are handled in this call.
			if (!sourceBillEntity.equals(srcBill.getString("billtype"))) {
				continue;
			}
			if (targetBill == null) {
				context.logErrorMsg(
						srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
								.concat(srcBill.getString("billtype")),
						String.format(
								ResManager.loadKDString("源单“%s”没有找到对应转换的完工产量归集单据。",
										"BaseImportDataAction_29", "macc-cad-mservice"),
								srcBill.getString("billno")));
				continue;
			}

			final String billnoAndSrcId = targetBill.getString("billno") + "-" + srcBill.getString("id");
			final boolean isNeedChangeData = changeMaterialMap.containsKey(billnoAndSrcId);
			// An existing bill with no change is left alone and taken out of the map, so the map
			// finally holds only the bills that are still pending.
			if (existsIds.contains(billnoAndSrcId) && !isNeedChangeData) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice"),
						String.format(
								ResManager.loadKDString("源单“%s”已存在材料耗用归集单据，且没有数据变化，该单导入结束。",
										"BaseImportDataAction_30", "macc-cad-mservice"),
								srcBill.getString("billno")));
				logger.info("源单{}已存在材料耗用归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"));
				idEntryIdCompleteMap.remove(billnoAndSrcId);
				continue;
			}
			// A new key whose bill number is already in use is skipped rather than saved as a
			// duplicate number.
			if (!existsIds.contains(billnoAndSrcId) && existBillNos.contains(targetBill.getString("billno"))) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice"),
						String.format(
								ResManager.loadKDString("源单“%s”已存在相同编号的材料耗用归集单，该单导入结束。",
										"BaseImportDataAction_31", "macc-cad-mservice"),
								srcBill.getString("billno")));
				logger.info("源单{}已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
				continue;
			}
			if (sourceEntryIds != null) {
				final DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
				// Only the first entry's source entry id is checked against the entries handled by
				// other schemes, and likewise against last month's entries below.
				if (entryentity != null && !entryentity.isEmpty() && sourceEntryIds
						.contains(entryentity.get(0).getLong("sourcebillentryid"))) {
					context.getCollectReport().logTip(
							ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice"),
							String.format(
									ResManager.loadKDString("源单“%s”在其它方案已存在相同编号的材料耗用归集单，该单导入结束。",
											"BaseImportDataAction_77", "macc-cad-mservice"),
									srcBill.getString("billno")));
					logger.info("源单{}在其它方案已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
					continue;
				}
			}
			if (context.getLastSourceEntryIds() != null) {
				final DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
				if (entryentity != null && !entryentity.isEmpty() && context.getLastSourceEntryIds()
						.contains(entryentity.get(0).getLong("sourcebillentryid"))) {
					context.getCollectReport().logTip(
							ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice"),
							String.format(
									ResManager.loadKDString("源单“%s”在上月已存在相同编号的材料耗用归集单，该单导入结束。",
											"BaseImportDataAction_78", "macc-cad-mservice"),
									srcBill.getString("billno")));
					logger.info("源单{}在上月已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
					continue;
				}
			}

			if (willSaveBillNoSet.contains(targetBill.getString("billno"))) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice"),
						String.format(
								ResManager.loadKDString("源单“%s”已导入，该单导入结束。", "BaseImportDataAction_32",
										"macc-cad-mservice"),
								srcBill.getString("billno")));
				continue;
			}

			final Long costCenterId = targetBill.getLong("costcenter.id");
			if (CadEmptyUtils.isEmpty(costCenterId)) {
				context.logErrorMsg(
						srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
								.concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本中心。",
								"BaseImportDataAction_33", "macc-cad-mservice"), srcBill.getString("billno")));
				continue;
			}
			if (!costCenters.contains(costCenterId)) {
				continue;
			}
			// For requisition outbound bills in a multi-factory org, the manufacturing org comes
			// from the configured field (0 when none is mapped); with no permitted production org
			// the bill is logged as an error and skipped.
			if ("im_materialreqoutbill".equals(sourceBillEntity)) {
				final String manuorgField = configMappingMap.get("manuorg");
				final long bizorg = manuorgField == null ? 0L : srcBill.getLong(manuorgField);
				if (isEnableMultiFactory) {
					final List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg,
							this.getEntityId(appNum), appNum);
					if (CadEmptyUtils.isEmpty(manuorgList)) {
						getMatUseContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")),
								ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。",
										"BaseImportDataAction_12", "macc-cad-mservice"));

						context.getCollectReport().logTip(
								ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice"),
								String.format(ResManager.loadKDString("源单“%s”的需求组织无生产组织职能，或无委托生产组织，该单导入结束。",
										"BaseImportDataAction_35", "macc-cad-mservice"), srcBill.getString("billno")));
						logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
						continue;
					}
				}

			}
			// 成本核算对象
			final Map<String, DynamicObject> matInfoList = existCostObjectMap
					.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
			if (isNeedChangeData) {
				// Takes the existing bill out of the map and edits it; it replaces the converted
				// target, so saving updates the stored bill.
				final DynamicObject materialUse = idEntryIdCompleteMap.remove(billnoAndSrcId);
				String entryField = "entryentity";
				// The entry collection is named by the prefix of the first dotted mapping key, and
				// is entryentity when no key has a dot.
				for (final Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
					final String cost = configMapping.getKey();
					if (cost.contains(".")) {
						entryField = cost.split("\\.")[0];
						break;
					}
				}
				final DynamicObjectCollection entry = materialUse.getDynamicObjectCollection(entryField);
				final DynamicObjectCollection srcentry = targetBill.getDynamicObjectCollection(entryField);
				// Syncs the entry rows first, so the field copy below finds matching rows on both
				// sides.
				this.updateEntry(entry, srcentry);

				for (final Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
					final String cost = configMapping.getKey();
					if (cost.contains(".")) {
						final String field = cost.split("\\.")[1];
						for (final DynamicObject row : entry) {
							for (final DynamicObject srcrow : srcentry) {
								// Rows are matched by source entry id; isrework is copied along
								// with every mapped entry field.
								if (row.getLong("sourcebillentryid") == srcrow.getLong("sourcebillentryid")) {
									row.set(field, srcrow.get(field));
									row.set("isrework", srcrow.get("isrework"));
								}
							}
						}
					} else {
						materialUse.set(cost, targetBill.get(cost));
					}
				}
				materialUse.set("srcauditdate", targetBill.get("srcauditdate"));
				targetBill = materialUse;
			}
			final DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
			boolean isNoCostObject = false;
			// An entry keeps its current cost object unless the bill is being updated; then the
			// object is looked up again and replaced if another one is found, or cleared if none
			// is found. An entry without a cost object gets one looked up.
			for (final DynamicObject entry : entryentity) {
				DynamicObject costObject;
				if (entry.getDynamicObject("costobject") != null) {
					// 如果材料耗用分录中已经存在该成本核算对象
					costObject = entry.getDynamicObject("costobject");
					if (isNeedChangeData) {
						// 需要更新数据，则需要验证成本核算对象是否还是存在，如果不存在则标记为空。
						final long sourceBillEntryId = entry.getLong("sourcebillentryid");
						final DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourceBillEntryId);
						final DynamicObject newCostObject = this.getCostObjectBySrcBillInfo(srcBillData,
								collConfigRuleMappingMap, sourceBillEntity, entryIdCostObjectMap, matInfoList);
						if (newCostObject != null) {
							if (newCostObject.getLong("id") != costObject.getLong("id")) {
								costObject = newCostObject;
							}
						} else {
							costObject = null;
						}
					}
				} else {
					final long sourcebillEntryId = entry.getLong("sourcebillentryid");
					final DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
					costObject = this.getCostObjectBySrcBillInfo(srcBillData, collConfigRuleMappingMap,
							sourceBillEntity, entryIdCostObjectMap, matInfoList);
				}
				// A missing cost object fails a requisition outbound bill only when the entry has
				// a product and the check parameter is on, and then only for the SO method with a
				// productnum or for the PZ and FL methods; otherwise the entry goes on with cost
				// object 0. Other sources fail, except cal_costadjust_subentity.
				if (costObject == null) {
					if ("im_materialreqoutbill".equals(sourceBillEntity)) {
						final long sourcebillEntryId = entry.getLong("sourcebillentryid");
						final DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
						if (srcBillData != null) {
							Long product = 0L;
							if (srcBillData.containsProperty("billentry.product")) {
								product = srcBillData.getLong("billentry.product");						
							}
							
							if (!CadEmptyUtils.isEmpty(product) && checkStProductCbCheck) {
								//按客户订单计算时，源单有项目编码则标记为未找到成本核算对象
								if (CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) {
									String productnum = "";
									if (srcBillData.containsProperty("billentry.productnum")) {
										productnum = srcBillData.getString("billentry.productnum");
									}								
									if (!CadEmptyUtils.isEmpty(productnum)) {
										isNoCostObject = true;
									}
								}
								//BIZTYPE_PZ、BIZTYPE_FL计算方法下，成本核算对象为空即标记为生成失败
								if (CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))
										|| CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))) {
									isNoCostObject = true;
								}
							}
						}
					} else {
						if (!"cal_costadjust_subentity".equals(sourceBillEntity)) {
							isNoCostObject = true;
						}
					}
					// The flag is never reset, so once one entry fails, the remaining entries are
					// still looped over and the whole bill is then rejected.
					if (isNoCostObject) {
						continue;
					}
				}
				/**
				 * 按客户订单计算时，材料出库单分录缺少物料或项目编码则不带出成本核算对象
				 */
				if (CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))
						&& "im_materialreqoutbill".equals(sourceBillEntity)) {
					// Under the SO method a requisition outbound entry without material or
					// productnum gets no cost object, even when one was found.
					if (CadEmptyUtils.isEmpty(entry.getLong("material")) || CadEmptyUtils.isEmpty(entry.getString("productnum"))) {
						costObject = null;
					}
				}
				entry.set("costobject", costObject == null ? 0L : costObject.getLong("id"));// 设置成本核算对象
				entry.set("costobject_id", costObject == null ? 0L : costObject.getLong("id"));// 设置成本核算对象
				// 成本核算对象带出后，需要设置物料版本
				if(costObject != null) {
					Long matVersionId = 0L;
					// bomversion can come as a referenced object or as a plain id, depending on
					// how the cost object was read; any other form leaves the version 0.
					if(costObject.get("bomversion") instanceof DynamicObject) {
						 matVersionId = costObject.getLong("bomversion.id");
					}else if(costObject.get("bomversion") instanceof Long){
						matVersionId = costObject.getLong("bomversion");
					}
					entry.set("matversion", matVersionId);
				}
			}
			if (isNoCostObject) {
				if ("sca".equals(appNum)) {
					context.logErrorMsg(
							srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
									.concat(srcBill.getString("billtype")),
							String.format(ResManager.loadKDString("源单“%s”没有找到已审核且未结算的成本核算对象。",
									"BaseImportDataAction_54", "macc-cad-mservice"), srcBill.getString("billno")));
				} else {
					context.logErrorMsg(
							srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
									.concat(srcBill.getString("billtype")),
							String.format(ResManager.loadKDString("源单“%s”没有找到已审核的成本核算对象。",
									"BaseImportDataAction_55", "macc-cad-mservice"), srcBill.getString("billno")));
				}
				continue;
			}
			// Creator, modifier and auditor fields are set to the current user on updated bills as
			// well as new ones.
			targetBill.set("creator", RequestContext.get().getCurrUserId());
			targetBill.set("createtime", TimeServiceHelper.now());
			targetBill.set("modifier", RequestContext.get().getCurrUserId());
			targetBill.set("modifytime", TimeServiceHelper.now());
			targetBill.set("auditor", RequestContext.get().getCurrUserId());
			targetBill.set("auditdate", TimeServiceHelper.now());
			if (isNeedChangeData) {
				updNum++;
			} else {
				addNum++;
			}
			materialBills.add(targetBill);
		}

		getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
		getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
		// Adds this call's bills to the shared list, so later calls in the same run skip these
		// bill numbers.
		getMatUseContext().getNewBillList().addAll(materialBills);

		this.setMatUseResultArgs(acctOrg, costCenters, config.getLong("id"), materialBills, existCostObjectMap,
				existMaterialBills);
		logger.info("新增或更新的材料耗用量归集单:{}", materialBills.size());
		return materialBills;
	}

	/**
	 * Makes the set of source entry ids in entry equal to the one in srcentry: rows whose id is
	 * only in entry are removed, and rows whose id is only in srcentry are added. Example:
	 * existing {1,2} and new {2,3} give {2,3}; row 2 stays as it was and the caller copies its
	 * fields. A null collection leaves entry unchanged.
	 */
	protected void updateEntry(final DynamicObjectCollection entry, final DynamicObjectCollection srcentry) {
		if (entry == null || srcentry == null) {
			return;
		}
		final Set<Long> curSrcEntryIds = DynamicObjectHelper.getIdSet(entry, "sourcebillentryid");
		final Set<Long> tarSrcEntryIds = DynamicObjectHelper.getIdSet(srcentry, "sourcebillentryid");
		final Set<Long> curEntryIds = new HashSet<>(curSrcEntryIds);
		curEntryIds.removeAll(tarSrcEntryIds);
		tarSrcEntryIds.removeAll(curSrcEntryIds);

		final List<DynamicObject> needRemove = new ArrayList<>(10);
		final List<DynamicObject> needAdd = new ArrayList<>(10);
		for (final DynamicObject row : entry) {
			if (curEntryIds.contains(row.getLong("sourcebillentryid"))) {
				needRemove.add(row);
			}
		}

		for (final DynamicObject row : srcentry) {
			if (tarSrcEntryIds.contains(row.getLong("sourcebillentryid"))) {
				needAdd.add(row);
			}
		}
		entry.removeAll(needRemove);
		entry.addAll(needAdd);
	}

	protected DynamicObject getCostObjectBySrcBillInfo(final DynamicObject srcBillData,
			final TreeMap<String, String> collConfigRuleMappingMap, final String sourceBillEntity,
			final Map<Long, DynamicObject> entryIdCostObjectMap, final Map<String, DynamicObject> existCostObjectMap) {
		// A null source row gives null, which getMaterialUseBill then handles as no cost object
		// found.
		if (srcBillData == null) {
			return null;
		}
		DynamicObject costObject = null;
		if ("im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity)
				|| "im_mdc_mftfeedorder".equals(sourceBillEntity) || "im_mdc_omoutbill".equals(sourceBillEntity)
				|| "im_mdc_omreturnbill".equals(sourceBillEntity) || "im_mdc_omfeedbill".equals(sourceBillEntity)) {
			final String coField = collConfigRuleMappingMap.get("material");
			// Production and outsourcing sources whose material rule goes through "manuentryid"
			// are looked up in the entry map by billentry.id; all other cases use the match string
			// against the cost object map.
			if (coField != null && coField.contains("manuentryid") && entryIdCostObjectMap != null) {
				costObject = entryIdCostObjectMap.get(srcBillData.getLong("billentry.id"));
			} else {
				final String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBillData,
						collConfigRuleMappingMap);
				costObject = existCostObjectMap == null ? null : existCostObjectMap.get(srcStr);
			}
		} else {
			final String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBillData, collConfigRuleMappingMap);
			costObject = existCostObjectMap == null ? null : existCostObjectMap.get(srcStr);
		}
		return costObject;
	}

	protected Map<Long, DynamicObject> getSrcBillEntryIdAndSrcDataMap(
			final Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, final String sourceBillEntity,
			final Set<String> ruleMappings, final Set<String> fieldMappings) {
		// Selects the entry id plus every mapped and rule field of the source bills, keyed by
		// entry id. Mapping values may be comma-separated lists, for example
		// "billentry.material,billentry.qty", and are split; rule values are added whole. The
		// entry entity name comes from the first dotted mapping field in set order, so at least
		// one mapping field needs a dot.
		final Map<Long, DynamicObject> SrcBillEntryIdAndSrcDataMap = new HashMap<>(16);
		if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
			return SrcBillEntryIdAndSrcDataMap;
		}
		final Set<Long> srcIds = new HashSet<>(16);
		srcAndTargetBillsMap.keySet().forEach(p -> srcIds.add(p.getLong("id")));
		final Set<String> selectFields = new HashSet<>(16);
		String entryEntity = "";
		if (!CadEmptyUtils.isEmpty(fieldMappings)) {
			for (final String fieldMapping : fieldMappings) {
				if (CadEmptyUtils.isEmpty(fieldMapping)) {
					continue;
				}
				final String[] splitValue = fieldMapping.split(",");
				if (CadEmptyUtils.isEmpty(splitValue)) {
					continue;
				}
				selectFields.addAll(Arrays.asList(splitValue));
			}
		}
		for (final String selectField : selectFields) {
			if (CadEmptyUtils.isEmpty(entryEntity) && selectField.contains(".")) {
				entryEntity = selectField.split("\\.")[0];
			}
		}
		if (!CadEmptyUtils.isEmpty(ruleMappings)) {
			for (final String value : ruleMappings) {
				if (CadEmptyUtils.isEmpty(value)) {
					continue;
				}
				selectFields.add(value);
			}
		}

		// With no fields at all, the source bills are not queried.
		if (CadEmptyUtils.isEmpty(selectFields)) {
			return SrcBillEntryIdAndSrcDataMap;
		}
		final String selectFieldStr = entryEntity + ".id," + String.join(",", selectFields);
		final DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(sourceBillEntity, selectFieldStr,
				new QFilter[] { new QFilter("id", QCP.in, srcIds) });
		for (final DynamicObject dynamicObject : dynamicObjects) {
			SrcBillEntryIdAndSrcDataMap.put(dynamicObject.getLong(entryEntity + ".id"), dynamicObject);
		}

		return SrcBillEntryIdAndSrcDataMap;
	}

	private Long getEffectCostAuxpty(final Long material, final Long auxpty, final Map<Long, Boolean> materialMap, final String calmethod) {
		// An empty auxiliary property gives 0; otherwise the cached property and the material go
		// to CostObjectHelper, which works out the value used for cost matching.
		if (CadEmptyUtils.isEmpty(auxpty)) {
			return 0L;
		}
		final DynamicObject auxptyObj =  BusinessDataServiceHelper.loadSingleFromCache(auxpty, "bd_flexauxprop");
		return CostObjectHelper.getEffectCostAuxptyNew(CostObjectHelper.getMaterialById(material), auxptyObj, materialMap, calmethod);
	}

	/**
	 * 取指定范围内已存在的材料耗用归集单
	 * 
	 * @param org               核算组织
	 * @param methodCostCenters 成本计算方法的成本中心
	 * @param manuOrgs          生产组织
	 * @param srcBillType       源单类型
	 * @param appNum            应用编码
	 * @return
	 */
	protected List<Long> getExistsCompletBill(final Long org, final List<Long> methodCostCenters,
			final List<Long> manuOrgs, final String srcBillType, final String appNum) {
		// 核算组织、源单类型、成本中心、日期范围
		QFilter orgQf = new QFilter("org", QCP.in, org);
		// Chains the org, source bill type and optional manufacturing org conditions; the
		// createtime condition leaves out bills created at or after the collect date of this run.
		// Returns null, not an empty list, when nothing is found.
		orgQf = orgQf.and(new QFilter("srcbilltype", QCP.equals, srcBillType));
		final QFilter costObjectQf = new QFilter("costcenter", QCP.in, methodCostCenters);
		final QFilter AppnumQf = new QFilter("appnum", QCP.equals, appNum);
		if (!CadEmptyUtils.isEmpty(manuOrgs)) {
			orgQf.and(new QFilter("manuorg", QCP.in, manuOrgs));
		}
		final QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
		final QFilter createDateQf = new QFilter("createtime", QCP.less_than, getMatUseContext().getCollectReport().getCollectDate());

		final List<DynamicObject> completionList = QueryServiceHelper.query(this.getEntityId(appNum), "id",
				new QFilter[] { orgQf, costObjectQf, bookDateQf, AppnumQf,createDateQf });
		if (CadEmptyUtils.isEmpty(completionList)) {
			return null;
		}
		return completionList.stream().map(dynamicObject -> dynamicObject.getLong("id"))
				.collect(Collectors.toList());
	}

	/**
	 * Without production order entries it falls back to the range query above; with entries but no
	 * probill rule mapping it returns null; otherwise it adds a probill condition instead of the
	 * manufacturing org condition.
	 */
	protected List<Long> getExistsCompletBill(final Long org, final List<Long> methodCostCenters,
			final List<Long> manuOrgs, final List<Long> mftOrderEntryIds, final Map<String, String> configRuleMappingMap,
			final String srcBillType, final String appNum) {
		if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
			return getExistsCompletBill(org, methodCostCenters, manuOrgs, srcBillType,  appNum);
		} else {
			if (CadEmptyUtils.isEmpty(configRuleMappingMap.get("probill"))) {
				return null;
			}
			QFilter orgQf = new QFilter("org", QCP.in, org);
			orgQf = orgQf.and(new QFilter("srcbilltype", QCP.equals, srcBillType));
			final QFilter costObjectQf = new QFilter("costcenter", QCP.in, methodCostCenters);
			final QFilter sourceBillQf = new QFilter("entryentity.costobject.probill", QCP.in, mftOrderEntryIds);
			final QFilter AppnumQf = new QFilter("appnum", QCP.equals, appNum);
			final QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
			final QFilter createDateQf = new QFilter("createtime", QCP.less_than, getMatUseContext().getCollectReport().getCollectDate());
			final List<DynamicObject> completionList = QueryServiceHelper.query(this.getEntityId(appNum), "id",
					new QFilter[] { orgQf, costObjectQf, sourceBillQf, bookDateQf, AppnumQf,createDateQf });
			if (CadEmptyUtils.isEmpty(completionList)) {
				return null;
			}
			return completionList.stream().map(dynamicObject -> dynamicObject.getLong("id"))
					.collect(Collectors.toList());
		}
	}

	/**
	 * 需要更新的数据
	 * 
	 * @param idEntryIdCompleteMap
	 * @param srcAndTargetBillsMap
	 * @param changeMaterialMap
	 * @param selectFields
	 */
	protected void dealExitsData(final Map<String, DynamicObject> idEntryIdCompleteMap,
			final Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
			final Map<String, DynamicObject> changeMaterialMap, final Set<String> selectFields,
			final String appNum) {
		// Matches existing bills by "billno-sourcebillid" and marks one as changed only when both
		// source audit dates are present and differ; a missing date on either side counts as
		// unchanged.
		if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap) || CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
			return;
		}

		for (final Map.Entry<DynamicObject, DynamicObject> srcAndTartgetBill : srcAndTargetBillsMap.entrySet()) {
			final DynamicObject newBill = srcAndTartgetBill.getValue();
			final String key = newBill.getString("billno").concat("-").concat(newBill.getString("sourcebillid"));
			final DynamicObject oldBill = idEntryIdCompleteMap.get(key);
			if (oldBill == null) {
				continue;
			}
			final Date nsrcAuditDate = newBill.getDate("nsrcauditdate");
			final Date oldNsrcAuditDate = oldBill.getDate("nsrcauditdate");
			if ((nsrcAuditDate != null) && (oldNsrcAuditDate != null)) {
				if (nsrcAuditDate.compareTo(oldNsrcAuditDate) != 0) {
					changeMaterialMap.put(key, newBill);
				}
			}
		}
	}

	/**
	 * 设置材料耗用结果参数
	 * 
	 * @param acctOrg
	 * @param costCenters
	 * @param configId
	 * @param materialBills
	 * @param existCostObjectMap
	 * @param existMaterialBills
	 */
	protected void setMatUseResultArgs(final Long acctOrg, final List<Long> costCenters, final Long configId,
			final List<DynamicObject> materialBills, final Map<String, Map<String, DynamicObject>> existCostObjectMap,
			final Map<String, DynamicObject> existMaterialBills) {
		// Stores the run's result under the configuration id, replacing an earlier result for the
		// same configuration. The existing cost objects are taken from the org-only entry of the
		// map, and the old bills from the snapshot taken before any were removed.
		final MatUseResultArgs matUseResultArgs = new MatUseResultArgs();
		// 取已存在的成本核算对象
		final Map<String, DynamicObject> objectMap = existCostObjectMap.get(String.valueOf(acctOrg));
		final DynamicObjectCollection existObjectList = new DynamicObjectCollection();
		if (!CadEmptyUtils.isEmpty(objectMap)) {
			existObjectList.addAll(objectMap.values());
		}
		matUseResultArgs.setExistCostObjects(existObjectList);
		matUseResultArgs.setNewBillList(materialBills);
		if (!CadEmptyUtils.isEmpty(existMaterialBills)) {
			matUseResultArgs.setOldMatUseCollects(existMaterialBills.values().toArray(new DynamicObject[0]));
		}

		matUseResultArgs.setImpCostCenters(new HashSet<>(costCenters));
		getMatUseContext().getMatUseResultMap().put(String.valueOf(configId), matUseResultArgs);

	}

	/**
	 * 返回源单对应的成本核算对象匹配串
	 * 
	 * @param srcBill
	 * @param collConfigRuleMappingMap
	 * @return
	 */
	private String getCostObjectHashCodeBySrcBill(final DynamicObject srcBill,
			final Map<String, String> collConfigRuleMappingMap) {
		// Concatenates the values of the mapped source fields in key order without separators,
		// skipping empty field names; an empty map gives "". Example: a sorted mapping
		// {costcenter: "costcenter", material: "billentry.material"} with values 23 and 100 gives
		// "23100".
		logger.info("collConfigRuleMappingMap:{}", collConfigRuleMappingMap);
		String str = "";
		if (CadEmptyUtils.isEmpty(collConfigRuleMappingMap)) {
			return str;
		}
		logger.info("计算hashCode");
		final StringBuilder sb = new StringBuilder();
		for (final Map.Entry<String, String> configRule : collConfigRuleMappingMap.entrySet()) {
			final String srcField = configRule.getValue();
			if (CadEmptyUtils.isEmpty(srcField)) {
				logger.info("srcField为空，{}", configRule);
				continue;
			}
			logger.info("成本核算对象匹配信息源单字段：{}", srcField);
			// 循环获取对应的源单字段字符串，拼到StringBuilder,然后用来比较是否同一个核算对象
			sb.append(srcBill.getString(srcField));
		}
		logger.info("计算hashCode值：{}", sb.toString());
		return sb.toString();
	}
}
