/* Stand-in for the ERP host platform's RequestContext: the current user and organization. */
package kd.bos.context;

public class RequestContext {
	private static final RequestContext CURRENT = new RequestContext();
	private long userId = 1L;
	private long orgId = 100L;

	/**
	 * One object for every thread; the platform's context belongs to the current request.
	 */
	public static RequestContext get() {
		return CURRENT;
	}

	public static RequestContext getOrCreate() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return userId;
	}

	public String getUserId() {
		return String.valueOf(userId);
	}

	public long getOrgId() {
		return orgId;
	}

	public long getLoginOrg() {
		return orgId;
	}

	/** Not a host member: sets the user and organization (the data file's $context). */
	public void set(long userId, long orgId) {
		this.userId = userId;
		this.orgId = orgId;
	}
}
