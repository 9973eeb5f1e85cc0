/*
 * Imports shared material, meaning material-use bills with no cost object, as material allocation
 * bills, then runs automatic allocation on them. doExecute groups those bills by cost account and
 * loads the allocation standard map once for the accounting org and app number. Per account it
 * looks up a cost driver, the cost record amount and a new id for each bill. Bills without a
 * driver, without a cost record or with zero used quantity are reported and skipped. Each
 * account's kept bills are saved, and then their ids go to coAlloc, which calls an allocation
 * helper by reflection.
 */
package kd.macc.cad.mservice.matuse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.MatAllocDataHelper;

/**
 * 共耗材料分配
 */
public class MatUseAllocPublicAction extends BaseImportDataAction {
	
	private static final Log logger = LogFactory.getLog(MatUseAllocPublicAction.class);

	/**
	 * Resolved at runtime in coAlloc: the class needs an accessible no-argument constructor and a
	 * public method of this name taking (Set, String).
	 */
	private String classPath = "kd.macc.aca.algox.alloc.AcaMatAllocHelper";
    private String methodName = "doAlloc";
    
	@Override
	protected void doExecute() {
		// 根据预置的“共耗材料分配标准”中的成本动因自动带出，根据关联的计算成本结果集产生分配单
		this.refreshProgress(ResManager.loadKDString("共耗材料分配开始。","MatUseAllocPublicAction_0", "macc-cad-mservice", new Object[]{}), 6,10, true);

		List<DynamicObject> matUseBills = this.getMatUseContext().getMatUseBills();
		// key：核算成本账户id，Value：query对象
		Map<Long, List<DynamicObject>> publicBills = new HashMap<>(matUseBills.size());
		// 要查询的来源单据id
		List<Long> sourceBillIds = new ArrayList<>(1);
		// Opposite filter to the direct action: only bills whose cost object is null or zero are
		// taken.
		for (DynamicObject matUseBill : matUseBills) {
			Long costObjectId = matUseBill.getLong("costobject");
			Long costAccountId = matUseBill.getLong("costaccount");
			if (costObjectId != null && costObjectId != 0L) {
				continue;
			}
			sourceBillIds.add(matUseBill.getLong("matcollect"));
			List<DynamicObject> allocBills = publicBills.get(costAccountId);
			if (allocBills == null) {
				allocBills = new ArrayList<>(1);
			}
			allocBills.add(matUseBill);
			publicBills.put(costAccountId, allocBills);
		}
		// publicBills 根据成本账户分批查询 每个账户
		logger.info("共耗材料分配数量：{}", publicBills.size());
		// Returns before the standard map is loaded when there is nothing shared to allocate.
		if (publicBills.isEmpty()) {
			return;
		}
		long billSize = 0;
		MatUseArgs matUseArgs = this.getMatUseContext().getMatUseArgs();
		Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(
				matUseArgs.getAcctOrgId(), matUseArgs.getAppNum());
		long batch = 0;
		for (Map.Entry<Long, List<DynamicObject>> publicBill : publicBills.entrySet()) {
			List<DynamicObject> billList = new ArrayList<>(16);
			batch = batch + 1;
			// 获取计算成本结果集
			Map<Long, Map<Long, List<DynamicObject>>> costRecords = this.getCalCostRecord(publicBill.getKey(),
					sourceBillIds);

			for (DynamicObject bill : publicBill.getValue()) {
				// The driver is matched from org, manufacturing org, cost center, material,
				// version, auxiliary property and material group against the preloaded standard
				// map.
				Long costdriverId = MatAllocDataHelper.getMatAllocStdCostDriver(bill.getLong("org"),
						bill.getLong("manuorg"), bill.getLong("costcenter.id"), bill.getLong("material"),
						bill.getLong("matversion"), bill.getLong("auxpty"), bill.getLong("material.group"),
						matAllocStdMap);
				bill.set("costdriver", costdriverId);
				// With no driver the bill is reported, the context's added count is lowered by
				// one, and the bill is not saved. The two skip paths below do not lower that
				// count.
				if (costdriverId == null || costdriverId == 0) {
					this.getMatUseContext().getCollectReport().logReportDetail(ResManager
							.loadKDString("共耗材料分配标准", "MatUseAllocPublicAction_1", "macc-cad-mservice", new Object[] {}));
					this.getMatUseContext().getCollectReport().logCheckDesc(String.format(
							ResManager.loadKDString("单据编号“%s”不存在分配标准。", "MatUseAllocPublicAction_2",
									"macc-cad-mservice", new Object[] {}),
							bill.getString("billno")));
					this.getMatUseContext().setAddNum(this.getMatUseContext().getAddNum() - 1);
					logger.info(String.format("材料耗用分配单据编号：%s 无共耗材料分配标准。", bill.getString("billno")));
					continue;
				}
				bill.set("appnum", matUseArgs.getAppNum());
				Long sourcebillid = bill.getLong("matcollect");
				Long sourcebillentryid = bill.getLong("matusesrcbillentryid");
				Map<Long, List<DynamicObject>> entryIdActualCostMap = costRecords.get(sourcebillid);
				if (entryIdActualCostMap == null) {
					this.getMatUseContext()
							.logErrorMsg(bill.getString("billno").concat("@").concat(" ").concat("@")
									.concat("cal_costrecord_subentity"),
									ResManager.loadKDString("材料耗用分配单未找到关联的核算成本记录。", "MatUseAllocPublicAction_3",
											"macc-cad-mservice", new Object[0]));
					logger.info("材料耗用分配单据编号：{}，未找到关联的核算成本记录。", bill.getString("billno"));
					continue;
				}
				// Zero used quantity is rejected before the amount and id are set.
				if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("useqty")) == 0) {
					this.getMatUseContext().getCollectReport()
							.logReportDetail(ResManager.loadKDString("共耗材料分配", "MatUseAllocPublicAction_4",
									"macc-cad-mservice", new Object[0]));
					this.getMatUseContext().getCollectReport()
							.logCheckDesc(String.format(ResManager.loadKDString("材料耗用分配单据编号：%s，领料数量为0，不能进行引入。", "MatUseAllocPublicAction_5",
									"macc-cad-mservice", new Object[0]), bill.getString("billno")));
					logger.info("材料耗用分配单据编号：{}，领料数量为0，不能进行引入。", bill.getString("billno"));
					continue;
				}
				List<DynamicObject> calCostRecList = entryIdActualCostMap.get(sourcebillentryid);
				bill.set("useamount", CollectionUtils.isNotEmpty(calCostRecList) ? calCostRecList.get(0).getBigDecimal("actualcost") : BigDecimal.ZERO);
				// The id is set before saving so that coAlloc, which runs after the save, can pass
				// the same ids.
				bill.set("id", genDbLongId());
				billList.add(bill);
			}
			long time = System.currentTimeMillis();
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("aca_matalloc");
			DynamicObject[] saveAllocBill = billList.toArray(new DynamicObject[0]);
			SaveServiceHelper.save(mainEntityType, saveAllocBill);
			billSize += saveAllocBill.length;
			logger.info("材料耗用分配引入-批次：{}保存单据数：{},耗时：{}ms", batch, billList.size(), System.currentTimeMillis() - time);

			// coAlloc runs only after this batch's save call has returned.
			time = System.currentTimeMillis();
			// 根据分配标准触发自动分配
			coAlloc(billList);
			logger.info("材料耗用分配引入-批次：{}引入时对共耗材料进行自动分配和确认,耗时：{}ms", batch, System.currentTimeMillis() - time);
		}
		logger.info("材料耗用分配总条数：{}", billSize);
	}
	
	/**
	 * Global long id taken from the database layer.
	 */
	private static long genDbLongId() {
		return DB.genGlobalLongId();
	}

	/**
	 * Picks bills whose allocation status is not "2" and whose cost driver is positive, and hands
	 * their ids with the value "2" to the helper's doAlloc. Every reflection failure, including an
	 * exception thrown inside doAlloc, is only logged with its message. The bills saved before
	 * this call stay saved and the import goes on.
	 */
	private void coAlloc(List<DynamicObject> dyns) {
		// 自动分配，调用插件物料分配方法
		Set<Long> toAllocBills = new HashSet<>();
		dyns.forEach(t -> {
			if (!"2".equals(t.getString("allocstatus")) && t.getLong("costdriver") > 0) {
				toAllocBills.add(t.getLong("id"));
			}
		});
		if (toAllocBills.isEmpty()) {
			return;
		}
		try {
			// Loading the helper by name at runtime means this code compiles without that class on
			// the classpath.
			Class<?> doClass = Class.forName(classPath);
			Object obj = doClass.newInstance();
			Method method = doClass.getMethod(methodName, Set.class, String.class);
			method.invoke(obj, toAllocBills, "2");
		} catch (ClassNotFoundException e) {
			logger.error("ClassNotFoundException：{}", e.getMessage());
		} catch (InstantiationException | IllegalAccessException e) {
			logger.error("InstantiationException：{}", e.getMessage());
		} catch (NoSuchMethodException | SecurityException e) {
			logger.error("NoSuchMethodException：{}", e.getMessage());
		} catch (IllegalArgumentException | InvocationTargetException e) {
			logger.error("IllegalArgumentException：{}", e.getMessage());
		}
	}
}
