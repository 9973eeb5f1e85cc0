package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * 制造费用分配基类: what the four manufacturing fee allocation bills share.
 * <p>
 * The fees collected on cost centers (cad_mfgfeebill) go down a fixed line of allocation bills of an org,
 * cost account, period and plan scheme. The kind of a cost center is the allocmold that the fee import
 * gives its fees by the cost center's duty: C basic production (duty 4), B auxiliary production (duty 5),
 * A any other (non-production).
 * <ol>
 * <li>非生产分配单 (cad_nonprodalloc) spreads the fees of the non-production cost centers over cost
 * centers;</li>
 * <li>辅助生产分配单 (cad_auxprodalloc) spreads what the auxiliary production cost centers hold over cost
 * centers;</li>
 * <li>基本生产分配单 (cad_basicalloc) spreads what the basic production cost centers that serve others
 * hold over basic production cost centers;</li>
 * <li>成本中心内分配单 (cad_mfgfeeallocco) spreads what each other basic production cost center holds over
 * its cost objects.</li>
 * </ol>
 * A bill holds one cost center's fees (entryentity: its own fees and what the confirmed bills above gave
 * it), is allocated by the cost center's allocation standard, the custom cost driver values
 * (sca_diycostdriver) booked in the period, into allocentryentity, and is then confirmed: allocstatus 0, 1,
 * 2. A bill with a voucher has a voucher number (vouchernum) other than blank.
 */
public class MfgFeeAllocBase {

	/**
	 * The four bill entities, in the order fees flow down the allocation line.
	 */
	protected static final String NONPROD_ALLOC = "cad_nonprodalloc";
	protected static final String AUXPROD_ALLOC = "cad_auxprodalloc";
	protected static final String BASIC_ALLOC = "cad_basicalloc";
	protected static final String INNER_ALLOC = "cad_mfgfeeallocco";

	/** 非生产 */
	protected static final String MOLD_NONPROD = "A";
	/** 辅助生产 */
	protected static final String MOLD_AUXPROD = "B";
	/** 基本生产 */
	protected static final String MOLD_BASIC = "C";

	/** 成本动因分配类别：按成本中心 */
	protected static final String CLASS_COSTCENTER = "COSTCENTER";
	/** 成本动因分配类别：按核算对象 */
	protected static final String CLASS_COSTOBJECT = "COSTOBJECT";

	/** ExecuteResult falseInfo key of a tip */
	protected static final String FALSE_INFO = "False";

	/**
	 * The allocation statuses 0, 1 and 2: not allocated, allocated, confirmed.
	 */
	protected static final String UNALLOC = ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue();
	protected static final String ALLOC = ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue();
	protected static final String CONFIRM = ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue();

	/**
	 * 分配标准: the cost driver of a cost center and the quantity it gives each target (a cost center or a
	 * cost object).
	 */
	protected static class AllocStandard {
		protected final long costDriver;
		/**
		 * Insertion order matters: in allocate, the last target takes what rounding leaves.
		 */
		protected final Map<Long, BigDecimal> qtys = new LinkedHashMap<>(8);

		protected AllocStandard(long costDriver) {
			this.costDriver = costDriver;
		}

		protected BigDecimal getTotalQty() {
			// No targets give zero, and allocate treats zero as having no standard.
			return qtys.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
		}
	}

	/**
	 * 分配单是否有数据
	 *
	 * @param importParam 引入参数
	 * @param entityName  分配单
	 * @return whether the org, cost account, period and plan scheme of the import have bills of the entity
	 */
	public boolean isBillHasData(MfgFeeAllocImportParam importParam, String entityName) {
		return QueryServiceHelper.exists(entityName, new QFilter[]{getBillFilter(importParam)});
	}

	/**
	 * 分配单是否有该分配状态的数据
	 *
	 * @param importParam 引入参数
	 * @param entityName  分配单
	 * @param allocStatus 分配状态
	 * @return whether those bills have one in the allocation status
	 */
	public boolean isBillHasData(MfgFeeAllocImportParam importParam, String entityName, String allocStatus) {
		return QueryServiceHelper.exists(entityName, new QFilter[]{getBillFilter(importParam).and("allocstatus", "=", allocStatus)});
	}

	/**
	 * 分配单是否已生成凭证
	 *
	 * @param importParam 引入参数
	 * @param entityName  分配单
	 * @return whether one of those bills has a voucher
	 */
	public boolean isBillGenVounums(MfgFeeAllocImportParam importParam, String entityName) {
		// Blank means null or the single space that newBill writes.
		QFilter filter = getBillFilter(importParam).and(new QFilter("vouchernum", "is not null")).and("vouchernum", "!=", " ");
		return QueryServiceHelper.exists(entityName, new QFilter[]{filter});
	}

	/**
	 * 分配单是否有未确认的
	 *
	 * @param importParam 引入参数
	 * @param entityName  分配单
	 * @return whether one of those bills is not confirmed
	 */
	public boolean isHasNotConfirmBill(MfgFeeAllocImportParam importParam, String entityName) {
		// Both unallocated and allocated bills count as not confirmed.
		return QueryServiceHelper.exists(entityName, new QFilter[]{getBillFilter(importParam).and("allocstatus", "!=", CONFIRM)});
	}

	/** The bills of the import: its org, cost account, period and plan scheme. */
	protected static QFilter getBillFilter(MfgFeeAllocImportParam importParam) {
		QFilter filter = new QFilter("org", "=", importParam.getOrg());
		filter.and("costaccount", "=", importParam.getCostaccount());
		filter.and("period", "=", importParam.getPeriod());
		filter.and("planscheme", "=", importParam.getPlanscheme());
		return filter;
	}

	/** Deletes the bills of the import of the entities. */
	protected static void deleteBills(MfgFeeAllocImportParam importParam, String... entityNames) {
		for (String entityName : entityNames) {
			DeleteServiceHelper.delete(entityName, new QFilter[]{getBillFilter(importParam)});
		}
	}

	/**
	 * The fees collected in the period on the cost centers of a kind, one row each (srcentity, srcbillid,
	 * costcenter, expenseitem, amount, costobject, currency).
	 */
	protected static List<DynamicObject> getFees(MfgFeeAllocImportParam importParam, String allocMold) {
		QFilter filter = new QFilter("org", "=", importParam.getOrg());
		filter.and("costaccount", "=", importParam.getCostaccount());
		filter.and("period", "=", importParam.getPeriod());
		filter.and("appnum", "=", importParam.getAppnum());
		filter.and("allocmold", "=", allocMold);
		List<DynamicObject> fees = QueryServiceHelper.query("cad_mfgfeebill", "id srcbillid,costcenter,expenseitem,totalamount amount,costobject,currency",
				new QFilter[]{filter}, "id");
		// The rows record where each fee came from. createBills copies this into the entry's
		// srcentity.
		fees.forEach(fee -> fee.set("srcentity", "cad_mfgfeebill"));
		return fees;
	}

	/**
	 * What the confirmed bills of the import of an entity above gave the cost centers of a kind, one row per
	 * allocated amount, in the form of {@link #getFees}.
	 */
	protected static List<DynamicObject> getAllocatedFees(MfgFeeAllocImportParam importParam, String entityName, String allocMold) {
		// Only confirmed bills pass anything down the line.
		QFilter filter = getBillFilter(importParam).and("allocstatus", "=", CONFIRM);
		DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id srcbillid,allocentryentity.benefcostcenter costcenter,"
				+ "allocentryentity.expenseitem expenseitem,allocentryentity.allocamount amount,currency", new QFilter[]{filter}, "id");
		// The query gives only the beneficiary cost center. Its kind comes from its duty, so all
		// the centers are looked up in one query.
		Set<Long> costCenterIds = new HashSet<>(16);
		rows.forEach(row -> costCenterIds.add(row.getLong("costcenter")));
		Map<Long, DynamicObject> costCenters = getCostCenters(costCenterIds);
		List<DynamicObject> fees = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			DynamicObject costCenter = costCenters.get(row.getLong("costcenter"));
			// Rows whose cost center is not found are dropped. Rows for other kinds stay for the
			// import of those kinds.
			if (costCenter != null && allocMold.equals(costCenter.getString("allocmold"))) {
				row.set("srcentity", entityName);
				fees.add(row);
			}
		}
		return fees;
	}

	/**
	 * The cost centers of the ids (id, number, allocmold), each with its kind by its duty as the fee import
	 * gives it to the fees.
	 */
	protected static Map<Long, DynamicObject> getCostCenters(Collection<Long> costCenterIds) {
		Map<Long, DynamicObject> costCenters = new LinkedHashMap<>(16);
		for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id,number,orgduty.number duty",
				new QFilter[]{new QFilter("id", "in", costCenterIds)})) {
			String duty = costCenter.getString("duty");
			// Duty 4 gives C, duty 5 gives B, and anything else, including no duty, gives A.
			costCenter.set("allocmold", "4".equals(duty) ? MOLD_BASIC : "5".equals(duty) ? MOLD_AUXPROD : MOLD_NONPROD);
			costCenters.put(costCenter.getLong("id"), costCenter);
		}
		return costCenters;
	}

	/**
	 * The allocation standards of cost centers: the custom cost driver values of the org and cost account
	 * booked in the period, of cost drivers that allocate by the class; a cost center with values of several
	 * such cost drivers takes the first.
	 *
	 * @param costCenterIds 成本中心, null for all
	 * @param allocClass    COSTCENTER: to beneficiary cost centers, COSTOBJECT: to cost objects
	 */
	protected static Map<Long, AllocStandard> getAllocStandards(Long org, Long costAccount, Long period, Collection<Long> costCenterIds,
			String allocClass) {
		// A missing period gives null date bounds.
		DynamicObject periodObj = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter[]{new QFilter("id", "=", period)});
		QFilter filter = new QFilter("org", "=", org);
		filter.and("costaccount", "=", costAccount);
		filter.and("costdriver.allocclass", "=", allocClass);
		filter.and("bookdate", ">=", periodObj == null ? null : periodObj.getDate("begindate"));
		filter.and("bookdate", "<=", periodObj == null ? null : periodObj.getDate("enddate"));
		// Null means every cost center of the org and cost account.
		if (costCenterIds != null) {
			filter.and("costcenter", "in", costCenterIds);
		}
		// Cost centers take their quantities per beneficiary cost center, cost objects per cost
		// object.
		String target = CLASS_COSTCENTER.equals(allocClass) ? "benefcostcenter" : "costobject";
		Map<Long, AllocStandard> standards = new LinkedHashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query("sca_diycostdriver", "costcenter,costdriver,entryentity." + target
				+ " target,entryentity.entryqty qty", new QFilter[]{filter}, "id")) {
			// The first row of a cost center, in id order, fixes its cost driver. Rows of other
			// drivers for that center are ignored.
			AllocStandard standard = standards.computeIfAbsent(row.getLong("costcenter"), k -> new AllocStandard(row.getLong("costdriver")));
			// Rows without a target are skipped, and quantities for the same target add up. E.g.
			// target 7 with 3 and 2 gives 5.
			if (standard.costDriver == row.getLong("costdriver") && row.getLong("target") != 0L) {
				standard.qtys.merge(row.getLong("target"), row.getBigDecimal("qty"), BigDecimal::add);
			}
		}
		return standards;
	}

	/**
	 * The basic production cost centers that serve other basic production cost centers: those with an
	 * allocation standard by cost center in the period of the import.
	 */
	protected static Set<Long> getServingBasicCenters(MfgFeeAllocImportParam importParam) {
		// These are centers with a standard by cost center, of any kind. Only the basic production
		// ones are kept below.
		Set<Long> costCenterIds = getAllocStandards(importParam.getOrg(), importParam.getCostaccount(), importParam.getPeriod(), null,
				CLASS_COSTCENTER).keySet();
		Set<Long> serving = new HashSet<>(8);
		// Ids not found among the cost centers are dropped.
		getCostCenters(costCenterIds).forEach((id, costCenter) -> {
			if (MOLD_BASIC.equals(costCenter.getString("allocmold"))) {
				serving.add(id);
			}
		});
		return serving;
	}

	/**
	 * Makes the bills of the import, one a cost center of the fees with each fee an entry, not yet
	 * allocated, and saves them.
	 *
	 * @return the result with the number of bills made
	 */
	protected static ExecuteResult createBills(MfgFeeAllocImportParam importParam, String entityName, List<DynamicObject> fees) {
		Map<Long, DynamicObject> bills = new LinkedHashMap<>(16);
		for (DynamicObject fee : fees) {
			// One bill per cost center. The first fee of a center sets the bill's currency.
			DynamicObject bill = bills.computeIfAbsent(fee.getLong("costcenter"), costCenter -> newBill(entityName, importParam.getOrg(),
					importParam.getCostaccount(), importParam.getPeriod(), importParam.getPlanscheme(), importParam.getAppnum(),
					fee.get("currency"), costCenter));
			addEntry(bill, fee.get("expenseitem"), fee.getBigDecimal("amount"), fee.get("costobject"), fee.getString("srcentity"),
					fee.getLong("srcbillid"));
		}
		// All bills are saved in one call. Existing bills are not removed here; callers delete
		// them first.
		SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
		ExecuteResult result = new ExecuteResult();
		result.setSuccessQty(bills.size());
		return result;
	}

	/** A new bill of a cost center, not yet allocated and without a voucher. */
	protected static DynamicObject newBill(String entityName, Object org, Object costAccount, Object period, Object planScheme,
			String appNum, Object currency, long costCenter) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
		bill.set("org", org);
		bill.set("costaccount", costAccount);
		bill.set("period", period);
		bill.set("planscheme", planScheme);
		bill.set("appnum", appNum);
		bill.set("currency", currency);
		bill.set("costcenter", costCenter);
		bill.set("allocstatus", UNALLOC);
		// A single space marks "no voucher", matching isBillGenVounums.
		bill.set("vouchernum", " ");
		return bill;
	}

	/** Adds a fee to a bill: its expense item, amount, cost object (if any) and the bill it comes from. */
	protected static void addEntry(DynamicObject bill, Object expenseItem, BigDecimal amount, Object costObject, String srcEntity, long srcBillId) {
		DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
		entry.set("expenseitem", expenseItem);
		entry.set("amount", amount);
		entry.set("costobject", costObject);
		entry.set("srcentity", srcEntity);
		entry.set("srcbillid", srcBillId);
	}

	/**
	 * Allocates the bills of the ids and the app: each entry's amount goes to the targets of the cost
	 * center's allocation standard in proportion to their quantities (to the cent, the last target taking
	 * what rounding leaves); by cost object, an entry that names a cost object goes to it whole. A bill
	 * already confirmed, one already allocated unless isReAlloc, and one without a standard that gives a
	 * quantity is left out, with a message.
	 *
	 * @param allocClass COSTCENTER: to beneficiary cost centers, COSTOBJECT: to cost objects
	 * @param alloctor   分配人, 0 for the current user
	 */
	protected static MfgAllocResult allocate(String entityName, List<Long> billIds, String appNum, String allocClass, boolean isReAlloc,
			long alloctor) {
		MfgAllocResult result = new MfgAllocResult();
		// Ids of bills of another app are left out without a message.
		Object[] billPks = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{new QFilter("id", "in", billIds),
				new QFilter("appnum", "=", appNum)}, "id", -1).toArray();
		DynamicObject[] bills = BusinessDataServiceHelper.load(billPks, EntityMetadataCache.getDataEntityType(entityName));
		String targetField = CLASS_COSTCENTER.equals(allocClass) ? "benefcostcenter" : "costobject";
		List<DynamicObject> allocated = new ArrayList<>(bills.length);
		for (DynamicObject bill : bills) {
			String status = bill.getString("allocstatus");
			// A confirmed bill is always refused. An allocated bill is refused only when this is
			// not a re-allocation.
			if (CONFIRM.equals(status) || ALLOC.equals(status) && !isReAlloc) {
				result.getVerifyMsgs().add(String.format(ResManager.loadKDString("成本中心【%s】的分配单已分配，不能再分配。",
						"MfgFeeAllocBase_0", "macc-cad-business"), bill.getString("costcenter.number")));
				continue;
			}
			long costCenter = bill.getLong("costcenter");
			AllocStandard standard = getAllocStandards(bill.getLong("org"), bill.getLong("costaccount"), bill.getLong("period"),
					Collections.singleton(costCenter), allocClass).get(costCenter);
			BigDecimal totalQty = standard == null ? BigDecimal.ZERO : standard.getTotalQty();
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("allocentryentity");
			// The old rows are cleared so that re-allocation replaces them. A bill then left out
			// for lack of a standard is not saved, so its stored rows stay.
			rows.clear();
			boolean hasStandard = true;
			for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
				BigDecimal amount = entry.getBigDecimal("amount");
				// Such an entry goes whole to its cost object, even when the cost center has no
				// standard.
				if (CLASS_COSTOBJECT.equals(allocClass) && entry.getLong("costobject") != 0L) {
					addAllocRow(rows, targetField, entry.getLong("costobject"), entry.get("expenseitem"), null, amount);
					continue;
				}
				// One entry without a quantity to spread fails the whole bill.
				if (totalQty.signum() <= 0) {
					hasStandard = false;
					break;
				}
				// E.g. 100.00 over quantities 1, 1, 1: 33.33, 33.33, and the last takes 33.34, so
				// the shares always sum to the amount.
				BigDecimal rest = amount;
				int i = 0;
				for (Map.Entry<Long, BigDecimal> target : standard.qtys.entrySet()) {
					BigDecimal share = ++i == standard.qtys.size() ? rest
							: amount.multiply(target.getValue()).divide(totalQty, 2, RoundingMode.HALF_UP);
					rest = rest.subtract(share);
					addAllocRow(rows, targetField, target.getKey(), entry.get("expenseitem"), target.getValue(), share);
				}
			}
			if (!hasStandard) {
				result.getVerifyMsgs().add(String.format(ResManager.loadKDString("成本中心【%s】没有分配标准（成本动因数值），不能分配。",
						"MfgFeeAllocBase_1", "macc-cad-business"), bill.getString("costcenter.number")));
				continue;
			}
			// The standard is null only when every entry went straight to a cost object.
			bill.set("costdriver", standard == null ? null : standard.costDriver);
			bill.set("allocstatus", ALLOC);
			// A value of 0 means the current user.
			bill.set("alloctor", alloctor == 0L ? RequestContext.get().getCurrUserId() : alloctor);
			bill.set("allocatedate", TimeServiceHelper.now());
			allocated.add(bill);
		}
		// Only the bills allocated here are saved; the refused ones stay as stored.
		SaveServiceHelper.save(allocated.toArray(new DynamicObject[0]));
		// With no bills loaded, both counts are zero and the result is full success.
		AllocResultEnum status = allocated.size() == bills.length ? AllocResultEnum.ALLSUCCESS
				: allocated.isEmpty() ? AllocResultEnum.Failure : AllocResultEnum.PartSUCCESS;
		result.setAllocStatus(status.getResult());
		return result;
	}

	private static void addAllocRow(DynamicObjectCollection rows, String targetField, long target, Object expenseItem, BigDecimal stdQty,
			BigDecimal allocAmount) {
		DynamicObject row = rows.addNew();
		row.set(targetField, target);
		row.set("expenseitem", expenseItem);
		// Rows of entries that went straight to a cost object carry no quantity.
		row.set("stdqty", stdQty);
		row.set("allocamount", allocAmount);
	}
}
