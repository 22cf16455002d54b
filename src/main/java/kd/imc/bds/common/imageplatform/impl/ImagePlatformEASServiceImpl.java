/*
 * Sends image-ready and image-state notices to an EAS shared-service image web service over SOAP,
 * and looks up an internal transaction tax number. The constructor loads connection settings once
 * from the enabled bds_bill_sys_config record. Each image call gets a login session id from
 * getSession, which caches it for 7200 seconds, then goes through callImageWSS and callWebService.
 * callWebService logs the request, saves an async commit log and returns the SOAP body as JSON.
 * The public push methods catch every exception and return "1" or "0". The tax-number query posts
 * a hand-built SOAP envelope through HttpUtil and caches the raw response for ten minutes.
 */
package kd.imc.bds.common.imageplatform.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isc.util.script.misc.CallWebService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.enums.ErpPushTypeEnum;
import kd.imc.bds.common.enums.ImagePlatformEnum;
import kd.imc.bds.common.imageplatform.ImagePlatformService;
import kd.imc.bds.common.service.CommitErpLogService;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.HttpUtil;

import org.apache.http.entity.StringEntity;

/**
 * @description：对接EAS共享中心影像平台
 * @title: ImagePlatformEASServiceImpl
 */
public class ImagePlatformEASServiceImpl implements ImagePlatformService {

    private static final Log LOGGER = LogFactory.getLog(ImagePlatformEASServiceImpl.class);


    /**
     * Set only by the constructor. It stays null when no enabled record with bill_sys 1 exists. In
     * that case every instance method that reads it throws, and its catch block returns "0" or "".
     * The static queryInnerTaxNoByDb and getConfig do not use it.
     */
    private EASConfig easConfig;

    private static final String LOG_SERVICE = "EASLogin";

    private static final String LOG_LOGIN = "login";

    private static final String WSS_IMG_SERVICE = "WSSSCImageBaseServiceFacade";

    private static final String WS_IMAGE_WS_FACADE = "WSImageWsFacade";

    private static final String WSS_IMAGE_READY = "imageReady";

    private static final String WSS_UPDATE_IMAGE_STATE = "updateImageState";

    private static final String QUERY_INNER_TAX_NO = "queryTaxNo";

    /**
     * Cache key shared by all instances, so one login session id serves every caller until it
     * expires.
     */
    private static final String EAS_SESSION_CACHE = "easSessionCache";


    /**
     * Reads the configuration table on every construction, so a new instance picks up changed
     * connection settings.
     */
    public ImagePlatformEASServiceImpl() {
        super();
        initEASConfig();
    }

    /**
     * @description：推送影像已准备好
     * @param: param 影像参数，含影像流水号imageNo
     */
    @Override
    public String pushImageReadyToImagePlatform(Map<String, Object> param) {
        try {
            // The four placeholders are filled in order: imageNo, billNo, scanTime, scanUserID.
            // Each value except the date is escaped because it lands inside a double-quoted
            // attribute.
            String xmlParam = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ImageList><Image imageNo=\"%s\" " +
                    "billNo=\"%s\" scanClientIP=\"共享中心扫描岗\" scanTime=\"%s\" scanUserID=\"%s\" /></ImageList>";
            String imageNo = (String) param.get("imageNo");
            String scanTime = DateUtils.formatDate("yyyy-MM-dd", new Date());
            // Falls back to the fixed config value "scanid" unless the current user's record
            // supplies a number. A non-numeric user id makes parseLong throw, and the method
            // returns "0".
            String scanUserID = easConfig.scanId;
            Map<String, Object> userInfoByID = UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId()));
            if (userInfoByID != null) {
                scanUserID = (String) userInfoByID.get("number");
            }

            // The bill number is found through the bill whose image_no matches. It stays an empty
            // string when no bill matches.
            DynamicObject billImage = BusinessDataServiceHelper.loadSingle("bds_bill", "billno", new QFilter[]{new QFilter("image_no", "=", imageNo)});
            String billNo = "";
            if (billImage != null) {
                billNo = billImage.getString("billno");
            }

            String paramXml = String.format(xmlParam, escapeXml(imageNo), escapeXml(billNo), scanTime, escapeXml(scanUserID));

            // The result is "1" only when the EAS response carries a non-null imageReadyReturn
            // value.
            return callImageWSS(imageNo, paramXml, WSS_IMAGE_READY, ErpPushTypeEnum.EAS_IMAGE_READY.getPushType());
        } catch (Exception e) {
            LOGGER.info("【EAS共享中心】推送影像已就绪失败。{}", e);
            return "0";
        }
    }

    /**
     * @description：EAS共享中心调整影像状态
     * @param: param 影像参数，含影像流水号imageNo、影像状态state、重扫原因message
     */
    @Override
    public String updateImageStateToImagePlatform(Map<String, Object> param) {
        try {
            // Unlike the ready push, this XML has no declaration, and scanUserID is always the
            // config value. A missing state or message is written as the text "null".
            String xmlParam = "<ImageList><Image imageNo=\"%s\" state=\"%s\" scanUserID=\"%s\" rescanMessage=\"%s\"/></ImageList>";
            String imageNo = (String) param.get("imageNo");
            String state = (String) param.get("state");
            String scanUserID = easConfig.scanId;
            String rescanMessage = (String) param.get("message");

            String paramXml = String.format(xmlParam, escapeXml(imageNo), escapeXml(state), escapeXml(scanUserID), escapeXml(rescanMessage));

            return callImageWSS(imageNo, paramXml, WSS_UPDATE_IMAGE_STATE, ErpPushTypeEnum.EAS_UPDATE_STATE.getPushType());
        } catch (Exception e) {
            LOGGER.info("【EAS共享中心】更新影像状态失败。{}", e);
            return "0";
        }
    }

    /**
     * Returns the raw SOAP response text, not a parsed tax number. A non-blank cached response is
     * returned without any remote call.
     */
    public String queryInnerTaxNo() {
        try {
            String cacheKey = "bdsInnerInvoiceDealSetKey";
            String innerTaxNo = CacheHelper.get(cacheKey);
            if (StringUtils.isNotBlank(innerTaxNo)) {
                return innerTaxNo;
            }

            String xmlParam = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                    "xmlns:web=\"http://webservice.app.glshare.custom.eas.kingdee.com\">" +
                    "   <soapenv:Header>" +
                    "   <ns1:SessionId xmlns:ns1=\"http://login.webservice.bos.kingdee.com\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                    "%s" +
                    "   </ns1:SessionId>" +
                    "   </soapenv:Header>" +
                    "   <soapenv:Body>" +
                    "      <web:queryTaxNo soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"></web:queryTaxNo>" +
                    "   </soapenv:Body>" +
                    "</soapenv:Envelope>";

            // May trigger a login call first if no session id is cached.
            String paramXml = String.format(xmlParam, getSession());

            String url = easConfig.ip + ":" + easConfig.port + "/ormrpc/services/" + WS_IMAGE_WS_FACADE;
            Map<String, String> headers = new HashMap<>(2);
            headers.put("SOAPAction", "");
            headers.put("Content-Type", "application/xml");

            LOGGER.info("【EAS_WS_IMAGE】查询内部交易税号请求{} {}", url, paramXml);
            String resultData = "";
            // Under unit tests no HTTP request is made, so the result is "" and nothing is cached.
            if (BdsConfigContant.isUnitTest()) {
                resultData = "";
            } else {
                resultData = HttpUtil.doPost(url, null, headers, new StringEntity(paramXml, StandardCharsets.UTF_8.name()));
            }
            LOGGER.info("【EAS_WS_IMAGE】查询内部交易税号返回{}", resultData);

            if (StringUtils.isNotBlank(resultData)) {
                // Caches for 600 seconds. A blank response is not cached, so the next call asks
                // EAS again.
                CacheHelper.put(cacheKey, resultData, (int) Duration.ofMinutes(10).getSeconds());
            }

            // Maps a null body from doPost to "".
            return Optional.ofNullable(resultData).orElse("");
        } catch (Exception e) {
            LOGGER.info("【EAS_WS_IMAGE】查询内部交易税号失败。", e);
            return "";
        }
    }

    /**
     * Reads the value from the parameter configuration table through getConfig instead of EAS. Any
     * exception gives "".
     */
    public static String queryInnerTaxNoByDb() {
        try {
            return getConfig("bds_config_inner_invoice_deal_set_value");
        } catch (Exception e) {
            LOGGER.info("【EAS共享中心】查询内部交易税号失败。{}", e);
            return "";
        }
    }

    /**
     * 根据key获取配置的值
     */
    public static String getConfig(String configKey) {
        // Loads a single row whose config_key matches. When no row matches, an empty string is
        // returned instead of null.
        QFilter qFilter = new QFilter("config_key", "=", configKey);
        DynamicObject configObject = BusinessDataServiceHelper.loadSingle("invsm_param_configuration", "config_value", new QFilter[]{qFilter});
        if (null != configObject) {
            return configObject.getString("config_value");//配置的实际值
        } else {
            return "";
        }
    }

    /**
     * EAS共享中心WSS接口调用
     *
     * @param imageNo      影像流水号
     * @param paramXml     请求xml
     * @param serviceName  本次调用的接口名称
     * @param ersPushType  单据推送类型
     */
    private String callImageWSS(String imageNo, String paramXml, String serviceName, String ersPushType) {
        // Wraps the request XML in the materialXmlStr parameter and sends the session id as a SOAP
        // header. For serviceName "imageReady", it looks for "ns1:imageReadyResponse" and inside
        // it "imageReadyReturn". A non-null return gives "1" whatever its content; a missing key
        // gives "0".
        try {
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(1);
            params.put("materialXmlStr", paramXml);
            Map<String, Object> header = Maps.newHashMapWithExpectedSize(1);
            header.put("SessionId", getSession());
            JSONObject resultData = callWebService(imageNo, WSS_IMG_SERVICE, serviceName, params, Maps.newHashMapWithExpectedSize(0), header, ersPushType);

            String responseKey = "ns1:" + serviceName + "Response";
            if (resultData.get(responseKey) == null) {
                LOGGER.info("【EAS共享中心】EAS接口：{}，结果：{}", serviceName, resultData);
                return "0";
            }
            LOGGER.info("【回调eas】resultData：{}", resultData);
            String result = resultData.getJSONObject(responseKey).getString(serviceName+"Return");
            if (result == null) {
                return "0";
            } else {
                return "1";
            }
        } catch (Exception e) {
            LOGGER.info("【EAS共享中心】EAS接口：{}，报错信息：{}", serviceName, e);
            return "0";
        }
    }

    /**
     * Returns the cached session id when present. Otherwise it logs in with the six configured
     * fields through the same callWebService path, passing no image number or push type.
     */
    private String getSession() {
        String sessionId = CacheHelper.get(EAS_SESSION_CACHE);
        if (StringUtils.isNotBlank(sessionId)) {
            return sessionId;
        }
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(6);
        params.put("userName", easConfig.userName);
        params.put("password", easConfig.password);
        params.put("slnName", easConfig.slnName);
        params.put("dcName", easConfig.dcName);
        params.put("language", easConfig.language);
        params.put("dbType", easConfig.dbType);
        JSONObject resultData = callWebService(null, LOG_SERVICE, LOG_LOGIN, params, Maps.newHashMapWithExpectedSize(0), Maps.newHashMapWithExpectedSize(0), null);
        LOGGER.info("【回调eas】resultData：{}", resultData);
        Object multiRef = resultData.get("multiRef");
        // The login response may hold multiRef as a single object or as an array. For an array,
        // only the first element is read.
        if (multiRef instanceof JSONArray) {
            multiRef = ((JSONArray) multiRef).getJSONObject(0);
        }
        // If multiRef is absent, this throws. The exception reaches the caller's catch block,
        // which returns "0" or "".
        sessionId = ((JSONObject) multiRef).getString("sessionId");
        // A blank session id is not cached, so the next call logs in again.
        if (StringUtils.isNotBlank(sessionId)) {
            //session过期时间2小时
            CacheHelper.put(EAS_SESSION_CACHE, sessionId, 7200);
        }
        return sessionId;
    }

    /**
     * 同步接口调用
     */
    private JSONObject callWebService(String imageNo, String service, String method,
                                      Map<String, Object> params, Map<String, Object> cookies,
                                      Map<String, Object> header, String ersPushType) {
        // The endpoint is ip:port followed by /ormrpc/services/ and the service name. The call
        // result is serialized and parsed again to get a JSONObject.
        CallWebService callWebService = new CallWebService();
        String servicePath = easConfig.ip + ":" + easConfig.port + "/ormrpc/services/" + service;
        Object[] obj = {servicePath, method, params, cookies, header};
        // 日志中不输出密码
        Map<String, Object> logParams = new HashMap<>(params);
        // replace only touches an existing key, so requests without a password are logged
        // unchanged.
        logParams.replace("password", "******");
        LOGGER.info("【EAS共享中心】接口：{}，方法：{}，参数：{}", service, method, JSONObject.toJSONString(logParams));
        Object call = callWebService.call(null, obj);
        JSONObject result = JSONObject.parseObject(JSONObject.toJSONString(call));
        LOGGER.info("【回调eas】result：{}", result);
        // Saved for every call, including logins. For logins, imageNo and the push type are null.
        CommitErpLogService.saveCommitErpLogAsync(imageNo, JSONObject.toJSONString(params), result.toJSONString(), servicePath, method, ImagePlatformEnum.EAS.getCode(), ersPushType);
        // Callers receive only the SOAP body. They look up the method-specific response keys
        // inside it.
        return result.getJSONObject("result").getJSONObject("soapenv:Body");
    }

    /**
     * 转义xml属性值中的特殊字符
     */
    private static String escapeXml(Object value) {
        if (value == null) {
            return null;
        }
        // Ampersand must be replaced first. Otherwise the '&' inside entities made by the later
        // replacements would be escaped again, so '<' would become '&amp;lt;' instead of '&lt;'. A
        // null value stays null, and String.format then writes the text "null" into the attribute.
        return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Needs a record that is both enabled and has bill_sys 1. A non-numeric dbtype makes parseInt
     * throw, so the constructor fails. slnName and scanId are fixed rather than read from the
     * record.
     */
    private void initEASConfig() {
        QFilter qf1 = new QFilter("enable", "=", "1");
        QFilter qf2 = new QFilter("bill_sys", "=", "1");
        DynamicObject billSysConfig = BusinessDataServiceHelper.loadSingle("bds_bill_sys_config", new QFilter[]{qf1, qf2});

        if (billSysConfig != null) {
            easConfig = new EASConfig();
            easConfig.ip = billSysConfig.getString("ip");
            easConfig.port = billSysConfig.getString("port");
            easConfig.userName = billSysConfig.getString("username");
            easConfig.password = billSysConfig.getString("password");
            easConfig.dcName = billSysConfig.getString("datacenterid");
            easConfig.language = billSysConfig.getString("language");
            easConfig.dbType = Integer.parseInt(billSysConfig.getString("dbtype"));
            easConfig.slnName = "eas";
            easConfig.scanId = "scanid";
        }
    }

    /**
     * A plain holder whose private fields the outer class reads and writes directly.
     */
    private static class EASConfig {
        /**
         * 账套ip
         */
        private String ip;
        /**
         * 账套端口号
         */
        private String port;
        /**
         * eas账号
         */
        private String userName;
        /**
         * eas密码
         */
        private String password;
        /**
         * eas方案名称
         */
        private String slnName;
        /**
         * eas数据中心
         */
        private String dcName;
        /**
         * eas语言
         */
        private String language;
        /**
         * eas数据库类型
         */
        private int dbType;

        /**
         * Default scan user id. The ready push uses it when no user number is found; the state
         * update always uses it.
         */
        private String scanId;
    }
}
