/* Stand-in for the ERP host platform's ResultSetHandler: reads the result of a DB.query. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
	T handle(ResultSet rs) throws Exception;
}
