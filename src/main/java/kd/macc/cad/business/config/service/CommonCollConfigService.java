package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 归集配置方案 (cad_collconfig): which source bill (sourcebill) a scheme of an accounting org collects
 * into which target bill (costbill) for which app, cost object dimension (costcalcdimension), calculation
 * method and cost account, whether it merges source bills (ismergesource), and whether it is enabled.
 */
public class CommonCollConfigService {

	/** The fields of a scheme that the collection runs read. */
	public static final String CONFIG_FIELDS = "id,number,name,org,appnum,sourcebill.id,sourcebill.name,costbill.id,calmethod,"
			+ "costcalcdimension,costcalcdimension.id,costaccount,ismergesource,modifytime";

	/**
	 * The enabled schemes of the accounting org that collect into the target bill for the app and one of
	 * the cost object dimensions, in number order. With a cost account, only the schemes of that account
	 * or of none.
	 *
	 * @param orgId            核算组织
	 * @param costAccountId    成本账簿; null for any
	 * @param calcDimensionIds 核算维度
	 * @param targetEntity     目标单据
	 * @param appNum           应用编码
	 * @return 归集方案
	 */
	public static List<DynamicObject> getCollConfigs(Long orgId, Long costAccountId, Set<Long> calcDimensionIds, String targetEntity,
			String appNum) {
		// Only enabled schemes of the org that collect into this target bill for this app and one
		// of the given dimensions.
		QFilter filter = new QFilter("org", "=", orgId).and("appnum", "=", appNum).and("costbill", "=", targetEntity)
				.and("enable", "=", Boolean.TRUE).and("costcalcdimension", "in", calcDimensionIds);
		// With a cost account, schemes that name no cost account still match, as well as those of
		// that account.
		QFilter accountFilter = costAccountId == null ? null
				: new QFilter("costaccount", "=", costAccountId).or(new QFilter("costaccount", "is null"));
		// A fresh list, so callers can add or remove schemes without touching the query result.
		return new ArrayList<>(QueryServiceHelper.query("cad_collconfig", CONFIG_FIELDS, new QFilter[]{filter, accountFilter}, "number"));
	}

	/**
	 * The values of the fields of a bill as one text, to tell whether two bills hold the same data: the
	 * values joined by "@", a referenced object by its id.
	 *
	 * @param bill         单据
	 * @param selectFields comma separated fields
	 * @return 字段值
	 */
	public static String getBillInfoBySelectFields(DynamicObject bill, String selectFields) {
		StringJoiner info = new StringJoiner("@");
		// Fields are split on commas and trimmed, so "a, b" reads "a" and "b". The order of the
		// fields is the order of the values in the text.
		for (String field : selectFields.split(",")) {
			Object value = bill.get(field.trim());
			// A referenced object counts by its id alone, and a null value gives "null". E.g. qty
			// 5 and material with id 12 give "5@12".
			info.add(String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
		}
		return info.toString();
	}

	/**
	 * As {@link #getBillInfoBySelectFields(DynamicObject, String)}, for a set of fields, taken in name
	 * order.
	 */
	public static String getBillInfoBySelectFields(DynamicObject bill, Set<String> selectFields) {
		// The TreeSet sorts the names and drops duplicates, so the same set always gives the same
		// text whatever its iteration order.
		return getBillInfoBySelectFields(bill, String.join(",", new TreeSet<>(selectFields)));
	}
}
