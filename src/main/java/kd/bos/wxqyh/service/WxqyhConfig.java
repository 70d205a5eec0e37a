package kd.bos.wxqyh.service;

/**
 * The WeChat Work settings that WxqyhServiceHelper reads from the app parameters.
 */
public class WxqyhConfig {

	/**
	 * Set from isenablewxqyh, compared ignoring case.
	 */
	private boolean enable;

	private String corpsecret;

	/**
	 * From corpid, trimmed; a blank parameter leaves it null.
	 */
	private String corpId;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public void setCorpsecret(String corpsecret) {
		this.corpsecret = corpsecret;
	}

	public String getCorpId() {
		return corpId;
	}

	public void setCorpId(String corpId) {
		this.corpId = corpId;
	}
}
