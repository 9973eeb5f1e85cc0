/* Stand-in for the ERP host platform's TXHandle: a transaction scope, closed by try-with-resources. */
package kd.bos.db.tx;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TXHandle implements AutoCloseable {
	private static final Log logger = LogFactory.getLog(TXHandle.class);
	private final String propagation;

	TXHandle(String propagation) {
		this.propagation = propagation;
	}

	public void markRollback() {
		logger.warn("transaction ({}) marked for rollback; the in-memory stand-in keeps what was written", propagation);
	}

	public void commit() {
	}

	@Override
	public void close() {
	}
}
