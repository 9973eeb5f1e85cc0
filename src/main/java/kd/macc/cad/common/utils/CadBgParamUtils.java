package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Background parameters of the cost-accounting code: key/value rows of the entity cad_bgparam, read by key
 * with a default for a key that has no row (or no value).
 */
public class CadBgParamUtils {

	/**
	 * The text value of a background parameter.
	 *
	 * @param key          参数标识
	 * @param defaultValue 无参数时的默认值
	 * @return 参数值
	 */
	public static String getCadBgParamForString(String key, String defaultValue) {
		DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{new QFilter("key", "=", key)});
		String value = param == null ? null : param.getString("value");
		// The value is trimmed first, so a value of only spaces counts as missing and gives the
		// default.
		return CadEmptyUtils.isEmpty(value) ? defaultValue : value.trim();
	}

	/**
	 * A whole-number switch of the supply-chain side (same parameter rows); a value that is no number
	 * gives the default.
	 *
	 * @param key          参数标识
	 * @param defaultValue 无参数时的默认值
	 * @return 参数值
	 */
	public static int getScmParamForInt(String key, int defaultValue) {
		String value = getCadBgParamForString(key, null);
		try {
			// The text is already trimmed, so " 12 " parses as 12; "1.5" or a number beyond int
			// range throws and gives the default.
			return value == null ? defaultValue : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * A whole-number background parameter; a value that is no number gives the default.
	 *
	 * @param key          参数标识
	 * @param defaultValue 无参数时的默认值
	 * @return 参数值
	 */
	public static int getCadParamForInt(String key, int defaultValue) {
		// Same rows and the same parsing as getScmParamForInt.
		return getScmParamForInt(key, defaultValue);
	}

	/**
	 * The text value of a background parameter for an org: the org's own row (field org), else the
	 * parameter's value for all orgs.
	 *
	 * @param orgId        组织
	 * @param key          参数标识
	 * @param defaultValue 无参数时的默认值
	 * @return 参数值
	 */
	public static String getCadBgParamForString(Long orgId, String key, String defaultValue) {
		QFilter filter = new QFilter("key", "=", key).and("org", "=", orgId);
		DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{filter});
		String value = param == null ? null : param.getString("value");
		// An empty org row falls back to the key-only lookup, which applies the same default.
		return CadEmptyUtils.isEmpty(value) ? getCadBgParamForString(key, defaultValue) : value.trim();
	}
}
