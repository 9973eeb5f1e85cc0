/*
 * Stand-in for the ERP host platform's FilterCondition: a filter as stored in JSON, a list of simple
 * conditions joined from left to right, e.g.
 * {"filterRow": [{"fieldName": "billstatus", "compareType": "=", "value": ["C"]},
 *                {"logic": "or", "fieldName": "material.number", "compareType": "in", "value": ["A", "B"]}]}
 * compareType is a QFilter operator (= != <> > >= < <= in, not in, like, is null, is not null); logic is
 * "and" (the default) or "or".
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
	private List<FilterRow> filterRow = new ArrayList<>();

	public List<FilterRow> getFilterRow() {
		return filterRow;
	}

	public void setFilterRow(List<FilterRow> filterRow) {
		this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
	}

	/** One condition: a field (path), an operator, its values, and how it joins the conditions before it. */
	public static class FilterRow {
		private String logic = "and";
		private String fieldName;
		private String compareType = "=";
		private List<Object> value = new ArrayList<>();

		public String getLogic() {
			return logic;
		}

		public void setLogic(String logic) {
			this.logic = logic;
		}

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getCompareType() {
			return compareType;
		}

		public void setCompareType(String compareType) {
			this.compareType = compareType;
		}

		public List<Object> getValue() {
			return value;
		}

		public void setValue(List<Object> value) {
			this.value = value == null ? new ArrayList<>() : value;
		}
	}
}
