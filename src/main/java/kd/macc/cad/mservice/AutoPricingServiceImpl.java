/*
 * Refreshes four kinds of standard price bills (material purchase prices, outsourcing prices,
 * outsourced resource prices and in-house resource prices) from price-plugin results. The execute
 * entry point takes one distributed lock per accounting organization inside a transaction and then
 * hands control to the inherited executeRulePlugin. Each transform method follows the same path.
 * First buildCompareMap keys the plugin results and loads the bills that are effective now or
 * already expired under the same cost type and rule. Then every result is compared field by field
 * with its current bill: unchanged results are dropped, and changed ones have their old bill
 * passed to invalidBill and are re-added. Finally the matching add method writes the new bills,
 * with batch numbers, audit fields and status "C", in a single save.
 */
package kd.macc.cad.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.price.AdditionalCost;
import kd.macc.cad.common.price.CostInfoDetail;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurchasePricing;
import kd.macc.cad.common.price.Supplier;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.mservice.api.AutoPricingService;

/**
 * Extends PurchasePricing, which supplies the logger, executeRulePlugin and invalidBill that this
 * class uses.
 */
public class AutoPricingServiceImpl extends PurchasePricing implements AutoPricingService {

	/**
	 * Never lets an exception escape the inner try. Failures come back in the map as "status"
	 * false plus an "errMsg" of at most 500 characters, and the transaction is marked for
	 * rollback.
	 */
	@Override
	public Map<String, Object> execute(String entityName, List<Long> orgList, List<Long> accountList, Long createId,
			Long costType, String appNum, String progressId) {
		logger.info("实体==>{},进入自定义采购取价", entityName);
		// All writes made while the rule plugin runs join this transaction, so a rollback mark set
		// in the catch undoes every one of them.
		try(TXHandle txHandle = TX.required()) {
			Map<String, Object> map = new HashMap<>();
			// Holds every lock that was created, including one whose tryLock failed, so the
			// finally block closes each of them.
			List<DLock> lockList = new ArrayList<>(orgList.size());
			try {
				// 按实体和核算组织加锁，防止同一核算组织重复取价
				for (Long org : orgList) {
					// The lock name joins the entity name and the organization id. Two runs on the
					// same entity with overlapping organization lists therefore collide, while
					// runs on different entities can proceed in parallel.
					DLock lock = DLock.create("AutoPricing_" + entityName + "_" + org,
							ResManager.loadKDString("采购取价锁", "AutoPricingServiceImpl_0", "macc-cad-mservice",
									new Object[0]));
					// The lock is recorded before tryLock so that it is still closed if
					// acquisition fails and the method throws.
					lockList.add(lock);
					boolean isLocked = lock.tryLock();
					// A failed tryLock aborts the whole run on the first busy organization. Locks
					// already taken for earlier organizations are released in finally.
					if (!isLocked) {
						// Looks up the organization's name only to build a readable error message.
						DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "name",
								new QFilter[] { new QFilter("id", "=", org) });
						throw new KDBizException(String.format(
								ResManager.loadKDString("核算组织“%s”正在进行采购取价，请勿重复操作。", "AutoPricingServiceImpl_1",
										"macc-cad-mservice", new Object[0]),
								dynamicObject.getString("name")));
					}
				}
				// The map returned by the plugin replaces the empty initial map. If the plugin
				// throws, the catch block writes into that initial empty map instead.
				map = executeRulePlugin(entityName, orgList, accountList, createId, costType, appNum, progressId);
				map.put("status", true);
			} catch (Exception e) {
				// Marks the transaction for rollback rather than rethrowing, so the caller
				// receives the error map and does not see an exception.
				txHandle.markRollback();
				logger.info("采购取价过程发生异常，取价实体==>{},error==>{}", entityName, e);
				map.put("status", false);
				// Some exceptions carry no message, so their toString is used instead, and the
				// result is never null.
				String errMsg = e.getMessage() == null ? e.toString() : e.getMessage();
				// Keeps the message within 500 characters. A 620-character message keeps only its
				// first 500.
				map.put("errMsg", errMsg.length() > 500 ? errMsg.substring(0, 500) : errMsg);
			} finally {
				// Runs whether or not the plugin succeeded, so no organization lock is left held
				// after the call.
				if (!lockList.isEmpty()) {
					for (DLock lock : lockList) {
						lock.close();
					}
				}
				// Refreshes the progress record for progressId with -1 and false on every exit
				// path.
				ProgressHelper.refreshProgress(ResManager.loadKDString("", "AutoPricingServiceImpl_2",
						"macc-cad-mservice", new Object[0]), -1, 0, Boolean.FALSE, progressId);
			}
			logger.info("实体==>{},自定义采购取价完成", entityName);
			return map;
		}
	}

	/**
	 * Returns how many purchase price bills were written. The count covers both brand-new keys and
	 * keys whose current bill changed and was replaced.
	 */
	@Override
	public int purPriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results) {
		Map<String, PricePluginPojo> resultMap = new HashMap<>(16);
		Map<String, DynamicObject> dyoMap = new HashMap<>(16);
		// Holds bills whose expiry date is already in the past. It only decides the effect date of
		// a key that has no currently effective bill.
		Map<String, DynamicObject> expireMap = new HashMap<>();
		// Used both as the invalidation time and as the base for the effect date of replacement
		// bills.
		Date now = new Date();
		// 构建对比数据
		buildCompareMap("cad_purprices", costType, ruleId, results, resultMap, dyoMap, expireMap);
		List<PricePluginPojo> addList = new ArrayList<>(16);
		List<DynamicObject> invalidateList = new ArrayList<>(16);
		for (Map.Entry<String, PricePluginPojo> resultEntry : resultMap.entrySet()) {
			String key = resultEntry.getKey();
			PricePluginPojo value = resultEntry.getValue();
			// A key with no effective bill is always added. If it also has no expired history,
			// effFlag is set to true, so the new bill takes the default effect date. Otherwise
			// effFlag is left as the plugin set it.
			DynamicObject obj = dyoMap.get(key);
			if (obj == null) {
				if (expireMap.get(key) == null) {
					value.setEffFlag(true);
				}
				addList.add(value);
				continue;
			}
			DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity");
			List<String> entryKeyList = new ArrayList<>(10);
			for (DynamicObject dynamicObject : entryEntity) {
				// Only rows with a zero rate are compared. Rows with a non-zero rate are derived
				// from the standard rate setting when the bill is saved, so they have no
				// counterpart in the plugin's cost details.
				if (dynamicObject.getBigDecimal("rate").compareTo(BigDecimal.ZERO) == 0) {
					// Each row becomes an element@subelement@price key, with the price rounded
					// half-up to 10 decimals. That way 12.5 and 12.50 both become 12.5000000000
					// and compare as equal.
					entryKeyList.add(dynamicObject.getLong("element.id") + "@" + dynamicObject.getLong("subelement.id")
							+ "@" + dynamicObject.getBigDecimal("price").setScale(10, 4));
				}
			}
			List<String> costInfoKeyList = new ArrayList<>(10);
			for (CostInfoDetail costInfoDetail : value.getCostInfoDetailList()) {
				costInfoKeyList.add(costInfoDetail.getElement() + "@" + costInfoDetail.getSubElement() + "@"
						+ costInfoDetail.getPrice().setScale(10, 4));
			}
			// Equal size plus mutual containment means that row order does not matter. Any
			// mismatch in element, subelement or price falls through and marks the bill as
			// changed.
			if (entryKeyList.size() == costInfoKeyList.size() && entryKeyList.containsAll(costInfoKeyList)
					&& costInfoKeyList.containsAll(entryKeyList)) {
				DynamicObjectCollection purSupEntry = obj.getDynamicObjectCollection("pursupentry");
				// A different supplier count skips the detailed check and treats the bill as
				// changed.
				if (purSupEntry.size() == value.getSuppliers().size()) {
					// 校验供应商信息
					List<String> supEntryKey = new ArrayList<>(5);
					for (DynamicObject object : purSupEntry) {
						// Supplier rows are keyed the same way as cost rows, as supplier id, quota
						// ratio and unit price, each rounded half-up to 10 decimals.
						supEntryKey.add(object.getLong("supplier.id") + "@"
								+ object.getBigDecimal("quotaratio").setScale(10, 4) + "@"
								+ object.getBigDecimal("unitprice").setScale(10, 4));
					}
					List<String> supKeys = new ArrayList<>(5);
					for (Supplier supplier : value.getSuppliers()) {
						supKeys.add(supplier.getSupplierId() + "@" + supplier.getQuoaratio().setScale(10, 4) + "@"
								+ supplier.getUnitPrice().setScale(10, 4));
					}
					// Only when the cost rows and the supplier rows both match is the result
					// skipped, and the existing bill stays in force.
					if (supEntryKey.containsAll(supKeys) && supKeys.containsAll(supEntryKey)) {
						continue;
					}
				}
			}
			// 数据发生变化,作废原数据
			value.setEffFlag(false);
			// A changed result is re-added with effFlag false, so its new bill takes effect from
			// the start of today.
			addList.add(value);
			// The old bill is collected for invalidation. It is passed to invalidBill before the
			// replacement is saved.
			invalidateList.add(obj);
		}

		// 作废原单据数据
		invalidBill(now, invalidateList, "cad_purprices");
		// 追加物料标准价目表
		addPurPriceBill(now, costType, ruleId, createId, addList);
		logger.info("物料标准价目表单据转换完成，成本类型：{}，规则：{}，数量：{}", costType, ruleId, addList.size());

		// A return of zero means every result matched an existing bill, or that results was empty.
		return addList.size();
	}

	/**
	 * Works like purPriceTransform but for outsourcing price bills. It compares one total price
	 * instead of per-element rows, and returns the number of bills written.
	 */
	protected int outPriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results) {
		Map<String, PricePluginPojo> resultMap = new HashMap<>(16);
		Map<String, DynamicObject> dyoMap = new HashMap<>(16);
		Map<String, DynamicObject> expireMap = new HashMap<>();
		// 构建对比数据
		buildCompareMap("cad_outsourceprice", costType, ruleId, results, resultMap, dyoMap, expireMap);
		Date now = new Date();
		List<PricePluginPojo> addList = new ArrayList<>(16);
		List<DynamicObject> invalidateList = new ArrayList<>(16);
		for (Map.Entry<String, PricePluginPojo> resultEntry : resultMap.entrySet()) {
			String key = resultEntry.getKey();
			PricePluginPojo value = resultEntry.getValue();
			DynamicObject obj = dyoMap.get(key);
			if (obj == null) {
				if (expireMap.get(key) == null) {
					value.setEffFlag(true);
				}
				addList.add(value);
				continue;
			}
			// The bill's total is its base price plus the amount of every additional-cost row. For
			// example, a price of 10 with rows of 1 and 2 gives 13.
			BigDecimal price = obj.getBigDecimal("price");
			// 累加附加费用金额
			DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
			for (DynamicObject dynamicObject : entryentity) {
				BigDecimal attaAmt = dynamicObject.getBigDecimal("amount");
				price = price.add(attaAmt);
			}
			// The plugin side is built the same way: amount plus each additional cost. An amount
			// of 11 with costs of 2 gives 13, which matches the example above.
			BigDecimal resultPrice = value.getAmount();
			List<AdditionalCost> additionalCosts = value.getAdditionalCosts();
			for (AdditionalCost additionalCost : additionalCosts) {
				resultPrice = resultPrice.add(additionalCost.getAmount());
			}
			// compareTo ignores scale, so 13.00 and 13.0 count as equal. If the totals differ, the
			// supplier check is skipped and the bill is replaced.
			if (resultPrice.compareTo(price) == 0) {
				DynamicObjectCollection outSupEntry = obj.getDynamicObjectCollection("outsupentry");
				// A matching total still needs an identical supplier set before the result can be
				// skipped.
				if (outSupEntry.size() == value.getSuppliers().size()) {
					// 校验供应商信息
					List<String> supEntryKey = new ArrayList<>(5);
					for (DynamicObject object : outSupEntry) {
						supEntryKey.add(object.getLong("supplier.id") + "@"
								+ object.getBigDecimal("quotaratio").setScale(10, 4) + "@"
								+ object.getBigDecimal("unitprice").setScale(10, 4));
					}
					List<String> supKeys = new ArrayList<>(5);
					for (Supplier supplier : value.getSuppliers()) {
						supKeys.add(supplier.getSupplierId() + "@" + supplier.getQuoaratio().setScale(10, 4) + "@"
								+ supplier.getUnitPrice().setScale(10, 4));
					}
					if (supEntryKey.containsAll(supKeys) && supKeys.containsAll(supEntryKey)) {
						continue;
					}
				}
			}
			// 数据发生变化,作废原数据
			value.setEffFlag(false);
			addList.add(value);
			invalidateList.add(obj);
		}

		// 作废原单据数据
		invalidBill(now, invalidateList, "cad_outsourceprice");
		// 追加委外加工价目表
		addOutPriceBill(now, costType, ruleId, createId, addList);
		return addList.size();
	}

	/**
	 * Compares outsourced resource bills, where the compared figure depends on the calc basis. It
	 * returns the number of results queued for writing.
	 */
	protected int outResourcePriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results) {
		Map<String, PricePluginPojo> resultMap = new HashMap<>(16);
		Map<String, DynamicObject> dyoMap = new HashMap<>(16);
		Map<String, DynamicObject> expireMap = new HashMap<>();
		// 构建对比数据
		buildCompareMap("cad_resourceout", costType, ruleId, results, resultMap, dyoMap, expireMap);
		Date now = new Date();
		List<PricePluginPojo> addList = new ArrayList<>(16);
		List<DynamicObject> invalidateList = new ArrayList<>(16);
		for (Map.Entry<String, PricePluginPojo> resultEntry : resultMap.entrySet()) {
			String key = resultEntry.getKey();
			PricePluginPojo value = resultEntry.getValue();
			DynamicObject obj = dyoMap.get(key);
			if (obj == null) {
				if (expireMap.get(key) == null) {
					value.setEffFlag(true);
				}
				addList.add(value);
				continue;
			}
			// The calc basis comes from the plugin result, not from the stored bill, so a result
			// and its bill are compared on the result's basis.
			String calcBasis = value.getCalcBasis();
			BigDecimal billPrice = BigDecimal.ZERO;
			BigDecimal resultPrice = BigDecimal.ZERO;
			// With basis "001" the quantities are compared: bill qty plus every attaqty. Any other
			// basis compares amount plus every attaamt.
			if ("001".equals(calcBasis)) {
				billPrice = obj.getBigDecimal("qty");
				DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
				for (DynamicObject dynamicObject : entryentity) {
					BigDecimal attaQty = dynamicObject.getBigDecimal("attaqty");
					billPrice = billPrice.add(attaQty);
				}
				resultPrice = value.getQty();
			} else {
				billPrice = obj.getBigDecimal("amount");
				DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
				for (DynamicObject dynamicObject : entryentity) {
					BigDecimal attaAmt = dynamicObject.getBigDecimal("attaamt");
					billPrice = billPrice.add(attaAmt);
				}
				resultPrice = value.getAmount();
			}
			// Additional-cost amounts are added on both bases. This agrees with
			// addOutResourceBill, which stores the same amounts in attaqty when the basis is
			// "001".
			List<AdditionalCost> additionalCosts = value.getAdditionalCosts();
			for (AdditionalCost additionalCost : additionalCosts) {
				resultPrice = resultPrice.add(additionalCost.getAmount());
			}
			// Only an equal total together with an identical supplier set lets the result be
			// skipped.
			if (billPrice.compareTo(resultPrice) == 0) {
				DynamicObjectCollection resSupEntry = obj.getDynamicObjectCollection("ressupentry");
				if (resSupEntry.size() == value.getSuppliers().size()) {
					// 校验供应商信息
					List<String> supEntryKey = new ArrayList<>(5);
					for (DynamicObject object : resSupEntry) {
						supEntryKey.add(object.getLong("supplier.id") + "@"
								+ object.getBigDecimal("quotaratio").setScale(10, 4) + "@"
								+ object.getBigDecimal("unitprice").setScale(10, 4));
					}
					List<String> supKeys = new ArrayList<>(5);
					for (Supplier supplier : value.getSuppliers()) {
						supKeys.add(supplier.getSupplierId() + "@" + supplier.getQuoaratio().setScale(10, 4) + "@"
								+ supplier.getUnitPrice().setScale(10, 4));
					}
					if (supEntryKey.containsAll(supKeys) && supKeys.containsAll(supEntryKey)) {
						continue;
					}
				}
			}
			// 数据发生变化,作废原数据
			value.setEffFlag(false);
			// A changed result is re-added with effFlag false. How many bills are actually saved
			// can be lower, because addOutResourceBill keeps one bill per operation.
			addList.add(value);
			invalidateList.add(obj);
		}

		// 作废原单据数据
		invalidBill(now, invalidateList, "cad_resourceout");
		// 追加外协资源标准价目表
		addOutResourceBill(now, costType, ruleId, createId, addList);
		return addList.size();
	}

	/**
	 * Same comparison as the outsourced resource path but without suppliers. A change in qty or
	 * amount totals alone decides whether the bill is replaced.
	 */
	protected int selfResourcePriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results) {
		Map<String, PricePluginPojo> resultMap = new HashMap<>(16);
		Map<String, DynamicObject> dyoMap = new HashMap<>(16);
		Map<String, DynamicObject> expireMap = new HashMap<>();

		// 构建对比数据
		buildCompareMap("cad_resourcerate", costType, ruleId, results, resultMap, dyoMap, expireMap);
		Date now = new Date();
		List<PricePluginPojo> addList = new ArrayList<>(16);
		List<DynamicObject> invalidateList = new ArrayList<>(16);
		for (Map.Entry<String, PricePluginPojo> resultEntry : resultMap.entrySet()) {
			String key = resultEntry.getKey();
			PricePluginPojo value = resultEntry.getValue();
			DynamicObject obj = dyoMap.get(key);
			if (obj == null) {
				if (expireMap.get(key) == null) {
					value.setEffFlag(true);
				}
				addList.add(value);
				continue;
			}
			String calcBasis = value.getCalcBasis();
			BigDecimal billPrice = BigDecimal.ZERO;
			BigDecimal resultPrice = BigDecimal.ZERO;
			if ("001".equals(calcBasis)) {
				billPrice = obj.getBigDecimal("qty");
				DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
				for (DynamicObject dynamicObject : entryentity) {
					BigDecimal attaQty = dynamicObject.getBigDecimal("attaqty");
					billPrice = billPrice.add(attaQty);
				}
				resultPrice = value.getQty();
			} else {
				billPrice = obj.getBigDecimal("amount");
				DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
				for (DynamicObject dynamicObject : entryentity) {
					BigDecimal attaAmt = dynamicObject.getBigDecimal("attaamt");
					billPrice = billPrice.add(attaAmt);
				}
				resultPrice = value.getAmount();
			}
			List<AdditionalCost> additionalCosts = value.getAdditionalCosts();
			for (AdditionalCost additionalCost : additionalCosts) {
				resultPrice = resultPrice.add(additionalCost.getAmount());
			}
			// Equal totals are enough to keep the existing bill, because these bills carry no
			// supplier rows to check.
			if (billPrice.compareTo(resultPrice) == 0) {
				continue;
			}
			// 数据发生变化,作废原数据
			value.setEffFlag(false);
			addList.add(value);
			invalidateList.add(obj);
		}

		// 作废原单据数据
		invalidBill(now, invalidateList, "cad_resourcerate");
		// 追加自制资源标准价目表
		addSelfResourceBill(now, costType, ruleId, createId, addList);
		return addList.size();
	}

	/**
	 * 自定义采购物料标准价目表
	 *
	 * @param now     当前时间
	 * @param costType 成本类型
	 * @param ruleId  计算规则id
	 * @param createId 创建人id
	 * @param addList 对比结果集合
	 */
	private void addPurPriceBill(Date now, long costType, long ruleId, long createId, List<PricePluginPojo> addList) {
		logger.info("自定义采购取价物料标准价目表单据新增单据条数==>{}", addList.size());
		// An empty list writes nothing and does not request bill numbers.
		if (!addList.isEmpty()) {
			// Requests one bill number per result in a single call. If the service returns null or
			// an empty array, each bill gets a generated id instead.
			String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_purprices",
					BusinessDataServiceHelper.newDynamicObject("cad_purprices"), RequestContext.get().getLoginOrg(),
					addList.size());
			// Replacement bills start at midnight of the current day. Bills flagged effFlag use
			// the default effect date instead.
			Date effectdate = DateUtils.getDayStartTime(now);
			// 获取标准追加费用
			DynamicObject rateSetting = getRateSetting(costType);
			// Every bill is collected here and saved in one call after the loop.
			List<DynamicObject> list = new ArrayList<>(10);
			// Advances once per bill, so the n-th result receives the n-th number from the batch.
			int billNoIndex = 0;
			for (PricePluginPojo pricePluginPojo : addList) {
				DynamicObject purPrice = BusinessDataServiceHelper.newDynamicObject("cad_purprices");
				purPrice.set("costtype", costType);
				// If the code-rule service returns null or an empty array, each bill gets a
				// generated id as its number instead.
				if (batchNumber != null && batchNumber.length > 0) {
					purPrice.set("billno", batchNumber[billNoIndex]);
				} else {
					purPrice.set("billno", ID.genStringId());
				}
				billNoIndex++;
				purPrice.set("currency", pricePluginPojo.getCurrency());
				purPrice.set("datasrc", pricePluginPojo.getDataSrc());
				purPrice.set("effectdate", pricePluginPojo.isEffFlag() ? DateUtils.getDefaultEffectDate() : effectdate);
				purPrice.set("expdate", DateUtils.getDeFaultExpDate());
				purPrice.set("material", pricePluginPojo.getMaterialId());
				purPrice.set("auxpty", pricePluginPojo.getAuxptyId());
				purPrice.set("pricerule", ruleId);
				// The key column is computed from the fields already set on the bill, so material
				// and auxpty must be set before this call.
				Keycol calcKey = CalcKeyHelper.getCalcKey(purPrice, true);
				purPrice.set("keycol", calcKey.getKeycol());
				purPrice.set("keycolid", calcKey.getId());
				purPrice.set("createtime", now);
				purPrice.set("modifytime", now);
				purPrice.set("auditdate", now);
				purPrice.set("creator", createId);
				purPrice.set("creator_id", createId);
				purPrice.set("modifier", createId);
				purPrice.set("modifier_id", createId);
				purPrice.set("auditor", createId);
				purPrice.set("auditor_id", createId);
				// Bills are created directly in status "C", with the given creator recorded as
				// creator, modifier and auditor.
				purPrice.set("billstatus", "C");
				DynamicObjectCollection supEntry = purPrice.getDynamicObjectCollection("pursupentry");
				// Supplier rows are numbered from 1 in the order the plugin listed them.
				int i = 1;
				for (Supplier supplier : pricePluginPojo.getSuppliers()) {
					DynamicObject object = supEntry.addNew();
					object.set("seq", i++);
					object.set("supplier", supplier.getSupplierId());
					object.set("quotaratio", supplier.getQuoaratio());
					object.set("unitprice", supplier.getUnitPrice());
					object.set("manualprice", supplier.isManualPrice());
					// Extension values are applied after the standard fields, so an extension key
					// that names a standard field overwrites it.
					supperExtField(object, supplier);
				}
				DynamicObjectCollection entryEntity = purPrice.getDynamicObjectCollection("entryentity");
				BigDecimal amount = BigDecimal.ZERO;
				BigDecimal rateAmount = BigDecimal.ZERO;
				// The total amount sums every cost detail price. rateAmount sums only the details
				// whose element equals the material element constant.
				for (int j = 0; j < pricePluginPojo.getCostInfoDetailList().size(); j++) {
					CostInfoDetail costInfoDetail = pricePluginPojo.getCostInfoDetailList().get(j);
					DynamicObject object = entryEntity.addNew();
					object.set("seq", j + 1);
					object.set("element", costInfoDetail.getElement());
					object.set("subelement", costInfoDetail.getSubElement());
					object.set("price", costInfoDetail.getPrice());
					amount = amount.add(costInfoDetail.getPrice());
					if (costInfoDetail.getElement() == ElementConstant.MATERIAL_ID) {
						rateAmount = rateAmount.add(costInfoDetail.getPrice());
					}
				}
				// Without a rate setting for this cost type, the bill contains only the plugin's
				// own cost rows.
				if (rateSetting != null) {
					DynamicObjectCollection dynamicObjects = rateSetting.getDynamicObjectCollection("entryentity");
					// Rate rows continue the row numbering after the cost detail rows.
					int j = pricePluginPojo.getCostInfoDetailList().size();
					for (DynamicObject dynamicObject : dynamicObjects) {
						BigDecimal stdrate = dynamicObject.getBigDecimal("stdrate");
						// A zero standard rate adds no row, which keeps the zero-rate rows used in
						// the comparison limited to the plugin's details.
						if (stdrate.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						// The rate is a percentage of the material cost. With stdrate 5 and
						// rateAmount 200, 5 / 100 = 0.0500000000 (half-up, 10 decimals), and 0.05
						// × 200 = 10, which is also added to the total.
						BigDecimal price = stdrate.divide(new BigDecimal("100"), 10, 4).multiply(rateAmount);
						DynamicObject obj = entryEntity.addNew();
						obj.set("seq", ++j);
						obj.set("element", dynamicObject.getLong("element.id"));
						obj.set("subelement", dynamicObject.getLong("subelement.id"));
						obj.set("rate", stdrate);
						obj.set("price", price);
						amount = amount.add(price);
					}
				}
				// The stored amount covers the cost rows plus every rate row. For example, details
				// of 200 and 30 plus a rate row of 10 give 240.
				purPrice.set("amount", amount);
				list.add(purPrice);
			}
			// The bills are saved in one batch. Old bills for the same keys were invalidated
			// before this method was called.
			SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 追加委外加工单据数据
	 *
	 * @param now     当前时间
	 * @param costType  成本类型
	 * @param ruleId  规则id
	 * @param createId 创建人id
	 * @param addList 对比结果数据
	 */
	private void addOutPriceBill(Date now, Long costType, long ruleId, long createId, List<PricePluginPojo> addList) {
		logger.info("自定义采购取价产品委外标准价目表单据新增单据条数==>{}", addList.size());
		// An empty list saves nothing and requests no numbers.
		if (!addList.isEmpty()) {
			List<DynamicObject> saveList = new ArrayList<>(10);
			// One number is requested per result, using the login organization's code rule. The
			// index is consumed in the same order as addList.
			String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_outsourceprice",
					BusinessDataServiceHelper.newDynamicObject("cad_outsourceprice"),
					RequestContext.get().getLoginOrg(), addList.size());
			int billNoIndex = 0;
			Date effectdate = DateUtils.getDayStartTime(now);
			for (PricePluginPojo pricePluginPojo : addList) {
				DynamicObject outPrice = BusinessDataServiceHelper.newDynamicObject("cad_outsourceprice");
				outPrice.set("costtype", costType);
				if (batchNumber != null && batchNumber.length > 0) {
					outPrice.set("billno", batchNumber[billNoIndex]);
				} else {
					outPrice.set("billno", ID.genStringId());
				}
				billNoIndex++;
				outPrice.set("currency", pricePluginPojo.getCurrency());
				// New keys with no history use the default effect date, and replacements start at
				// today's midnight.
				outPrice.set("effectdate", pricePluginPojo.isEffFlag() ? DateUtils.getDefaultEffectDate() : effectdate);
				outPrice.set("expdate", DateUtils.getDeFaultExpDate());
				outPrice.set("material", pricePluginPojo.getMaterialId());
				outPrice.set("auxpty", pricePluginPojo.getAuxptyId());
				outPrice.set("pricerule", ruleId);
				outPrice.set("element", pricePluginPojo.getElementId());
				outPrice.set("subelement", pricePluginPojo.getSubElementId());
				// The bill stores only the plugin's base amount. Additional costs go into separate
				// rows, and outPriceTransform adds them back together when comparing.
				outPrice.set("price", pricePluginPojo.getAmount());
				// Computed after material and auxpty are set, because the key is derived from the
				// bill's own fields.
				Keycol calcKey = CalcKeyHelper.getCalcKey(outPrice, true);
				outPrice.set("keycol", calcKey.getKeycol());
				outPrice.set("keycolid", calcKey.getId());
				outPrice.set("createtime", now);
				outPrice.set("modifytime", now);
				outPrice.set("auditdate", now);
				outPrice.set("creator", createId);
				outPrice.set("creator_id", createId);
				outPrice.set("modifier", createId);
				outPrice.set("modifier_id", createId);
				outPrice.set("auditor", createId);
				outPrice.set("auditor_id", createId);
				outPrice.set("billstatus", "C");
				// Each additional cost becomes one row numbered from 1, holding its element,
				// subelement and amount.
				DynamicObjectCollection entryEntity = outPrice.getDynamicObjectCollection("entryentity");
				int j = 1;
				for (AdditionalCost additionalCost : pricePluginPojo.getAdditionalCosts()) {
					DynamicObject object = entryEntity.addNew();
					object.set("seq", j++);
					object.set("extelement", additionalCost.getElement());
					object.set("extsubelement", additionalCost.getSubElement());
					object.set("amount", additionalCost.getAmount());
				}
				// Supplier rows mirror what outPriceTransform compares: supplier, quota ratio and
				// unit price, followed by any matching extension fields.
				DynamicObjectCollection outEntry = outPrice.getDynamicObjectCollection("outsupentry");
				int i = 1;
				for (Supplier supplier : pricePluginPojo.getSuppliers()) {
					DynamicObject object = outEntry.addNew();
					object.set("seq", i++);
					object.set("supplier", supplier.getSupplierId());
					object.set("quotaratio", supplier.getQuoaratio());
					object.set("unitprice", supplier.getUnitPrice());
					object.set("manualprice", supplier.isManualPrice());
					supperExtField(object, supplier);
				}
				saveList.add(outPrice);
			}
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 追加外协资源单据数据
	 *
	 * @param now     当前时间
	 * @param costType  成本类型
	 * @param ruleId  规则id
	 * @param createId 创建人id
	 * @param addList 对比结果数据
	 */
	private void addOutResourceBill(Date now, Long costType, long ruleId, long createId, List<PricePluginPojo> addList) {
		// An empty list saves nothing and requests no numbers.
		logger.info("自定义采购取价外协资源标准价目表单据新增单据条数==>{}", addList.size());
		if (!addList.isEmpty()) {
			List<DynamicObject> saveList = new ArrayList<>(10);
			String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_resourceout",
					BusinessDataServiceHelper.newDynamicObject("cad_resourceout"), RequestContext.get().getLoginOrg(),
					addList.size());
			int billNoIndex = 0;
			Date effectdate = DateUtils.getDayStartTime(now);
			// Records the operations that already have a bill in this batch, so each operation
			// gets at most one new bill.
			Set<String> existPriceBills = new HashSet<>(10);
			for (PricePluginPojo pricePluginPojo : addList) {
				long manuOrgId = pricePluginPojo.getManuOrgId();
				long routeId = pricePluginPojo.getRouteId();
				String processSeq = pricePluginPojo.getProcessSeq();
				String operationNo = pricePluginPojo.getOperationNo();
				// Operation identity is manufacturing org, route, process sequence and operation
				// number. Material, resource and element are not part of this key.
				String key = manuOrgId + "@" + routeId + "@" + processSeq + "@" + operationNo;
				// A later result for an operation that already has a bill is skipped entirely. Its
				// resource, element and cost values are not written.
				if (existPriceBills.contains(key)) {
					// 外协资源单据按照工序统一存储
					continue;
				}
				// Only the first result seen for each operation reaches this point, so the saved
				// count can be smaller than addList's size.
				DynamicObject resourcePrice = BusinessDataServiceHelper.newDynamicObject("cad_resourceout");
				resourcePrice.set("costtype", costType);
				resourcePrice.set("manuorg", pricePluginPojo.getManuOrgId());
				resourcePrice.set("srcroute", pricePluginPojo.getSrcRoute());
				resourcePrice.set("route", pricePluginPojo.getRouteId());
				resourcePrice.set("pdmrouteid", pricePluginPojo.getPdmRouteId());
				resourcePrice.set("processseq", pricePluginPojo.getProcessSeq());
				resourcePrice.set("operationno", pricePluginPojo.getOperationNo());
				resourcePrice.set("operation", pricePluginPojo.getOperation());
				resourcePrice.set("operationdesc", pricePluginPojo.getOperationDesc());
				resourcePrice.set("workstation", pricePluginPojo.getWorkStation());
				if (batchNumber != null && batchNumber.length > 0) {
					resourcePrice.set("billno", batchNumber[billNoIndex]);
				} else {
					resourcePrice.set("billno", ID.genStringId());
				}
				// The index advances only for bills that are actually created, so skipped
				// duplicates do not use up batch numbers.
				billNoIndex++;
				resourcePrice.set("currency", pricePluginPojo.getCurrency());
				resourcePrice.set("datasrc", pricePluginPojo.getDataSrc());
				resourcePrice.set("effectdate", pricePluginPojo.isEffFlag() ? DateUtils.getDefaultEffectDate() : effectdate);
				resourcePrice.set("expdate", DateUtils.getDeFaultExpDate());
				resourcePrice.set("material", pricePluginPojo.getMaterialId());
				resourcePrice.set("resource", pricePluginPojo.getResourceId());
				resourcePrice.set("element", pricePluginPojo.getElementId());
				resourcePrice.set("subelement", pricePluginPojo.getSubElementId());
				resourcePrice.set("pricerule", ruleId);
				resourcePrice.set("calcbasis", pricePluginPojo.getCalcBasis());
				resourcePrice.set("resourceunit", pricePluginPojo.getResourceUnit());
				// The key column is set only when the result carries a material. It is computed
				// from the material alone, with no other dimensions.
				if (!CadEmptyUtils.isEmpty(pricePluginPojo.getMaterialId())) {
					Map<String, Object> values = new HashMap<>(5);
					values.put("material", pricePluginPojo.getMaterialId());
					Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
					resourcePrice.set("keycol", calcKey.getKeycol());
					resourcePrice.set("keycolid", calcKey.getId());
				}
				// Basis "001" stores qty and any other basis stores amount. This matches the
				// figure that outResourcePriceTransform compares.
				if ("001".equals(pricePluginPojo.getCalcBasis())) {
					resourcePrice.set("qty", pricePluginPojo.getQty());
				} else {
					resourcePrice.set("amount", pricePluginPojo.getAmount());
				}
				resourcePrice.set("createtime", now);
				resourcePrice.set("modifytime", now);
				resourcePrice.set("auditdate", now);
				resourcePrice.set("creator", createId);
				resourcePrice.set("creator_id", createId);
				resourcePrice.set("modifier", createId);
				resourcePrice.set("modifier_id", createId);
				resourcePrice.set("auditor", createId);
				resourcePrice.set("auditor_id", createId);
				resourcePrice.set("billstatus", "C");
				DynamicObjectCollection entryEntity = resourcePrice.getDynamicObjectCollection("entryentity");
				int j = 1;
				for (AdditionalCost additionalCost : pricePluginPojo.getAdditionalCosts()) {
					DynamicObject object = entryEntity.addNew();
					object.set("seq", j++);
					object.set("attaelement", additionalCost.getElement());
					object.set("attasubelement", additionalCost.getSubElement());
					// Each additional cost is stored in attaamt or attaqty depending on the basis.
					// The comparison later sums whichever of the two the basis selects.
					if (!"001".equals(pricePluginPojo.getCalcBasis())) {
						object.set("attaamt", additionalCost.getAmount());
					} else {
						object.set("attaqty", additionalCost.getAmount());
					}
				}
				DynamicObjectCollection resourceEntry = resourcePrice.getDynamicObjectCollection("ressupentry");
				int i = 1;
				for (Supplier supplier : pricePluginPojo.getSuppliers()) {
					DynamicObject object = resourceEntry.addNew();
					object.set("seq", i++);
					object.set("supplier", supplier.getSupplierId());
					object.set("quotaratio", supplier.getQuoaratio());
					object.set("unitprice", supplier.getUnitPrice());
					object.set("manualprice", supplier.isManualPrice());
					supperExtField(object, supplier);
				}
				saveList.add(resourcePrice);
				// The operation is marked only after its bill is fully built.
				existPriceBills.add(key);
			}
			// All the per-operation bills are written in one save.
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 自制资源单据
	 *
	 * @param now     当前时间
	 * @param costType  成本类型
	 * @param ruleId  规则id
	 * @param createId 创建人id
	 * @param addList 对比结果数据
	 */
	private void addSelfResourceBill(Date now, Long costType, long ruleId, long createId, List<PricePluginPojo> addList) {
		// An empty list saves nothing and requests no numbers.
		logger.info("自定义采购取价自制资源标准价目表单据新增单据条数==>{}", addList.size());
		if (!addList.isEmpty()) {
			List<DynamicObject> saveList = new ArrayList<>(10);
			String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_resourcerate",
					BusinessDataServiceHelper.newDynamicObject("cad_resourcerate"), RequestContext.get().getLoginOrg(),
					addList.size());
			int billNoIndex = 0;
			Date effectdate = DateUtils.getDayStartTime(now);
			for (PricePluginPojo pricePluginPojo : addList) {
				DynamicObject resourcePrice = BusinessDataServiceHelper.newDynamicObject("cad_resourcerate");
				resourcePrice.set("costtype", costType);
				// The work center is the first dimension of this entity's comparison key in
				// buildCompareMap.
				resourcePrice.set("workcenter", pricePluginPojo.getWorkCenterId());
				if (batchNumber != null && batchNumber.length > 0) {
					resourcePrice.set("billno", batchNumber[billNoIndex]);
				} else {
					resourcePrice.set("billno", ID.genStringId());
				}
				billNoIndex++;
				resourcePrice.set("currency", pricePluginPojo.getCurrency());
				resourcePrice.set("effectdate", pricePluginPojo.isEffFlag() ? DateUtils.getDefaultEffectDate() : effectdate);
				resourcePrice.set("expdate", DateUtils.getDeFaultExpDate());
				resourcePrice.set("resource", pricePluginPojo.getResourceId());
				resourcePrice.set("element", pricePluginPojo.getElementId());
				resourcePrice.set("subelement", pricePluginPojo.getSubElementId());
				resourcePrice.set("pricerule", ruleId);
				resourcePrice.set("datasrc", pricePluginPojo.getDataSrc());
				resourcePrice.set("calcbasis", pricePluginPojo.getCalcBasis());
				resourcePrice.set("resourceunit", pricePluginPojo.getResourceUnit());
				// Basis "001" stores qty and any other basis stores amount, matching what
				// selfResourcePriceTransform compares.
				if ("001".equals(pricePluginPojo.getCalcBasis())) {
					resourcePrice.set("qty", pricePluginPojo.getQty());
				} else {
					resourcePrice.set("amount", pricePluginPojo.getAmount());
				}
				resourcePrice.set("createtime", now);
				resourcePrice.set("modifytime", now);
				resourcePrice.set("auditdate", now);
				resourcePrice.set("creator", createId);
				resourcePrice.set("creator_id", createId);
				resourcePrice.set("modifier", createId);
				resourcePrice.set("modifier_id", createId);
				resourcePrice.set("auditor", createId);
				resourcePrice.set("auditor_id", createId);
				resourcePrice.set("billstatus", "C");
				DynamicObjectCollection entryEntity = resourcePrice.getDynamicObjectCollection("entryentity");
				int j = 1;
				// The additional-cost rows follow the same basis rule as the outsourced resource
				// bills. These bills get no supplier rows.
				for (AdditionalCost additionalCost : pricePluginPojo.getAdditionalCosts()) {
					DynamicObject object = entryEntity.addNew();
					object.set("seq", j++);
					object.set("attaelement", additionalCost.getElement());
					object.set("attasubelement", additionalCost.getSubElement());
					if (!"001".equals(pricePluginPojo.getCalcBasis())) {
						object.set("attaamt", additionalCost.getAmount());
					} else {
						object.set("attaqty", additionalCost.getAmount());
					}
				}

				saveList.add(resourcePrice);
			}
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 构建对比数据集合
	 *
	 * @param entityName 实体
	 * @param costType     成本类型
	 * @param ruleId     规则方案id
	 * @param results    取价插件结果集合
	 * @param resultMap  插件结果map
	 * @param dyoMap     原始单据map
	 * @param expireMap  过期单据map
	 */
	private void buildCompareMap(String entityName, Long costType, long ruleId, List<PricePluginPojo> results,
			Map<String, PricePluginPojo> resultMap, Map<String, DynamicObject> dyoMap,
			Map<String, DynamicObject> expireMap) {
		// The material set is filled for every entity but only used to filter the two
		// material-based entities.
		Set<Long> materialSet = new HashSet<>(50);
		Set<Long> resourceSet = new HashSet<>(50);
		// The result-side keys must list the same fields in the same order as the bill-side keys
		// built below, or no bill would ever match.
		for (PricePluginPojo result : results) {
			if ("cad_purprices".equals(entityName)) {
				// The purchase price key is costType@ruleId@material@auxpty. A later result with
				// the same key replaces an earlier one in resultMap.
				String key = costType + "@" + ruleId + "@" + result.getMaterialId() + "@" + result.getAuxptyId();
				resultMap.put(key, result);
			} else if ("cad_outsourceprice".equals(entityName)) {
				String key = costType + "@" + ruleId + "@" + result.getMaterialId() + "@"
						+ result.getElementId() + "@" + result.getSubElementId() + "@" + result.getAuxptyId();
				resultMap.put(key, result);
			} else if ("cad_resourceout".equals(entityName)) {
				// The outsourced resource key has ten parts because bills are matched down to the
				// single operation on a route.
				String key = costType + "@" + ruleId + "@" + result.getMaterialId() + "@"
						+ result.getResourceId() + "@" + result.getElementId() + "@" + result.getSubElementId()
						+ "@" + result.getManuOrgId() + "@" + result.getRouteId() + "@" + result.getProcessSeq()
						+ "@" + result.getOperationNo();
				resultMap.put(key, result);
				resourceSet.add(result.getResourceId());
			} else if ("cad_resourcerate".equals(entityName)) {
				// The in-house resource key uses the work center in place of the material.
				String key = costType + "@" + ruleId + "@" + result.getWorkCenterId() + "@"
						+ result.getResourceId() + "@" + result.getElementId() + "@" + result.getSubElementId();
				resultMap.put(key, result);
				resourceSet.add(result.getResourceId());
			}
			// 构建材料Set和资源Set
			materialSet.add(result.getMaterialId());
		}
		// 查询原方案的已取价数据
		Date now = new Date();
		// Effective bills are those with effectdate <= now < expdate under this cost type and
		// rule.
		QFilter filter = new QFilter("costtype", "=", costType);
		filter.and("pricerule", "=", ruleId);
		filter.and("effectdate", "<=", now);
		filter.and("expdate", ">", now);

		// Expired bills are those with expdate < now, so a bill expiring exactly at now falls into
		// neither set.
		QFilter expireFilter = new QFilter("costtype", "=", costType);
		expireFilter.and("pricerule", "=", ruleId);
		expireFilter.and("expdate", "<", now);

		// The material entities filter by material and exclude any bill carrying a configured
		// code, track number or project. The resource entities filter by resource instead.
		if (!"cad_resourceout".equals(entityName) && !"cad_resourcerate".equals(entityName)) {
			filter.and("material", "in", materialSet);
			filter.and("configuredcode", "=", 0L);
			filter.and("tracknumber", "=", 0L);
			filter.and("project", "=", 0L);

			expireFilter.and("material", "in", materialSet);
			expireFilter.and("configuredcode", "=", 0L);
			expireFilter.and("tracknumber", "=", 0L);
			expireFilter.and("project", "=", 0L);
		} else {
			// Here only the resource narrows the query. The remaining dimensions are matched
			// through the key.
			filter.and("resource", "in", resourceSet);
			expireFilter.and("resource", "in", resourceSet);
		}

		if ("cad_purprices".equals(entityName)) {
			// The full load is needed because the comparison reads entry rows and supplier rows.
			// Reference fields are read through their ".id" path.
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_purprices", "id,costtype,pricerule,material,auxpty,expdate,amount," +
					"entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate," +
					"pursupentry.supplier,pursupentry.quotaratio,pursupentry.unitprice", new QFilter[]{filter});
			for (DynamicObject dynamicObject : dynamicObjects) {
				// If several effective bills share a key, the last one loaded wins, and only that
				// one is compared and invalidated.
				String key = costType + "@" + ruleId + "@" + dynamicObject.getLong("material.id")
						+ "@" + dynamicObject.getLong("auxpty.id");
				dyoMap.put(key, dynamicObject);
			}
			// The expired query only needs the key columns, because expireMap is used for
			// existence checks only. The flat query returns reference ids as plain columns.
			DynamicObjectCollection expDynamicObjects = QueryServiceHelper.query("cad_purprices", "material,auxpty", new QFilter[]{expireFilter});
			for (DynamicObject dynamicObject : expDynamicObjects) {
				String key = costType + "@" + ruleId + "@" + dynamicObject.getLong("material")
						+ "@" + dynamicObject.getLong("auxpty");
				expireMap.put(key, dynamicObject);
			}
		}
		if ("cad_outsourceprice".equals(entityName)) {
			// Loads the base price and additional-cost amounts that outPriceTransform sums, along
			// with the supplier rows.
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_outsourceprice", "id,costtype,pricerule,material,auxpty,expdate,element,subelement,price," +
					"entryentity.amount,outsupentry.supplier,outsupentry.quotaratio,outsupentry.unitprice",
					new QFilter[]{filter});
			for (DynamicObject dynamicObject : dynamicObjects) {
				String key = costType + "@" + ruleId + "@" + dynamicObject.getLong("material.id")
						+ "@" + dynamicObject.getLong("element.id") + "@"
						+ dynamicObject.getLong("subelement.id") + "@" + dynamicObject.getLong("auxpty.id");
				dyoMap.put(key, dynamicObject);
			}
			DynamicObjectCollection expDynamicObjects = QueryServiceHelper.query("cad_outsourceprice",
					"material,element,subelement,auxpty", new QFilter[]{expireFilter});
			for (DynamicObject dynamicObject : expDynamicObjects) {
				String key = costType + "@" + ruleId + "@" + dynamicObject.getLong("material") + "@"
						+ dynamicObject.getLong("element") + "@"+ dynamicObject.getLong("subelement")
						+ "@" + dynamicObject.getLong("auxpty");
				expireMap.put(key, dynamicObject);
			}
		}
		// Loads both qty and amount with their attached rows, because the result's calc basis
		// decides which of the two is compared.
		if ("cad_resourceout".equals(entityName)) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_resourceout",
					"id,costtype,pricerule,material,resource,expdate,element,subelement,manuorg,route," +
							"processseq,operationno,calcbasis,qty,amount,entryentity.attaqty," +
							"entryentity.attaamt,ressupentry.supplier,ressupentry.quotaratio,ressupentry.unitprice",
					new QFilter[]{filter});
			for (DynamicObject dynamicObject : dynamicObjects) {
				String key = costType + "@" + ruleId + "@" + dynamicObject.getLong("material.id")
						+ "@" + dynamicObject.getLong("resource.id") + "@" + dynamicObject.getLong("element.id")
						+ "@" + dynamicObject.getLong("subelement.id") + "@" + dynamicObject.getLong("manuorg.id")
						+ "@" + dynamicObject.getLong("route.id") + "@"
						+ dynamicObject.getString("processseq") + "@" + dynamicObject.getString("operationno");
				dyoMap.put(key, dynamicObject);
			}
			// The expired-key string must mirror the ten-part key above, with processseq and
			// operationno read as strings.
			DynamicObjectCollection expDynamicObjects = QueryServiceHelper.query("cad_resourceout",
					"material,resource,element,subelement,manuorg,route,processseq,operationno",
					new QFilter[]{expireFilter});
			for (DynamicObject dynamicObject : expDynamicObjects) {
				String key = costType + "@" + ruleId + "@" + dynamicObject.getLong("material")
						+ "@" + dynamicObject.getLong("resource") + "@" + dynamicObject.getLong("element")
						+ "@" + dynamicObject.getLong("subelement") + "@" + dynamicObject.getLong("manuorg")
						+ "@" + dynamicObject.getLong("route") + "@"
						+ dynamicObject.getString("processseq") + "@" + dynamicObject.getString("operationno");
				expireMap.put(key, dynamicObject);
			}
		}
		// No supplier rows are loaded, because the in-house comparison never checks suppliers.
		if ("cad_resourcerate".equals(entityName)) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_resourcerate",
					"id,costtype,pricerule,workcenter,resource,expdate,element,subelement," +
							"calcbasis,qty,amount,entryentity.attaqty,entryentity.attaamt", new QFilter[]{filter});
			for (DynamicObject dynamicObject : dynamicObjects) {
				String key = costType + "@" + ruleId + "@" + dynamicObject.getLong("workcenter.id") + "@" +
						dynamicObject.getLong("resource.id") + "@" +
						dynamicObject.getLong("element.id") + "@" +
						dynamicObject.getLong("subelement.id");
				dyoMap.put(key, dynamicObject);
			}

			DynamicObjectCollection expDynamicObjects = QueryServiceHelper.query("cad_resourcerate",
					"workcenter,resource,element,subelement", new QFilter[]{expireFilter});
			for (DynamicObject dynamicObject : expDynamicObjects) {
				String key = costType + "@" + ruleId + "@" + dynamicObject.getLong("workcenter") + "@" +
						dynamicObject.getLong("resource") + "@"
						+ dynamicObject.getLong("element") + "@"
						+ dynamicObject.getLong("subelement");
				expireMap.put(key, dynamicObject);
			}
		}
	}

	/**
	 * 获取基础信息维护的标准追加费用
	 *
	 * @param costType 成本类型
	 * @return DynamicObject
	 */
	private DynamicObject getRateSetting(long costType) {
		// Only the first matching setting for the cost type is used. Returns null when none
		// exists, and the caller then adds no rate rows.
		QFilter filter = new QFilter("costtype", "=", costType);
		DynamicObject[] load = BusinessDataServiceHelper.load("cad_stdratesetting", "entryentity.element," +
				"entryentity.subelement,entryentity.stdrate", new QFilter[]{filter});
		if (load.length > 0) {
			return load[0];
		}
		return null;
	}

	/**
	 * 供应商扩展字段赋值
	 *
	 * @param dyo      供应商分录行
	 * @param supplier 供应商
	 */
	private void supperExtField(DynamicObject dyo, Supplier supplier) {
		// Copies plugin-provided extension values onto a supplier row.
		Map<String, Object> extFieldMap = supplier.getExtFieldMap();
		for (Map.Entry<String, Object> fieldMap : extFieldMap.entrySet()) {
			// Keys that are not properties of the row are skipped silently, so a plugin can supply
			// extra fields without breaking the save.
			if (dyo.containsProperty(fieldMap.getKey())) {
				dyo.set(fieldMap.getKey(), fieldMap.getValue());
			}
		}
	}
}
