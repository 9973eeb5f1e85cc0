/* Stand-in for the ERP host platform's ListSelectedRow: a row selected in a list, by its bill's id. */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object primaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}
}
