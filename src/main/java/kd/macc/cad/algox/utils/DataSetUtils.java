package kd.macc.cad.algox.utils;

import kd.bos.algo.DataSet;

/**
 * Helpers for algorithm data sets.
 */
public final class DataSetUtils {

	private DataSetUtils() {
	}

	/**
	 * Closes each data set given; null ones are skipped.
	 */
	public static void colse(DataSet... dataSets) {
		// Only null elements are skipped; a null array itself throws.
		for (DataSet dataSet : dataSets) {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}
}
