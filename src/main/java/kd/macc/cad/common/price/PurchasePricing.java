package kd.macc.cad.common.price;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Automatic purchase pricing: runs the plug-in of every enabled pricing rule (cad_pricerule) of a price
 * bill entity and hands each rule's results to the transform of that entity, which compares them with
 * the bills in effect and writes what changed. The transforms are the subclass's.
 */
public abstract class PurchasePricing {

	protected static final Log logger = LogFactory.getLog(PurchasePricing.class);

	/** The price bill entities that automatic pricing writes. */
	private static final List<String> PRICE_ENTITIES = Arrays.asList("cad_purprices", "cad_outsourceprice", "cad_resourceout",
			"cad_resourcerate");

	/** Writes purchase price bills (cad_purprices) from plug-in results; returns the number of results added. */
	public abstract int purPriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results);

	/** Writes outsourcing price bills (cad_outsourceprice); returns the number of results added. */
	protected abstract int outPriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results);

	/** Writes outsourced resource price bills (cad_resourceout); returns the number of results added. */
	protected abstract int outResourcePriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results);

	/** Writes in-house resource price bills (cad_resourcerate); returns the number of results added. */
	protected abstract int selfResourcePriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results);

	/**
	 * Runs the pricing rules of the entity, in the order of their numbers, and writes their results.
	 *
	 * @return "count": the number of results added over all rules
	 * @throws KDBizException for an entity that automatic pricing does not write, or a rule whose plug-in
	 *                        cannot be created
	 */
	protected Map<String, Object> executeRulePlugin(String entityName, List<Long> orgList, List<Long> accountList, Long createId,
			Long costType, String appNum, String progressId) {
		// The check runs before any rule is read, so an unsupported entity runs no plug-in. The
		// default branch of transform relies on it.
		if (!PRICE_ENTITIES.contains(entityName)) {
			throw new KDBizException(String.format(ResManager.loadKDString("实体“%s”不支持自动取价。", "PurchasePricing_0",
					"macc-cad-common"), entityName));
		}
		QFilter filter = new QFilter("entity", "=", entityName);
		// The enable flag is stored as the text "1".
		filter.and("enable", "=", "1");
		// Sorting by number fixes the order in which the rules run and write.
		DynamicObjectCollection rules = QueryServiceHelper.query("cad_pricerule", "id,name,plugin", new QFilter[]{filter}, "number");
		int count = 0;
		for (int i = 0; i < rules.size(); i++) {
			DynamicObject rule = rules.get(i);
			long ruleId = rule.getLong("id");
			// The progress count is 1-based: the second of five rules shows as 2 of 5.
			ProgressHelper.refreshProgress(String.format(ResManager.loadKDString("正在执行取价规则“%s”。", "PurchasePricing_1",
					"macc-cad-common"), rule.getString("name")), i + 1, rules.size(), Boolean.FALSE, progressId);
			IPricingPlugin plugin;
			try {
				// The class must have a public no-argument constructor. A new instance is made for
				// each rule on each run.
				plugin = (IPricingPlugin) Class.forName(rule.getString("plugin")).getConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new KDBizException(String.format(ResManager.loadKDString("取价规则“%1$s”的插件“%2$s”无法创建。", "PurchasePricing_2",
						"macc-cad-common"), rule.getString("name"), rule.getString("plugin")));
			}
			// A plug-in must return a list, empty for none, because its size is read next.
			List<PricePluginPojo> results = plugin.getPrices(ruleId, costType, orgList, accountList, appNum);
			logger.info("取价规则==>{},插件返回结果条数==>{}", ruleId, results.size());
			// The count sums what each transform reports as added.
			count += transform(entityName, costType, ruleId, createId, results);
		}
		Map<String, Object> map = new HashMap<>(4);
		map.put("count", count);
		return map;
	}

	/**
	 * Voids price bills: each expires at the start of the given day, when the bill that replaces it takes
	 * effect.
	 */
	protected void invalidBill(Date now, List<DynamicObject> bills, String entityName) {
		logger.info("实体==>{},作废单据条数==>{}", entityName, bills.size());
		// With no bills to void, nothing is saved.
		if (bills.isEmpty()) {
			return;
		}
		// The expiry is cut to the start of the day, while the modify time keeps the full time.
		Date expDate = DateUtils.getDayStartTime(now);
		for (DynamicObject bill : bills) {
			bill.set("expdate", expDate);
			bill.set("modifytime", now);
		}
		SaveServiceHelper.update(bills.toArray(new DynamicObject[0]));
	}

	private int transform(String entityName, Long costType, long ruleId, Long createId, List<PricePluginPojo> results) {
		switch (entityName) {
			case "cad_purprices":
				return purPriceTransform(costType, ruleId, createId, results);
			case "cad_outsourceprice":
				return outPriceTransform(costType, ruleId, createId, results);
			case "cad_resourceout":
				return outResourcePriceTransform(costType, ruleId, createId, results);
			// Only cad_resourcerate reaches this branch, because of the entity check.
			default:
				return selfResourcePriceTransform(costType, ruleId, createId, results);
		}
	}
}
