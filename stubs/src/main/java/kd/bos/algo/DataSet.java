/* Stand-in for the ERP host platform's kd.bos.algo.DataSet: in-memory rows with a RowMeta, read once. */
package kd.bos.algo;

import java.util.Iterator;

/**
 * Rows with a RowMeta. Reading rows (for-each, iterator(), hasNext()/next()) consumes them, and so does every
 * operation that builds a new DataSet from this one (filter, where, select, removeFields, orderBy, distinct,
 * union, join, leftJoin, groupBy): it takes the rows not read yet. copy(), isEmpty() and getRowMeta() do not
 * consume; copy() gives an independent DataSet of the unread rows. close() drops the rows.
 * Expressions and field names ignore case; see the stand-in's Expr for the expression syntax.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
	RowMeta getRowMeta();

	/** This DataSet itself, as an iterator over its unread rows. */
	@Override
	Iterator<Row> iterator();

	@Override
	boolean hasNext();

	@Override
	Row next();

	/** Whether no unread rows are left. */
	boolean isEmpty();

	DataSet copy();

	@Override
	void close();

	/** The rows for which the condition (e.g. "srcbillid is null or srcbillid=0") is true. */
	DataSet filter(String condition);

	DataSet filter(FilterFunction function);

	/** Same as filter(condition). */
	DataSet where(String condition);

	/** Fields or expressions separated by commas, each with an optional "as alias" or "alias": "a, b as c, cast(d as Long) d". */
	DataSet select(String fields);

	/** One field or expression per element, each with an optional alias. */
	DataSet select(String[] fields);

	DataSet removeFields(String... fields);

	/** Sorted by the fields in order, each "name", "name asc" or "name desc"; nulls sort lowest. The sort is stable. */
	DataSet orderBy(String[] fields);

	/** Without repeated rows, in first-seen order. */
	DataSet distinct();

	/** These rows followed by the others' rows, matched by field position; the fields are this DataSet's. */
	DataSet union(DataSet... others);

	JoinDataSet join(DataSet other, JoinType type);

	/** Same as join(other, JoinType.LEFT). */
	JoinDataSet leftJoin(DataSet other);

	GroupbyDataSet groupBy(String... fields);
}
