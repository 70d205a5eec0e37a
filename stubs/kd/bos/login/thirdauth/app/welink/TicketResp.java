// Stand-in for the platform's WeLink ticket answer, filled by fastjson.
package kd.bos.login.thirdauth.app.welink;

public class TicketResp {

	private String access_token;

	private Long expires_in;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	/** Seconds from issue. */
	public Long getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(Long expires_in) {
		this.expires_in = expires_in;
	}
}
