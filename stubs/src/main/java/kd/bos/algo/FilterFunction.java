/* Stand-in for the ERP host platform's kd.bos.algo.FilterFunction: a row test for DataSet.filter. */
package kd.bos.algo;

@FunctionalInterface
public interface FilterFunction {
	boolean test(Row row);
}
