/*
 * Turns material-use bills that name a cost object into directly allocated material allocation
 * bills and saves them. doExecute groups the context's bills by cost account and fetches the
 * calculated cost records for each account. For each bill it fills the used amount, one basis row
 * with quantity, amount and unit price, and the element and sub-element found through a remote
 * lookup. Bills with no matching cost record are logged and left out of the save. Each cost
 * account is saved as its own batch.
 */
package kd.macc.cad.mservice.matuse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

import kd.bos.algo.olap.util.Pair;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 *
 * 直接材料耗用分配 
 */
public class MatUseAllocDirectAction extends BaseImportDataAction{

	private static final Log logger = LogFactory.getLog(MatUseAllocDirectAction.class);

	@Override
	protected void doExecute() {
		// 1 分配设为已分配，已自动分配，确认人，确认日期，计算分摊额=取核算成本账户-计算成本结果集-中的[实际投入金额]
		// 2 根据预置的规则关联物料与要素/子要素（ACA_SUBELEMENT）
		this.refreshProgress(
				ResManager.loadKDString("直接材料耗用分配开始。", "MatUseAllocDirectAction_0", "macc-cad-mservice", new Object[0]), 5,
				10, true);

		List<DynamicObject> matUseBills = this.getMatUseContext().getMatUseBills();
		logger.info("材料耗用分配总条数：{}", matUseBills.size());
		// key：核算成本账户id，Value：query对象
		Map<Long, List<DynamicObject>> directBills = new HashMap<>(matUseBills.size());
		// 要查询的来源单据id
		List<Long> sourceBillIds = new ArrayList<>(1);
		// Bills with a null or zero cost object are skipped here; MatUseAllocPublicAction takes
		// exactly those. sourceBillIds gathers source ids from all accounts, so each account's
		// cost-record query below receives the whole list.
		for (DynamicObject matUseBill : matUseBills) {
			Long costObjectId = matUseBill.getLong("costobject");
			Long costAccountId = matUseBill.getLong("costaccount");
			if (this.isEmpty(costObjectId)) {
				continue;
			}
			sourceBillIds.add(matUseBill.getLong("matcollect"));
			// Get-or-create of the per-account list; the put is repeated for an existing list,
			// which only stores the same reference again.
			List<DynamicObject> allocBills = directBills.get(costAccountId);
			if (allocBills == null) {
				allocBills = new ArrayList<>(1);
			}
			allocBills.add(matUseBill);
			directBills.put(costAccountId, allocBills);
		}
		long billSize = 0;
		long batch = 0;
		/**
		 * 根据成本核算账户分组分批保存
		 */
		MatUseArgs matUseArgs = this.getMatUseContext().getMatUseArgs();
		for (Map.Entry<Long, List<DynamicObject>> directBill : directBills.entrySet()) {
			batch = batch + 1;
			List<DynamicObject> billList = new ArrayList<>(16);
			// 获取计算成本结果集
			Map<Long, Map<Long, List<DynamicObject>>> costRecords = this.getCalCostRecord(directBill.getKey(),
					sourceBillIds);
			// One timestamp per account is both sent with every material tuple to the lookup and
			// folded into each lookup key below, so the key's millisecond part matches what was
			// sent.
			Date date = TimeServiceHelper.now();
			Map<String, Pair<Long, Long>> matIdToPairMap = this.getStringPairMap(directBill.getValue(), date,
					this.getMatUseContext().getMatUseArgs().getAcctOrgId());
			for (DynamicObject bill : directBill.getValue()) {
				bill.set("appnum", matUseArgs.getAppNum());
				Long sourcebillid = bill.getLong("matcollect");
				Long sourcebillentryid = bill.getLong("matusesrcbillentryid");
				// costRecords is keyed by source bill id, then by source entry id. A missing
				// source bill logs the bill under a billno@ @entity key and drops it from this
				// batch, so it is never saved.
				Map<Long, List<DynamicObject>> entryIdActualCostMap = costRecords.get(sourcebillid);
				if (entryIdActualCostMap == null) {
					this.getMatUseContext()
							.logErrorMsg(bill.getString("billno").concat("@").concat(" ").concat("@")
									.concat("cal_costrecord_subentity"),
									ResManager.loadKDString("材料耗用分配单未找到关联的核算成本记录。", "MatUseAllocDirectAction_1",
											"macc-cad-mservice", new Object[0]));
					logger.info("材料耗用分配单据编号：{}，未找到关联的核算成本记录。", bill.getString("billno"));
					continue;
				}
				List<DynamicObject> calCostRecList = entryIdActualCostMap.get(sourcebillentryid);
				// Only the first cost record's actual cost is used; an entry id with no records
				// gives zero.
				bill.set("useamount", CollectionUtils.isNotEmpty(calCostRecList) ? calCostRecList.get(0).getBigDecimal("actualcost") : BigDecimal.ZERO);
				// 维护耗用依据:耗用对象，耗用量取领用量
				DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
				// A new basis row is appended each time; rows already on the bill are not cleared.
				DynamicObject entry = entryentity.addNew();
				entry.set("costobejctentry", bill.getLong("costobject"));
				entry.set("qty", bill.getBigDecimal("useqty"));
				entry.set("amount", bill.get("useamount"));
				// Unit price is amount divided by used quantity at 10 decimals, half up; e.g. 100
				// / 3 gives 33.3333333333. A zero quantity keeps the price at zero instead of
				// dividing by zero.
				BigDecimal price = BigDecimal.ZERO;
				if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("useqty")) != 0) {
					price = bill.getBigDecimal("useamount").divide(bill.getBigDecimal("useqty"), 10, RoundingMode.HALF_UP);
				}
				entry.set("price", price);
				
				//根据预置的规则关联物料与要素/子要素
				Long materialId = bill.getLong("material");
				Long matVersionId = bill.getLong("matversion");
				Long auxptyId = bill.getLong("auxpty");
				Long manuorg = bill.getLong("manuorg");
				
				// e.g. material 5, no version, auxiliary property 7, manufacturing org 9 gives
				// 5@0@7@9@ plus the date's milliseconds. When no pair is found the element columns
				// stay unset.
				String strKey = this.getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorg, date);
				Pair<Long, Long> eleSubElePair = matIdToPairMap.get(strKey);
				if(eleSubElePair != null) {
					entry.set("subelemententry", eleSubElePair.getValue1());// 子要素分录id
					entry.set("elemententry", eleSubElePair.getValue0());// 要素分录id
				}

				// Status fields are written only for bills that got this far; bills skipped above
				// keep their incoming values.
				bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
				bill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
				bill.set("billstatus", "C");
				bill.set("alloctor", RequestContext.get().getCurrUserId());
				bill.set("allocatedate", TimeServiceHelper.now());
				bill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
				billList.add(bill);
			}
			long time = System.currentTimeMillis();
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("aca_matalloc");
			DynamicObject[] saveAllocBill = billList.toArray(new DynamicObject[0]);
			// One save call per cost account. billSize counts saved bills, so it excludes those
			// skipped for a missing cost record.
			SaveServiceHelper.save(mainEntityType, saveAllocBill);
			billSize += saveAllocBill.length;
			logger.info("材料耗用分配引入-批次：{}保存单据数：{},耗时：{}ms", batch, billList.size(), System.currentTimeMillis() - time);
		}
		logger.info("共{}条分配单保存", billSize);
	}
	
	/**
	 * Pairs each bill's material, version, auxiliary property and manufacturing org with
	 * createTime and sends the org id and that set to the SubElementAndMatService remote service.
	 * Its reply is cast to a map from string key to a pair, read as Value0 = element entry id and
	 * Value1 = sub-element entry id.
	 */
	private Map<String, Pair<Long, Long>> getStringPairMap(List<DynamicObject> bills, Date createTime, Long orgId) {
		Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> materialToDateThreeTuple = bills.stream().map(e -> new Tuple<>(new FourTuple<>(e.getLong("material"), e.getLong("matversion"), e.getLong("auxpty"), e.getLong("manuorg")), createTime)).collect(Collectors.toSet());
		return (Map<String, Pair<Long, Long>>) DispatchServiceHelper.invokeBizService("macc", "cad",
				"SubElementAndMatService", "getAcaSubElementByOrg",new Object[] { orgId, materialToDateThreeTuple});
	}
	
	/**
	 * Builds material@version@auxpty@manuorg, writing 0 for any null or zero id, then appends @
	 * and the date's epoch milliseconds when a date is given.
	 */
	private String getStrKey(String materialId, Long matVersionId, Long auxptyId, Long manuorg, Date createDate) {
		materialId = isEmpty(matVersionId) ? materialId + "@" + 0 : materialId + "@" + matVersionId;
		materialId = isEmpty(auxptyId) ? materialId + "@" + 0 : materialId + "@" + auxptyId;
		materialId = isEmpty(manuorg) ? materialId + "@" + 0 : materialId + "@" + manuorg;
		if(createDate != null) {
			materialId = materialId + "@" +  createDate.getTime();
		}
		return materialId;
	}
	
	/**
	 * Treats null and 0 alike as no value.
	 */
	private boolean isEmpty(Long item) {
		return item == null || item == 0L;
	}
}
