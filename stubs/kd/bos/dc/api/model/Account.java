// Stand-in for the platform's data-centre account.
package kd.bos.dc.api.model;

public class Account {

	private final String accountId;

	private final String tenantId;

	public Account(String accountId, String tenantId) {
		this.accountId = accountId;
		this.tenantId = tenantId;
	}
}
