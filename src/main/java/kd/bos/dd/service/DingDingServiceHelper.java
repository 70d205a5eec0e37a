/*
 * Wraps DingTalk open-API HTTP calls and returns their JSON as plain Java maps and lists.
 * getConfig reads the app key, app secret, corp id and enable flag from the cached app parameters
 * on every call. getAccess_token uses those credentials to get a token, cached cluster-wide for an
 * hour and refreshed under a distributed lock. Callers then pass the token to the scope, user and
 * department lookups. Every request URL starts with the host getDDHost resolves for the current
 * account and tenant. User mobiles are rewritten with their state code, and a separate lookup maps
 * platform user ids to openids stored in bas_immapping.
 */
package kd.bos.dd.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.dingding.DDUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 钉钉API数据处理帮助类
 */
public class DingDingServiceHelper {
	
	//钉钉错误码
	private final static String SUCCESS = "0";
	
	private static Log logger = LogFactory.getLog(DingDingServiceHelper.class);
	
	/**
	 * Distributed cache region shared by all nodes; getAccess_token stores tokens here under the
	 * app key concatenated with the secret, each for 3600 seconds.
	 */
	private static DistributeSessionlessCache cache= CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("DINGDING_DATA",new DistributeCacheHAPolicy(true, true));
	
	/**
	 * 获取授权人员和部门集合
	 * @param token
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static Map<String,List<String>> getAuthScope(String token){

		// The token is appended as the only query parameter of the scopes URL built on the
		// per-request host.
		StringBuilder url = new StringBuilder(getDDHost()).append("/auth/scopes?access_token=");
		
		url.append(token);
		
		try{
			// Any failure, whether network, parse, or a response without auth_org_scopes, lands in
			// the catch below and yields an empty map instead of null.
			String data = HttpClientUtils.get(url.toString());
			HashMap<String, Object> map = JSON.parseObject(data, HashMap.class);
			Map<String,Object> authOrgScopes = (Map<String,Object>)map.get("auth_org_scopes");
			JSONArray authed_user = (JSONArray)authOrgScopes.get("authed_user");
			JSONArray authed_dept = (JSONArray)authOrgScopes.get("authed_dept");
			// Holds at most the keys authed_user and authed_dept; a key is left out, not mapped to
			// an empty list, when the response lacks that array.
			Map<String,List<String>> dataMap = new HashMap<String,List<String>>(2);
			if(authed_user!=null){
				List<String> userList = authed_user.toJavaList(String.class);
				dataMap.put("authed_user", userList);	
			}
			if(authed_dept!=null){
				List<String> deptList = authed_dept.toJavaList(String.class);
				dataMap.put("authed_dept", deptList);	
			}
			return dataMap;	
		}catch(Exception e){
			logger.error(e);
		}
		// Reached only after an exception; Collections.emptyMap is immutable, so callers must not
		// add to the result.
		return Collections.emptyMap();
		
	}
	/*
	 * 获取钉钉授权人员信息
	 */
	public static List<Map<String, String>> getAuthScopeUsers(List<String> authedUser, String accessToken) {
		List<Map<String, String>> userList = new ArrayList<>(16);
		StringBuilder getAuthScopeUsers_url = new StringBuilder(getDDHost())
				.append("/topapi/v2/user/get?access_token=");
		getAuthScopeUsers_url.append(accessToken);
		
		// One params map serves every request; only userid is overwritten on each pass, so
		// language is the same for all calls.
		HashMap<String, Object> params = new HashMap<String, Object>(2);
		params.put("language", Lang.get().name());
		try {
			// One POST per user id, in list order; a user whose errcode is not "0" is logged and
			// skipped, so the result can be shorter than authedUser.
			for (String userId : authedUser) {
				params.put("userid", userId);
				String data  = HttpClientUtils.post(getAuthScopeUsers_url.toString(), null, params);
				Map<String, Object> map = JSON.parseObject(data, Map.class);
				// errcode is compared through toString, so a numeric 0 and the string "0" both
				// count as success.
				if (SUCCESS.equals(map.get("errcode").toString())) {
					Map<String, String> result = (Map<String, String>) map.get("result");
					String mobile = getMobileAndState(result);
					// Overwrites mobile in the response map itself, e.g. state_code "852" and
					// mobile "12345678" give "852-12345678".
					result.put("mobile", mobile);
					userList.add(result);
				} else {
					logger.info(map.get("errmsg").toString());
				}
			}
		} catch (IOException e) {
			// Only IOException ends the loop here; users already added before it are still
			// returned.
			logger.error(e);
		}
		return userList;
	}

	/**
	 * Prefixes the mobile with the state code and a hyphen unless the code is blank or "86"; e.g.
	 * {state_code:"1", mobile:"5550100"} gives "1-5550100", while state_code "86" returns the
	 * mobile unchanged.
	 */
	public static String getMobileAndState(Map<String, String> result) {
		String state = getStateCode(result);
		String mobile = result.get("mobile");
		if (!StringUtils.isBlank(state) && !"86".equals(state)) {
			mobile = state + "-" + mobile;
		}
		return mobile;
	}

	/**
	 * Checks three key spellings in fixed order, state_code, stateCode, then statecode, and
	 * returns the first non-empty value, or null when none is set.
	 */
	private static String getStateCode(Map<String, String> result) {
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(result.get("state_code"))) {
			return result.get("state_code");
		} else if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(result.get("stateCode"))) {
			return result.get("stateCode");
		} else if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(result.get("statecode"))) {
			return result.get("statecode");
		}
		return null;
	}
	
	/**
	 * 返回钉钉对接信息
	 * @return
	 */
	public static DDConfig getConfig() {
		// Fields missing or blank in the parameter map keep DDConfig's defaults; a null parameter
		// map gives a config with only defaults.
		DDConfig config = new DDConfig();
		Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
		if (paramMap!=null) {
			//检查是否启用
			Object isenableding = paramMap.get("isenableding");
			if(kd.bos.dataentity.utils.StringUtils.isNotBlank(isenableding)) {
				// Boolean.parseBoolean gives true only for case-insensitive "true"; any other text
				// disables.
				config.setEnable(Boolean.parseBoolean(isenableding.toString()));
			}
			Object appKey = paramMap.get("appkey");
			if(kd.bos.dataentity.utils.StringUtils.isNotBlank(appKey)) {
				config.setAppKey(appKey.toString().trim());
			}
			Object appSecret = paramMap.get("appsecret");
			if(kd.bos.dataentity.utils.StringUtils.isNotBlank(appSecret)) {
				config.setAppSecret(appSecret.toString().trim());
			}
			Object corpId = paramMap.get("ddcorpid");
			if(kd.bos.dataentity.utils.StringUtils.isNotBlank(corpId)) {
				config.setCorpId(corpId.toString().trim());
			}

		}
		return config;
	}
	
	/**
	 * 获取token
	 */
	public static String getAccess_token() {
		
		DDConfig config = getConfig();
		
		String appkey = config.getAppKey();
		
		String appsecret = config.getAppSecret();
		
		// Both credentials must be non-blank; otherwise null is returned with no cache lookup or
		// HTTP call.
		if ((null == appkey) || appkey.trim().isEmpty()) {
			return null;
		}
		
		if ((null == appsecret) || appsecret.trim().isEmpty()) {
			return null;
		}

		// Each distinct key and secret pair gets its own cached token.
		String key = appkey + appsecret;
		
		String access_token = cache.get(key);
		
		if(null != access_token){
			return access_token;
		}
		
		// One lock name serializes token refreshes for every credential pair cluster-wide; the
		// cache is read again after locking so a token stored by another thread or node while this
		// one waited is reused instead of fetched again.
		DLock dl = DLock.create("DingDingServiceHelper#getAccess_token");
		dl.lock();
		try{
			access_token = cache.get(key);
			
			if(null != access_token){
				return access_token;
			}
			
			StringBuilder access_token_url = new StringBuilder(getDDHost()).append("/gettoken?appkey=");
			access_token_url.append(appkey).append("&appsecret=").append(appsecret);
			
			// Stays null when the request or the parse throws, which makes the method return null
			// below.
			HashMap<String, Object> map = null;
			try{
				String data  = HttpClientUtils.get(access_token_url.toString());
				map = JSON.parseObject(data, HashMap.class);
			}catch(Exception e){
				logger.error(e);
			}
			if(map==null) {
				return null;
			}
            if (SUCCESS.equals(map.get("errcode").toString())) {
                access_token = map.get("access_token").toString();
                // Cached for 3600 seconds whatever expiry the response itself may carry.
                cache.put(key, access_token, 3600);
                return access_token;
            } else {
                logger.info(map.get("errmsg").toString());
                return null;
            }
		}finally{
			// Runs on every path, including the returns inside try, so the lock is always
			// released.
			dl.close();
		}
	}
	
	/**
	 * Starts from the public default host and replaces it with the one DDUtils resolves for the
	 * current account and tenant, or for an empty string when neither id is set; any exception
	 * keeps the default.
	 */
	private static String getDDHost() {
		String dd_host = "https://oapi.dingtalk.com";
		
		try{
			String accountId = RequestContext.get().getAccountId();
			String tenantId = RequestContext.get().getTenantId();
			if(kd.bos.util.StringUtils.isEmpty(accountId) && kd.bos.util.StringUtils.isEmpty(tenantId)){
				dd_host = DDUtils.getDDHost("");
			}else{
				Account account = AccountUtils.getCorrectAccount(accountId,tenantId);
				dd_host = DDUtils.getDDHost(account,tenantId);
			}
		}
		catch(Exception e){
			logger.info("getDDHost",e);
		}
				
		return dd_host;
	}
	
	/**
	 * 获取钉钉所有部门id，钉钉没有根部id，把所有子部门id读取来
	 * @param accesstoken
	 * @return 部门ID列表
	 */
	@SuppressWarnings({ "unchecked"})
	public static List<String> getDeptList(String accesstoken,String deptId){
		
		// Returns null, not an empty list, for a blank token, a failed request or a non-zero
		// errcode, so callers must check for null.
		if ((null == accesstoken) || accesstoken.trim().isEmpty()) {
			return null;
		}
		
		StringBuilder getDeptList_url = new StringBuilder(getDDHost()).append("/department/list?access_token=");
		getDeptList_url.append(accesstoken).append("&fetch_child=true");
		// With a blank deptId no id parameter is sent, so the request is not tied to a parent
		// department.
		if(StringUtils.isNotBlank(deptId)) {
			getDeptList_url.append("&id=").append(deptId);
		}
		HashMap<String, Object> map  = null;
		try{
			String data = HttpClientUtils.get(getDeptList_url.toString());
			map = JSON.parseObject(data, HashMap.class);
			logger.info("getUserId_url response: " + data);
		}catch(Exception e){
			logger.info("getDeptList",e);
		}
		if(map==null){
			return null;
		}
		if (SUCCESS.equals(map.get("errcode").toString())) {
			String department = map.get("department").toString();
			// The department value is turned back into text and parsed as a list of maps; each
			// entry's id is collected as a string in response order.
			List<Map<String, Object>> deptList = JSON.parseObject(department, List.class);
			List<String> deptIds = new ArrayList<>(deptList.size());
			for(Map<String, Object> dept : deptList){
				deptIds.add(dept.get("id").toString());
			}
			return deptIds;
		} else {
			logger.info(map.get("errmsg").toString());
			return null;
		}
	}
	/**
	 * 获取部门ID列表
	 * @param accesstoken
	 * @return 部门ID列表
	 */
	public static List<String> getDeptList(String accesstoken) {
		// An empty deptId makes the other overload send no id parameter.
		return getDeptList(accesstoken,"");
	}
	
	/**
	 * 读取钉钉用户
	 * @param access_token
	 * @param department_id
	 * @param offset
	 * @param size
	 * @param order
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> getDeptUserList(String access_token, long department_id, long offset,
			long size, String order){
		// Unlike getDeptList, every failure path here returns an empty list rather than null.
		if ((null == access_token) || access_token.trim().isEmpty()) {
			return Collections.emptyList();
		}
		StringBuilder getDeptUserList_url = new StringBuilder(getDDHost()).append("/topapi/v2/user/list?access_token=");
		getDeptUserList_url.append(access_token);
		Map<String,Object> body = new HashMap<>(4);
		body.put("dept_id", department_id);
		// offset is sent as the API's cursor field, and size as the page size.
		body.put("cursor", offset);
		body.put("size", size);
		HashMap<String, Object> map = null;
		try{
			String data  = HttpClientUtils.post(getDeptUserList_url.toString(), null, body);
			map = JSON.parseObject(data, HashMap.class);
		}catch(Exception e){
			logger.info("getDeptUserList",e);
		}
		if(map==null){
			return Collections.emptyList();
		}
		if (SUCCESS.equals(map.get("errcode").toString())) {
			JSONObject result = (JSONObject) map.get("result");
			// A missing or empty result object means no users.
			if(ObjectUtils.isEmpty(result)) {
				return Collections.emptyList();
			}
			JSONArray userList = (JSONArray) result.get("list");
			return changeStateMobile(userList);
		} else {
			logger.info(map.get("errmsg").toString());
			return Collections.emptyList();
		}
	}

	/*
	 * 遍历钉钉用户 对其中手机号字段进行国际区号合并
	 */
	private static List<Map<String, String>> changeStateMobile(JSONArray userList) {
		// Skips empty entries, turns each remaining JSON object into a map, replaces its mobile
		// with getMobileAndState's result, and keeps response order.
		List<Map<String, String>> userListMap = new ArrayList<>(userList.size());
		for (Object o : userList) {
			if(!ObjectUtils.isEmpty(o)) {
				JSONObject jsonObject = (JSONObject) o;
				Map<String, String> hashMap = jsonObject.toJavaObject(Map.class);
				String mobileAndState = getMobileAndState(hashMap);
				hashMap.put("mobile", mobileAndState);
				userListMap.add(hashMap);
			}
		}
		return userListMap;
	}
	
	/**
	 * 返回钉钉corpid
	 * @return
	 */
	public static String getCorpId() {
		// Parameters are read again on each call; no config is kept between calls.
		DDConfig config = DingDingServiceHelper.getConfig();
		return config.getCorpId();
	}
	
	/**
	 * 返回钉钉是否开启
	 * @return
	 */
	public static boolean isEnable() {
		DDConfig config = DingDingServiceHelper.getConfig();
		return config.isEnable();
	}
	
	public static Map<Long,String> getDDUserIdByUserId(List<Long> ids) {
		// Loads bas_immapping rows for the given users with imtype 2 and maps user id to openid;
		// users with no row are absent, and if several rows share a user id the last one loaded
		// wins.
		DynamicObject[] mapping = BusinessDataServiceHelper.load("bas_immapping", "openid,userid", new QFilter[]{new QFilter("userid", "in", ids),new QFilter("imtype", "=", 2)});
		Map<Long,String> map = new HashMap<>();
		if(null != mapping && mapping.length > 0) {
			for(DynamicObject dynamicObject : mapping) {
				map.put(dynamicObject.getLong("userid"), dynamicObject.getString("openid"));
				
			}
		}
		
		return map;
		
	}
}
