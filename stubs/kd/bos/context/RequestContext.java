// Stand-in for the platform's request context: one per thread, never null.
package kd.bos.context;

public class RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

	private String accountId;

	private String tenantId;

	public static RequestContext get() {
		return CURRENT.get();
	}

	public String getAccountId() {
		return accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
