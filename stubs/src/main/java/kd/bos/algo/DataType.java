/* Stand-in for the ERP host platform's kd.bos.algo.DataType: the type of a DataSet field. */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Objects;

import kd.bos.store.Values;

public final class DataType implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final DataType LongType = new DataType("Long");
	public static final DataType IntegerType = new DataType("Integer");
	public static final DataType StringType = new DataType("String");
	public static final DataType BigDecimalType = new DataType("BigDecimal");
	public static final DataType DoubleType = new DataType("Double");
	public static final DataType DateType = new DataType("Date");
	public static final DataType TimestampType = new DataType("Timestamp");
	public static final DataType BooleanType = new DataType("Boolean");
	public static final DataType AnyType = new DataType("Any");

	private final String name;

	private DataType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	boolean isNumeric() {
		return this == LongType || this == IntegerType || this == BigDecimalType || this == DoubleType;
	}

	boolean isIntegral() {
		return this == LongType || this == IntegerType;
	}

	/** The value converted to this type, as cast(x as Type) does. */
	Object convert(Object v) {
		if (this == LongType) return Values.toLong(v);
		if (this == IntegerType) return Values.toInteger(v);
		if (this == BigDecimalType) return Values.toBigDecimal(v);
		if (this == DoubleType) return v == null ? null : Values.toBigDecimal(v).doubleValue();
		if (this == StringType) return Objects.toString(v, null);
		if (this == DateType || this == TimestampType) return Values.toDate(v);
		if (this == BooleanType) return Values.toBoolean(v);
		return v;
	}

	/** A number converted to this type when the type is numeric; any other value is kept as given. */
	Object adapt(Object v) {
		return v instanceof Number && isNumeric() ? convert(v) : v;
	}

	/** The type named in cast(x as Name). */
	static DataType ofName(String name) {
		switch (name.toLowerCase()) {
			case "long": case "bigint": return LongType;
			case "int": case "integer": return IntegerType;
			case "string": case "varchar": case "char": return StringType;
			case "bigdecimal": case "decimal": case "numeric": return BigDecimalType;
			case "double": case "float": return DoubleType;
			case "date": case "datetime": return DateType;
			case "timestamp": return TimestampType;
			case "boolean": case "bool": return BooleanType;
			default: throw new IllegalArgumentException("Unknown data type in cast: " + name);
		}
	}

	/** The type of a constant value. */
	static DataType ofValue(Object v) {
		if (v instanceof Long) return LongType;
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) return IntegerType;
		if (v instanceof BigDecimal || v instanceof BigInteger) return BigDecimalType;
		if (v instanceof Double || v instanceof Float) return DoubleType;
		if (v instanceof String) return StringType;
		if (v instanceof java.sql.Timestamp) return TimestampType;
		if (v instanceof Date) return DateType;
		if (v instanceof Boolean) return BooleanType;
		return AnyType;
	}
}
