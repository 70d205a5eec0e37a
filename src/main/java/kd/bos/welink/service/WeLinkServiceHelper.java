/*
 * Talks to the WeLink open API and writes user mappings from its results. getConfig fills
 * WeLinkConfig from the cached app parameters. getAccessToken caches the ticket response per
 * client id and secret in three static in-process maps and reuses it until its expiry passes. The
 * listing calls send that token in the x-wlk-Authorization header to a host resolved from account
 * parameters or a system property, and return the parsed JSON as maps. getWeLinkInBosUserIds and
 * saveImMapping then match platform users to WeLink openids by phone, updating existing imtype 4
 * mapping rows and inserting the missing ones.
 */
package kd.bos.welink.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.welink.TicketResp;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * description: WeLink 帮助类, WeLink数据+入库处理帮助类<br>
 */
public class WeLinkServiceHelper {

    private final static Log logger = LogFactory.getLog(WeLinkServiceHelper.class);

    private static final String LOGIN_WELINKHOST = "login_welinkhost";
    private static final String WELINKHOST = "welinkhost";

    /**
     * The three maps share one key, client id plus secret, live only in this JVM and are never
     * cleared by this class; ticketRespMap holds the last parsed response.
     */
    private static ConcurrentHashMap<String, TicketResp> ticketRespMap = new ConcurrentHashMap<>();
    /**
     * Lifetime in milliseconds, expires_in multiplied by 1000.
     */
    private static ConcurrentHashMap<String, Long> accessTokenExpiresMap = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds at which the stored ticket was received.
     */
    private static ConcurrentHashMap<String, Long> accessTokenTimeMap = new ConcurrentHashMap<>();

    /**
     * Blank or missing parameters keep WeLinkConfig's defaults; isenablewelink is true only for
     * case-insensitive "true".
     */
    public static WeLinkConfig getConfig() {
        WeLinkConfig config = new WeLinkConfig();
        Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
        if (paramMap != null) {
            //检查是否启用
            Object isenable = paramMap.get("isenablewelink");
            if (StringUtils.isNotBlank(isenable)) {
                config.setEnable(Boolean.parseBoolean(isenable.toString()));
            }
            Object clientid = paramMap.get("clientid");
            if (StringUtils.isNotBlank(clientid)) {
                config.setClientId(clientid.toString().trim());
            }
            Object clientSecret = paramMap.get("clientsecret");
            if (StringUtils.isNotBlank(clientSecret)) {
                config.setClientsecret(clientSecret.toString().trim());
            }
        }
        return config;
    }

    /**
     * 获取WeLink access_token
     */
    public static TicketResp getAccessToken() {

        WeLinkConfig config = getConfig();

        /** weLink获取令牌的客户端ID和客户端密钥 */
        String clientId = config.getClientId();
        String clientSecret = config.getClientsecret();
        /*当前时间戳*/
        long currentTime = System.currentTimeMillis();

        // WeLink的返回体
        TicketResp ticketResp = null;

        // Plain concatenation; a null id or secret adds the text "null" to the key.
        String key = clientId + clientSecret;

        // 从缓存获取Access_token
        // 如果返回体不为空且还在有效期内, 就返回已存在的Access_token
        ticketResp = ticketRespMap.get(key);
        // 返回值过期时间
        Long accessTokenExpires = accessTokenExpiresMap.get(key);
        Long accessTokenTime = accessTokenTimeMap.get(key);
        // Missing entries default to 0, so with no recorded expiry the check below fails and a new
        // ticket is requested.
        if (Objects.isNull(accessTokenExpires)) {
            accessTokenExpires = 0L;
        }
        if (Objects.isNull(accessTokenTime)) {
            accessTokenTime = 0L;
        }
        // Both the elapsed time and the stored expiry are in milliseconds.
        if (Objects.nonNull(ticketResp) && ((currentTime - accessTokenTime) < accessTokenExpires) ) {
            // E.g. expires_in 7200 is stored as 7,200,000 ms; a ticket received at time T is
            // reused until T plus 7,200,000, after which a new one is requested.
            return ticketRespMap.get(key);
        }

        // POST请求所需的请求头
        Map<String, String> header = new HashMap<>();
        // The ticket endpoint takes a JSON body holding client_id and client_secret.
        header.put("Content-type", "application/json");

        // POST请求所需的请求参数
        Map<String, String> ticketBodyParams = new HashMap<>();
        ticketBodyParams.put("client_id", clientId);
        ticketBodyParams.put("client_secret", clientSecret);

        /**
         * Welink请求现用的host
         */
        String accessTokenUrl = getWeLinkHost() + "/api/auth/v2/tickets";

        try {
            // An empty response body returns null at once without touching any of the three maps.
            String ticketResult = HttpClientUtils.postjson(accessTokenUrl, header, JSON.toJSONString(ticketBodyParams));
            if (StringUtils.isEmpty(ticketResult)) {
                return null;
            }
            ticketResp =  JSON.parseObject(ticketResult, TicketResp.class);
        } catch (Exception e) {
            logger.info("weLinkUtil getAccessToken", e);
        }
        // 如果返回体不为空，则向缓存存放Access_token
        if (ticketResp != null) {
            // Any non-null response is stored, even one without a token; expiry and fetch time are
            // updated only when access_token and expires_in are both present.
            ticketRespMap.put(key, ticketResp);
            if (Objects.nonNull(ticketResp.getAccess_token()) && Objects.nonNull(ticketResp.getExpires_in())) {
                accessTokenExpiresMap.put(key, ticketResp.getExpires_in().longValue() * 1000);
                accessTokenTimeMap.put(key, System.currentTimeMillis());
            }
        }
        return ticketResp;
    }

    /**
     * Resolution order: the non-empty welinkhost common parameter, else a non-empty
     * login_welinkhost system property, else the default host; the result passes through
     * LoginUtils.getPathString, and an exception keeps whatever host was set before it.
     */
    private static String getWeLinkHost() {
        String host = "https://open.welink.huaweicloud.com";
        try {
            Map<String, Object> parameters = ParametersUtils.getCommonParameters(getAccount());
            String pathString = System.getProperty(WeLinkServiceHelper.LOGIN_WELINKHOST);
            if (null == parameters && kd.bos.util.StringUtils.isNotEmpty(pathString)) {
                host = pathString;
            }
            if (null != parameters && null != parameters.get(WeLinkServiceHelper.WELINKHOST) && !"".equals(parameters.get(WeLinkServiceHelper.WELINKHOST))) {
                host = String.valueOf(parameters.get(WeLinkServiceHelper.WELINKHOST));
            } else if (kd.bos.util.StringUtils.isNotEmpty(pathString)) {
                host = pathString;
            }
        } catch (Exception e) {
            logger.info("getWeLinkHost", e);
        }
        return LoginUtils.getPathString(host);
    }

    /**
     * Returns null when reading the request context or resolving the account throws; getWeLinkHost
     * passes that null on to getCommonParameters.
     */
    private static Account getAccount() {
        Account account = null;
        try {
            String accountId = RequestContext.get().getAccountId();
            String tenantId = RequestContext.get().getTenantId();
            account = AccountUtils.getCorrectAccount(accountId, tenantId);
        } catch (Exception e) {
            logger.info("getAccount", e);
        }
        return account;
    }

    /**
     * 获取子部门列表
     */
    public static Map<String, Object> getSubDeptMap(String access_token, String deptCode, Integer recursiveflag, Integer pageNo, Integer limit){

        // GET请求所需的请求头
        Map<String, String> userHeaderParams = new HashMap<String, String>();
        // The token goes as-is into the x-wlk-Authorization header.
        userHeaderParams.put("x-wlk-Authorization", access_token);

        // GET请求所需的请求参数
        Map<String, Object> userBodyParams = new HashMap<>();
        userBodyParams.put("deptCode", deptCode);
        userBodyParams.put("recursiveflag", recursiveflag);
        // pageNo is sent under the name offset; recursiveflag and limit pass through unchanged.
        userBodyParams.put("offset", pageNo);
        userBodyParams.put("limit", limit);

        StringBuilder sb = new StringBuilder(getWeLinkHost()).append("/api/contact/v2/departments/list");

        String subDeptListResult = "";
        // Starts as an empty map so that a request that throws returns an empty map, not null.
        HashMap<String, Object> subDeptMap = new HashMap<>();
        try {
            subDeptListResult = HttpClientUtils.get(sb.toString(), userHeaderParams, userBodyParams);
            subDeptMap = JSON.parseObject(subDeptListResult, HashMap.class);
        } catch (Exception e) {
            logger.info("weLinkUtil.getSubDeptList.http req", e);
        }
        return subDeptMap;
    }

    /**
     *
     * description: 根据父节点获取部门成员,获取指定id的部门，指定部门下的所有用户
     * @param access_token
     * @param deptCode
     * @param pageNo
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */   
    public static Map<String, Object> getDeptUserList(String access_token, String deptCode, Integer pageNo, Integer pageSize) {

        // GET请求所需的请求头
        Map<String, String> userHeaderParams = new HashMap<>();
        userHeaderParams.put("Accept-Charset", "UTF-8");
        userHeaderParams.put("Content-Type", "application/json");
        userHeaderParams.put("x-wlk-Authorization", access_token);

        // GET请求所需的请求参数
        Map<String, Object> userBodyParams = new HashMap<>();
        /** 必选的deptCode */
        userBodyParams.put("deptCode", deptCode);
        /** 分页页码 */
        userBodyParams.put("pageNo", pageNo);
        /** 分页大小 */
        userBodyParams.put("pageSize", pageSize);

        // Uses the v1 users endpoint; deptCode, pageNo and pageSize go out under those names.
        StringBuilder sb = new StringBuilder(getWeLinkHost()).append("/api/contact/v1/user/users");
        try {
            String deptUserResult = HttpClientUtils.get(sb.toString(), userHeaderParams, userBodyParams);
            return JSON.parseObject(deptUserResult, HashMap.class);
        }  catch (Exception e) {
            logger.info("weLinkUtil getUserResp", e);
        }
        // Unlike getSubDeptMap, a failed request here returns null rather than an empty map.
        return null;
    }

    /**
     *
     * description: 查询集成数据库中已存在的手机号
     * @param mobileNumber
     * @return java.util.Map<java.lang.String,java.lang.String>
     */   
    public static Map<String, String> getWeLinkInBosUserIds(ArrayList mobileNumber) {
        // 查询集成数据库中已存在的手机号
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,phone", new QFilter[]{new QFilter("phone", "in",  mobileNumber)});
        // Sized to the number of matching users; two users sharing a phone give two entries,
        // because the key is the user id.
        Map<String, String> userIdPhoneMap = new HashMap<>(users.length);
        for (DynamicObject user : users) {
            // The map is keyed by user id with the phone as value; a user with a null phone would
            // throw here.
            String phone = user.get("phone").toString();
            /** 集成数据库ID */
            userIdPhoneMap.put(user.getPkValue().toString(), phone);
        }
        return userIdPhoneMap;
    }

    /**
     *
     * description: 存表操作
     * @param weLinkPhoneOpenIdMap WeLink 手机号与openid的对应
     * @param ids 集成数据库中的用户ID
     * @param bosUserIdPhoneMap 集成数据库中的用户ID与手机号的对应
     * @return boolean
     */
    public static boolean saveImMapping(Map<String, String> weLinkPhoneOpenIdMap, ArrayList<Object> ids, Map<String, String> bosUserIdPhoneMap) {
        // Either map being null returns false before any database access.
        if (Objects.isNull(weLinkPhoneOpenIdMap)) {
            //WeLink中没人员,不进行处理
            return false;
        }
        if (Objects.isNull(bosUserIdPhoneMap)) {
            //集成没人员，不进行处理
            return false;
        }
        // Null ids are skipped; every other id must parse as a long, or NumberFormatException ends
        // the call before anything is saved.
        ArrayList<Long> userids = new ArrayList<>(16);
        for (Object id: ids) {
            if (Objects.nonNull(id)) {
                userids.add(Long.parseLong(id.toString()));
            }
        }
        // Existing WeLink mapping rows for these users are updated first, then the remaining users
        // get new rows.
        DynamicObject[] imMapping = BusinessDataServiceHelper.load("bas_immapping", "id,userid,openid", new QFilter[]{new QFilter("userid", "in", userids),new QFilter("imtype", "=", 4)});
        if (null != imMapping && imMapping.length > 0) {
            List<DynamicObject> updateMapping = new ArrayList<>(imMapping.length);
            String userid = "";
            String phone = "";
            String openId = "";
            for(DynamicObject dynamicObject : imMapping) {
                userid = dynamicObject.getString("userid");
                // Each lookup goes from the row's user id to its phone through bosUserIdPhoneMap,
                // then from that phone to an openid through weLinkPhoneOpenIdMap; a blank result
                // at either step skips the row.
                phone = bosUserIdPhoneMap.get(userid);
                if (StringUtils.isBlank(phone)) {
                    continue;
                }
                openId = weLinkPhoneOpenIdMap.get(phone);
                if (StringUtils.isBlank(openId)) {
                    continue;
                }
                dynamicObject.set("openid", openId);
                // The removal below changes the caller's bosUserIdPhoneMap, so after the call it
                // holds only users not updated here.
                updateMapping.add(dynamicObject);
                //已更新的用户不再新增
                bosUserIdPhoneMap.remove(userid);
            }
            if (updateMapping.size() > 0) {
                // The list is non-empty, so toArray with a one-slot array still returns an array
                // of exactly the right size.
                SaveServiceHelper.save(updateMapping.toArray(new DynamicObject[1]));
            }
        }
        // Left in the map are users with no mapping row and users whose row was skipped above;
        // each one whose phone has an openid becomes a new row.
        List<DynamicObject> insertMapping = new ArrayList<>(bosUserIdPhoneMap.size());
        String phone = "";
        String bosUserId = "";
        for (Map.Entry<String, String> entry : bosUserIdPhoneMap.entrySet()) {
            phone = entry.getValue();
            bosUserId = entry.getKey();
            if (StringUtils.isBlank(phone) || StringUtils.isBlank(bosUserId)) {
                continue;
            }
            String openid = weLinkPhoneOpenIdMap.get(phone);
            if (Objects.isNull(openid)) {
                continue;
            }
            MainEntityType imMappingType = EntityMetadataCache.getDataEntityType("bas_immapping");
            DynamicObject mapping = new DynamicObject(imMappingType);
            // userid and user are both set to the same parsed id, and imtype marks the row as
            // WeLink.
            mapping.set("userid", Long.parseLong(bosUserId));
            mapping.set("user", Long.parseLong(bosUserId));
            // im用户类型 4: WeLink用户
            mapping.set("imtype", 4);
            mapping.set("openid", openid);
            insertMapping.add(mapping);
        }
        if (insertMapping.size() > 0) {
            // Returns true once both maps are present, even when nothing was saved.
            SaveServiceHelper.save(insertMapping.toArray(new DynamicObject[1]));
        }
        return true;
    }

    /**
     *
     * description: 删除+86国际区号
     * @param mobileNumber
     * @return java.lang.String
     */
    public static String getMobile(String mobileNumber) {
        // Null or empty gives ""; only the exact prefix "+86-" is removed, e.g. "+86-13800000000"
        // becomes "13800000000", while "86-..." or "+1-..." come back unchanged.
        if (kd.bos.util.StringUtils.isEmpty(mobileNumber)) {
            return "";
        }
        if (mobileNumber.startsWith("+86-")) {
            return mobileNumber.substring(4);
        } else {
            return mobileNumber;
        }
    }
}
