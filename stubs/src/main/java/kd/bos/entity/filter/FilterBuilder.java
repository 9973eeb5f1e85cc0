/*
 * Stand-in for the ERP host platform's FilterBuilder: turns a FilterCondition into a QFilter on an entity.
 * A field that the entity's header lacks but one of its entries has is read through that entry's path.
 */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
	private final MainEntityType type;
	private final FilterCondition condition;
	private QFilter filter;

	public FilterBuilder(MainEntityType type, FilterCondition condition) {
		this.type = type;
		this.condition = condition;
	}

	public void buildFilter() {
		filter = null;
		for (FilterCondition.FilterRow row : condition.getFilterRow()) {
			String cp = row.getCompareType().trim().toLowerCase();
			Object value = cp.endsWith("in") ? row.getValue() : cp.endsWith("null") || row.getValue().isEmpty() ? null : row.getValue().get(0);
			QFilter f = new QFilter(path(row.getFieldName()), cp, value);
			filter = filter == null ? f : "or".equalsIgnoreCase(row.getLogic()) ? filter.or(f) : filter.and(f);
		}
	}

	public QFilter getQFilter() {
		return filter;
	}

	private String path(String field) {
		String head = field.split("\\.")[0];
		DynamicProperty p = type.getProperty(head) == null ? type.findProperty(head) : null;
		for (DynamicObjectType t = p == null ? null : p.getParent(); t != null && t != type; t = t.getParent()) {
			field = t.getName() + "." + field;
		}
		return field;
	}
}
