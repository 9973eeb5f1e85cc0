package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * In conditions over long id lists, split into batches so that no single condition holds too many values.
 */
public class InFilterHelper {

	/**
	 * The condition "field cp ids", as one condition per batch of batchSize ids joined by or (for "in") or
	 * by and (for "not in").
	 *
	 * @param field     字段
	 * @param ids       取值
	 * @param cp        "in" or "not in"
	 * @param batchSize 每批数量
	 * @return 条件
	 */
	public static QFilter getQFilterByBachSize(String field, List<?> ids, String cp, int batchSize) {
		// Lists of up to batchSize ids stay a single condition.
		if (ids.size() <= batchSize) {
			return new QFilter(field, cp, ids);
		}
		QFilter filter = null;
		for (int from = 0; from < ids.size(); from += batchSize) {
			QFilter batch = new QFilter(field, cp, ids.subList(from, Math.min(from + batchSize, ids.size())));
			// "in" batches join by or and "not in" batches by and, so the result matches what a
			// single condition would. For example, 45000 ids at 20000 give batches of 20000, 20000
			// and 5000. batchSize must be above zero.
			filter = filter == null ? batch : ("in".equals(cp) ? filter.or(batch) : filter.and(batch));
		}
		return filter;
	}
}
