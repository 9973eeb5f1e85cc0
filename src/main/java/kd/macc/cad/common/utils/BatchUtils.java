package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Splits source bills into batches.
 */
public class BatchUtils {

	/**
	 * The distinct ids of a field of the rows (bill id or entry id), in the rows' order, in batches of at most
	 * batchSize. Reads the data set to its end.
	 *
	 * @param rows      源单行
	 * @param batchSize 每批数量
	 * @param idField   分批字段, e.g. "billentry.id"
	 * @return 分批的 id
	 */
	public static List<List<Long>> batchDataByEntryId(DataSet rows, int batchSize, String idField) {
		// Keeps the first-seen order and drops repeats: ids 5, 7, 5, 9 give 5, 7, 9.
		Set<Long> ids = new LinkedHashSet<>(16);
		for (Row row : rows) {
			Long id = row.getLong(idField);
			// Null and 0 ids are rows without an id and are skipped.
			if (id != null && id != 0L) {
				ids.add(id);
			}
		}
		List<Long> all = new ArrayList<>(ids);
		// batchSize must be positive, because the loop steps by it. Math.max guards only this
		// capacity guess.
		List<List<Long>> batches = new ArrayList<>(all.size() / Math.max(batchSize, 1) + 1);
		for (int from = 0; from < all.size(); from += batchSize) {
			// A copy, so the batches do not view the shared list. 5 ids with batchSize 2 give
			// batches of 2, 2 and 1.
			batches.add(new ArrayList<>(all.subList(from, Math.min(from + batchSize, all.size()))));
		}
		return batches;
	}
}
