/*
 * Builds the enterprise-messaging configuration from cached app parameters, gets access tokens
 * from the remote HTTP API, and reads department and member lists with them. It also reads
 * user-to-openid mappings and agent details from the database. Token requests check a shared
 * distributed cache first, then take a distributed lock and check again before calling the API, so
 * concurrent callers share one fetched token. The API host comes from system properties, with a
 * tenant-specific property taking precedence over a general one.
 */
package kd.bos.wxqyh.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.dto.AppTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

public class WxqyhServiceHelper {
	
	  private static Log logger = LogFactory.getLog(WxqyhServiceHelper.class);
	    /**
	     * Shared across nodes; holds access tokens keyed by corp id followed by secret.
	     */
	    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("WXQYH_DATA", new DistributeCacheHAPolicy(true, true));
	    
	    /**
	     * Each setting is applied only when its parameter is present and non-blank; otherwise the
	     * config keeps whatever a freshly constructed one holds.
	     */
	    public static WxqyhConfig getConfig() {
	    	WxqyhConfig config = new WxqyhConfig();
	    	Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
            if (paramMap != null) {
                Object isenable = paramMap.get("isenablewxqyh");
                if (isenable != null && StringUtils.isNotBlank(String.valueOf(isenable))) {
                	// Boolean.parseBoolean yields true only for "true" ignoring case, so a value
                	// like "1" disables the feature.
                	config.setEnable(Boolean.parseBoolean(isenable.toString()));
                }
                Object corpSecret = paramMap.get("corpsecret");
                if (corpSecret != null && StringUtils.isNotBlank(String.valueOf(corpSecret))) {
                	config.setCorpsecret(corpSecret.toString().trim());
                }
                Object corpId = paramMap.get("corpid");
                if (corpId != null && StringUtils.isNotBlank(String.valueOf(corpId))) {
                	config.setCorpId(corpId.toString().trim());
                }

            }
	    	return config;
	    	
	    }

	public static String getAccess_token(String corpid, String corpSecret) {
		if (null == corpid || corpid.trim().isEmpty()) {
			return null;
		}

		if (null == corpSecret || corpSecret.trim().isEmpty()) {
			return null;
		}

		String key = corpid + corpSecret;

		String access_token = cache.get(key);
		if (null != access_token) {
			return access_token;
		}

		// The lock name does not include the corp id, so token fetches for different corps also
		// wait on each other.
		DLock dl = DLock.create(WxqyhServiceHelper.class.getSimpleName() + "#getAccess_token");
		dl.lock();

		try {
			// Checked again under the lock because another caller may have stored the token while
			// this one waited; this avoids a second remote request.
			access_token = cache.get(key);
			if (null != access_token) {
				return access_token;
			}

			// 获取access_token
			StringBuffer access_token_url = new StringBuffer(getQywxhHost());
			access_token_url.append("cgi-bin/gettoken?corpid=");
			access_token_url.append(corpid).append("&corpsecret=").append(corpSecret);

			HashMap<String, Object> map = null;
			try {
				String data = HttpClientUtils.get(access_token_url.toString());
				map = JSON.parseObject(data, HashMap.class);
			} catch (Exception e) {
				// A failed request or unparsable body leaves map null, and the method then returns
				// null.
				logger.info("parseObject error", e);
			}

			if (map == null) {
				return null;
			}

			// An errcode of "0" marks success; any other code is logged with its message and the
			// method falls through to return null.
			if ("0".equals(map.get("errcode").toString())) {
				access_token = map.get("access_token").toString();
				// Stored for 3600 seconds, after which the next call fetches a fresh token.
				cache.put(key, access_token, 3600);
				return access_token;
			} else {
				logger.info(map.get("errmsg").toString());
			}

		} finally {
			// Runs on every exit path, including the early returns inside the try, so the lock is
			// always released.
			dl.close();
		}

		return null;
	}

	/**
	 * fetch_child is appended to the query unchanged. Returns null for a blank token, a failed
	 * request or a non-zero errcode.
	 */
	public static List<Map<String, String>> getDeptUserList(String access_token, long department_id,
			String fetch_child) {
		if (null == access_token || access_token.trim().isEmpty()) {
			return null;
		}
		// 获取部门成员列表
		StringBuilder getDeptUserList_url = new StringBuilder(getQywxhHost());
		getDeptUserList_url.append("cgi-bin/user/list?access_token=");
		getDeptUserList_url.append(access_token).append("&department_id=").append(department_id).append("&fetch_child=")
				.append(fetch_child);
		HashMap<String, Object> map = null;

		try {
			String data = HttpClientUtils.get(getDeptUserList_url.toString());
			map = JSON.parseObject(data, HashMap.class);

		} catch (Exception e) {
			logger.info("parseObject error", e);
		}
		if (map == null) {
			return null;
		}

		if ("0".equals(map.get("errcode").toString())) {
			String userListStr = map.get("userlist").toString();

			// The "userlist" value is re-parsed as a raw List; element types are not checked.
			return JSON.parseObject(userListStr, List.class);
		} else {
			logger.info(map.get("errmsg").toString());
		}
		return null;
	}
	
	public static String getCorpId() {
		WxqyhConfig config = getConfig();
		return config.getCorpId();
	}
	
	public static boolean isEnable() {
		WxqyhConfig config = getConfig();
		return config.isEnable();
	}
	
	public static Map<Long,String> getOpenIdByUserId(List<Long> ids){
		// Only mapping rows with imtype 3 are read. A blank openid falls back to encryopenid, and
		// when a userid has several rows the last one loaded wins.
		DynamicObject[] mapping = BusinessDataServiceHelper.load("bas_immapping", "openid,userid,encryopenid", new QFilter[]{new QFilter("userid", "in", ids),new QFilter("imtype", "=",3)});
		Map<Long, String> map = new HashMap<Long, String>();
		if(null != mapping && mapping.length>0){
			for (DynamicObject dynamicObject : mapping) {
				if (StringUtils.isNotBlank(dynamicObject.getString("openid"))) {
					map.put(dynamicObject.getLong("userid"), dynamicObject.getString("openid"));
				}else {
					map.put(dynamicObject.getLong("userid"), dynamicObject.getString("encryopenid"));
				}
				
			}
		}
		return map;
	}
	
	/**
	 * The entity name comes from AppTypeEnum for the given type. Several fields are loaded, but
	 * only corpid and agentid are returned, and null is returned when no record matches.
	 */
	public static Map<String, Object> getCompanyInfoByName(String type, String agentname) {
		QFilter filter = new QFilter("agentname", "=", agentname);
		DynamicObject object = BusinessDataServiceHelper.loadSingle(AppTypeEnum.getEntityName(type), "id,corpid,corpname,resultcode,agentid,agentname,corpsecret", new QFilter[]{filter});
		if(object == null){
			return null;
		}
		String corpid = object.getString("corpid");
		String agentid = object.getString("agentid");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("corpid", corpid);
		map.put("agentid", agentid);
		return map;
	}
	
	public static String getQywxhHost(){
		String host = "https://qyapi.weixin.qq.com/";
		String hostString = getProptyByTenant("qywxh_host", RequestContext.get().getTenantId());
		// The built-in host is used when neither property is set or the value is empty.
		if(StringUtils.isNotEmpty(hostString)){
			host = hostString;
		}
		return host;
	}
	
	/**
	 * The tenant-prefixed property is read first; for tenant "t1" and key "qywxh_host" that is
	 * "t1_qywxh_host", then plain "qywxh_host".
	 */
	private static String getProptyByTenant(String key, String tenantId){
		String pValue = System.getProperty(tenantId + "_" + key);
		if(StringUtils.isEmpty(pValue)){
			pValue = System.getProperty(key);
		}
		return pValue;
	}
	
	/**
	 * Returns null for a blank token and an empty list for an empty response or a non-zero
	 * errcode. Exceptions are swallowed, so a failure partway through the loop returns the ids
	 * collected so far.
	 */
	public static List<String> getDeptList(String accessToken){
		List<String> deptList = new ArrayList<>(8);
		if (null == accessToken || accessToken.trim().isEmpty()) {
            return null;
        }
        // 获取部门列表
        StringBuilder url = new StringBuilder(getQywxhHost());
        url.append("cgi-bin/department/list?access_token=");
        url.append(accessToken);
        HashMap<String, Object> map = null;
        try {
            String data = HttpClientUtils.get(url.toString());
            map = JSON.parseObject(data, HashMap.class);

            if(ObjectUtils.isEmpty(map)) {
                return deptList;
            }
            if ("0".equals(map.get("errcode").toString())) {
                String deptListStr = map.get("department").toString();
                List<Map<String, Object>> list = JSON.parseObject(deptListStr, List.class);
                for (Map<String, Object> dept : list) {
                	deptList.add(dept.get("id").toString());
                }
            } else {
                logger.info(map.get("errmsg").toString());
            }
        }catch (Exception e){
            DisCardUtil.discard();
        }
		return deptList;
	}
	
}
