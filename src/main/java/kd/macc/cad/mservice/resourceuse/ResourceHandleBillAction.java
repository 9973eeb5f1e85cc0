/*
 * Reconciles newly collected resource-use bills against the existing ones, matching them on
 * "billno@srcbillid". An unmatched new bill is added. A matched bill whose data or price date
 * changed is updated in place, keeping the old id, creator and entry id. An old bill with no match
 * in this run is deleted. Adds and updates are saved in batches, multi-part cost objects are
 * resolved, and counts are logged and accumulated on the context. For app "sca", bills tied to
 * cost objects with a status-B cost confirmation also produce cost-change records.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.MultiPartCcHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @description: 保存归集的资源耗用量单
 */
public class ResourceHandleBillAction extends AbstractResourceUseAction {

	@Override
	protected void doExecute() {
		this.getResourceUseContext().getCollectReport()
				.logReportDetail(ResManager.loadKDString("保存归集到的资源耗用量归集单", "ResourceHandleBillAction_0",
						"macc-cad-mservice", new Object[0]));
		DynamicObjectCollection oldBillList = this.getResourceUseContext().getOldBillList();
		Map<String, List<DynamicObject>> sourceBillMap = this.getResourceUseContext().getSourceBillMap();
		Map<Long, DynamicObject> costObjectMap = this.getResourceUseContext().getCostObjectMap();
		List<DynamicObject> importBillList = this.getResourceUseContext().getImportBillList();
		String appNum = this.getResourceUseContext().getResourceUseArgs().getAppNum();
		int addCount = 0;
		int updateCount = 0;
		int delCount = 0;
		// Filled with the source ids of old bills here; later generateRecs narrows this same list
		// in place to the ids that have settled change records.
		List<Long> srcbillIds = new ArrayList(10);
		// 存放已确认的成本对象id
		Set<Long> confirmedCostObjectIds = new HashSet<Long>();
		// 现有耗用量数据
		Map<String, DynamicObject> oldBillMap = new HashMap<String, DynamicObject>(16);
		for (DynamicObject resourceBill : oldBillList) {
			// Every old bill's cost object is collected, including bills without a source id,
			// because the set seeds the confirmation query below.
			confirmedCostObjectIds.add(resourceBill.getLong("costobject"));
			// Old bills without a source id are kept out of the match map and the source id list,
			// so no new bill can update them.
			if (CadEmptyUtils.isEmpty(resourceBill.getLong("srcbillid"))) {
				continue;
			}
			oldBillMap.put(resourceBill.getString("billno") + "@" + resourceBill.getString("srcbillid"), resourceBill);
			srcbillIds.add(resourceBill.getLong("srcbillid"));
		}
		// Replaces the candidate set with only those cost objects that have a cost confirmation in
		// status "B".
		confirmedCostObjectIds = getCostConfirmCostObject(confirmedCostObjectIds, sourceBillMap, costObjectMap);
		List<DynamicObject> coverBillListByAdd = new ArrayList(10);
		List<DynamicObject> coverBillListByUpdate = new ArrayList(10);
		List<DynamicObject> costChangedBillForUpdate = new ArrayList(10);
		List<DynamicObject> costChangedBillForDel = new ArrayList(10);
		Set<Long> delBillIds = new HashSet<Long>(16);
		Set<Long> delSrcBillIds = new HashSet<Long>(16);
		// 获取新增数据
		Map<String, DynamicObject> newBillMap = new HashMap<String, DynamicObject>(16);
		String split = "@";
		StringBuilder keySb = new StringBuilder();
		for (DynamicObject newBill : importBillList) {
			// The builder is reused across iterations, so it must be cleared before each key is
			// built, e.g. "RU001@12345".
			keySb.setLength(0);
			keySb.append(newBill.get("billno")).append(split).append(newBill.get("srcbillid"));
			String key = keySb.toString();
			DynamicObject oldBill = oldBillMap.get(key);
			DynamicObject coverBill = null;
			newBillMap.put(key, newBill);
			// 在数据库中没有匹配到的数据，即为新增数据
			if (oldBill == null) {
				coverBill = newBill;
				coverBillListByAdd.add(newBill);
				addCount++;
			} else if (oldBill != null && (isDataChanged(newBill, oldBill) || isPriceDateChanged(newBill, oldBill))) {
				resetBillCreatData(newBill, oldBill);
				coverBill = newBill;
				coverBillListByUpdate.add(newBill);
				updateCount++;
			}
			// 判断是否为已确认的成本归集范围的数据
			if ("sca".equalsIgnoreCase(appNum) && !CadEmptyUtils.isEmpty(confirmedCostObjectIds) && coverBill != null) {
				DynamicObjectCollection entrys = coverBill.getDynamicObjectCollection("entryentity");
				if (entrys.size() > 0 && confirmedCostObjectIds.contains(entrys.get(0).get("costobject"))) {
					costChangedBillForUpdate.add(coverBill);
				}
			}
		}
		// 获取删除数据
		for (DynamicObject oldBill : oldBillList) {
			keySb.setLength(0);
			keySb.append(oldBill.get("billno")).append(split).append(oldBill.get("srcbillid"));
			String key = keySb.toString();
			DynamicObject newBill = newBillMap.get(key);
			// An old bill absent from this run's results is deleted, and its source id is kept so
			// its change records can be handled.
			if (newBill == null) {
				// 在本次归集的范围中没有匹配到，即为删除数据
				delBillIds.add(oldBill.getLong("id"));
				delSrcBillIds.add(oldBill.getLong("srcbillid"));
				// 是已经确认的数据，那么加到费用改变记录列表中
				if (confirmedCostObjectIds.contains(oldBill.get("costobject"))) {
					costChangedBillForDel.add(oldBill);
				}
				delCount++;
			}
		}
		// Deletion uses the "sca_resourceuse" entity whatever the app number is; only the
		// change-record step depends on "sca".
		if (!CadEmptyUtils.isEmpty(delBillIds) && !CadEmptyUtils.isEmpty(delSrcBillIds)) {
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_resourceuse"),
					delBillIds.toArray(new Long[0]));
			if ("sca".equalsIgnoreCase(appNum)) {
				delChangeRecord(delSrcBillIds);
			}
		}
		// Saves run in chunks of 1000; for example, 2500 new bills become saves of 1000, 1000 and
		// 500.
		List<List<DynamicObject>> addLists = Lists.partition(coverBillListByAdd, 1000);
		for (List<DynamicObject> tempList : addLists) {
			SaveServiceHelper.save(tempList.toArray(new DynamicObject[0]));
		}

		List<List<DynamicObject>> coverLists = Lists.partition(coverBillListByUpdate, 1000);
		for (List<DynamicObject> tempList : coverLists) {
			// Updated bills carry the old ids set by resetBillCreatData, so this update overwrites
			// the stored rows.
			SaveServiceHelper.update(tempList.toArray(new DynamicObject[0]));
		}
		// 处理多部件成本对象
		MultiPartCcHelper.resolveMultipartCc(this.getResourceUseContext().getCostObjCcSet());
		this.getResourceUseContext().getCollectReport()
				.logCheckDesc(String.format(
						ResManager.loadKDString("新增数据%1$s条，更新数据%2$s条。", "ResourceHandleBillAction_2",
								"macc-cad-mservice", new Object[0]),
						coverBillListByAdd.size(), coverBillListByUpdate.size()));
		// This run's counts are added to the context totals rather than replacing them.
		this.getResourceUseContext().setAddCount(this.getResourceUseContext().getAddCount() + addCount);
		this.getResourceUseContext().setDelCount(this.getResourceUseContext().getDelCount() + delCount);
		this.getResourceUseContext().setUpdateCount(this.getResourceUseContext().getUpdateCount() + updateCount);
		if ("sca".equalsIgnoreCase(appNum)) {
			// 检查成本是否有变化，
			List<DynamicObject> costChangedRecords = generateRecs(costChangedBillForUpdate, costChangedBillForDel,
					oldBillMap, srcbillIds);
			this.getResourceUseContext().getCostChangedRecords().addAll(costChangedRecords);
		}
	}

	/**
	 * Returns true only when both dates exist and differ; a null stored price date counts as
	 * unchanged, and the Calendar round-trip yields the same instant.
	 */
	private boolean isPriceDateChanged(DynamicObject newBill, DynamicObject oldBill) {
		Date priceDate = oldBill.getDate("pricedate");
		Date auditDate = newBill.getDate("pricedate");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(auditDate);
		auditDate = calendar.getTime();
		if (priceDate == null) {
			return false;
		} else {
			return priceDate.compareTo(auditDate) != 0;
		}
	}

	/**
	 * Mutates the passed set by adding the cost object looked up through the first row of each
	 * source list. It then returns a new set holding only the ids that have a cost confirmation in
	 * status "B"; source rows with no mapped cost object are skipped.
	 */
	private Set<Long> getCostConfirmCostObject(Set<Long> costConfirmCostObjectIds,
			Map<String, List<DynamicObject>> importBillMap, Map<Long, DynamicObject> costObjectMap) {
		// 收集导入数据的成本对象
		for (Map.Entry<String, List<DynamicObject>> reportBillEntry : importBillMap.entrySet()) {
			List<DynamicObject> reportBillSubEntrys = reportBillEntry.getValue();
			DynamicObject reportBillSE = reportBillSubEntrys.get(0);
			DynamicObject costObject = costObjectMap.get(reportBillSE.getLong("probillentryid"));
			if (costObject == null) {
				continue;
			}
			costConfirmCostObjectIds.add(costObject.getLong("id"));
		}
		QFilter costObjectQf = new QFilter("costobject", "in", costConfirmCostObjectIds);
		costObjectQf.and("bizstatus", "=", "B");
		DynamicObjectCollection costConfirms = QueryServiceHelper.query("sca_costconfirm", "costobject",
				new QFilter[] { costObjectQf });
		Set<Long> confirmedCostObjectIds = new HashSet<Long>(costConfirms.size());
		costConfirms.forEach(s -> confirmedCostObjectIds.add(s.getLong("costobject")));
		return confirmedCostObjectIds;
	}

	/**
	 * The comparison is textual: new values come from the first entry row through get(), and old
	 * values come from the stored bill's flat fields. Two values only count as equal when their
	 * string forms match, so "1.50" and "1.5" differ.
	 */
	private boolean isDataChanged(DynamicObject newBill, DynamicObject oldBill) {
		String split = "@";
		StringBuilder newKey = new StringBuilder();
		// 比对新值
		DynamicObjectCollection entryEntity = newBill.getDynamicObjectCollection("entryentity");
		DynamicObject row = entryEntity.get(0);
		newKey.append(newBill.get("resource")).append(split)
				.append(row.get("workhour")).append(split)
				.append(row.get("facthour")).append(split)
				.append(row.get("factuse")).append(split)
				.append(row.get("costobject")).append(split);
		// 比对旧值
		StringBuilder oldKey = new StringBuilder();
		oldKey.append(oldBill.getLong("resource")).append(split)
				.append(oldBill.getLong("workhour")).append(split)
				.append(oldBill.getBigDecimal("facthour")).append(split)
				.append(oldBill.getBigDecimal("factuse")).append(split)
				.append(oldBill.getLong("costobject")).append(split);
		String newValue = newKey.toString();
		String oldValue = oldKey.toString();
		return !newValue.equals(oldValue);
	}

	/**
	 * 保持创建单据的创建人时间，id和分录id
	 */
	private void resetBillCreatData(DynamicObject newBill, DynamicObject oldBill) {
		// 只需取第一条分录
		newBill.set("id", oldBill.getLong("id"));
		newBill.set("createtime", oldBill.get("createtime"));
		newBill.set("creator", oldBill.get("creator"));
		DynamicObjectCollection newEntry = newBill.getDynamicObjectCollection("entryentity");
		// Only the first entry row receives the stored entry id, taken from the old bill's flat
		// "entryid" field.
		newEntry.get(0).set("id", oldBill.get("entryid"));
	}

	/**
	 * 根据上面得到的变更单独生成成本费用改变
	 *
	 * @param costChangedBillForUpdate 更新变更资源耗用量
	 * @param costChangedBillForDel    被删除的资源耗用量
	 * @param resourceBillMap          更新之前的数据
	 * @param srcbillIds               判断是否生成变更记录
	 */
	private List<DynamicObject> generateRecs(List<DynamicObject> costChangedBillForUpdate,
			List<DynamicObject> costChangedBillForDel,
			Map<String, DynamicObject> resourceBillMap,
			List<Long> srcbillIds) {
		List<DynamicObject> costChangedRecs = new ArrayList<>(10);
		StringBuilder sb = new StringBuilder();
		String split2 = "||";
		// 源单是否对应的费用改变记录的判断。
		List<Long> settlChangeRecords = getChangeRecordBySettled(srcbillIds);
		for (DynamicObject changeBill : costChangedBillForUpdate) {
			sb.setLength(0);
			DynamicObject costChange = getCostChange(changeBill);
			String newChangeText = getChangeText(changeBill, true);
			sb.append(newChangeText).append(split2);
			String key = changeBill.getString("billno") + "@" + changeBill.get("srcbillid");
			DynamicObject oldBill = resourceBillMap.get(key);
			if (oldBill != null) {
				sb.append(getChangeText(oldBill, false));
			}
			costChange.set("changecontext", sb.toString());
			Long costObjectId = changeBill.getDynamicObjectCollection("entryentity").get(0).getLong("costobject");
			costChange.set("costobject", costObjectId);
			costChangedRecs.add(costChange);
		}
		for (DynamicObject changeBill : costChangedBillForDel) {
			// A deleted bill produces a record only when its source bill already has a settled
			// change record.
			if (!settlChangeRecords.contains(changeBill.getLong("srcbillid"))) {
				continue;
			}
			sb.setLength(0);
			// 删除的前面是空的数据
			String oldChangeText = getChangeText(changeBill, false);
			// The new side is empty for deletions, so the text starts with "||".
			sb.append(split2).append(oldChangeText);
			DynamicObject costChange = getCostChange(changeBill);
			costChange.set("changecontext", sb.toString());
			costChange.set("costobject",changeBill.get("costobject"));
			costChangedRecs.add(costChange);
		}
		return costChangedRecs;
	}

	/**
	 * 源单是否对应的费用改变记录的判断
	 */
	@Override
	protected List<Long> getChangeRecordBySettled(List<Long> srcbillIds) {
		// The parameter list is cleared and reused as the result, so the caller's list is changed.
		QFilter filter = new QFilter("sourcebill", "in", srcbillIds);
		filter.and("bizstatus", "=", "B");
		DynamicObjectCollection sourceBills = QueryServiceHelper.query("sca_costchangerecord", "sourcebill",
				new QFilter[] { filter });
		srcbillIds.clear();
		sourceBills.forEach(p -> srcbillIds.add(p.getLong("sourcebill")));
		return srcbillIds;
	}

	/**
	 * For new bills (isAdd) the hours and use come from the first entry row; for stored bills they
	 * come from the bill's own flat fields.
	 */
	private String getChangeText(DynamicObject bill, boolean isAdd) {
		StringBuilder sg = new StringBuilder(bill.getString("billno"));
		String join = "@";
		sg.append(join);
		sg.append(bill.getString("resource"));
		sg.append(join);
		DynamicObject row = bill;
		if (isAdd) {
			DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
			row = entryentity.get(0);
		}
		sg.append(row.getString("workhour"));
		sg.append(join);
		sg.append(row.getString("facthour"));
		sg.append(join);
		sg.append(row.getString("factuse"));
		return sg.toString();
	}

	/**
	 * Fills only the header fields from the bill; callers then set changecontext and costobject.
	 */
	private DynamicObject getCostChange(DynamicObject newBill) {
		DynamicObject costChange = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
		costChange.set("org", newBill.get("org"));
		costChange.set("costcenter", newBill.get("costcenter"));
		costChange.set("sourcebill", newBill.getLong("srcbillid"));
		costChange.set("businessbill", "sca_resourceuse");
		// Creator is the current request user and createtime is the server's current time, not
		// values copied from the bill.
		costChange.set("creator", RequestContext.get().getUserId());
		costChange.set("createtime", TimeServiceHelper.now());
		costChange.set("sourcebiztime", newBill.get("bookdate"));
		return costChange;
	}
}
