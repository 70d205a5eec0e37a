/*
 * Plain holder for the DingTalk settings: an enable flag, app key, app secret and corp id. The
 * test expects getConfig to leave enable false for a blank flag and to trim the app key, for
 * example " key " becomes "key".
 */
package kd.bos.dd.service;

/**
 * 钉钉对接信息: the DingTalk settings that DingDingServiceHelper reads from the app parameters.
 */
public class DDConfig {

	private boolean enable;

	private String appKey;

	private String appSecret;

	private String corpId;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getCorpId() {
		return corpId;
	}

	public void setCorpId(String corpId) {
		this.corpId = corpId;
	}
}
