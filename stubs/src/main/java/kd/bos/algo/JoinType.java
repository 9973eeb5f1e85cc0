/* Stand-in for the ERP host platform's kd.bos.algo.JoinType: how DataSet.join matches rows. */
package kd.bos.algo;

public enum JoinType {
	/** Only left rows with a matching right row, once per match. */
	INNER,
	/** Every left row; one with null right fields when nothing matches. */
	LEFT
}
