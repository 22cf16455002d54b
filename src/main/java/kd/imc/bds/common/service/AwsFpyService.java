/*
 * Wraps HTTP calls to an invoice cloud service. The constructor resolves the base URL, the proxy
 * and the client credentials from ImcConfigUtil settings for a config type, and falls back to the
 * default type when needed. Each request first gets an access token through getAccessToken, which
 * uses a cached token or signs a new token request and caches both the token and its encryption
 * key for ten minutes. getUrl appends the token to the path looked up in AwsFpyEnum. postAppJson
 * and postEncryptAppJson then send the body and turn any failure into an error JSONObject rather
 * than an exception.
 */
package kd.imc.bds.common.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.AwsFpyEnum;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MD5;

import org.apache.commons.codec.binary.Base64;

/**
 * 发票云接口服务
 */
public class AwsFpyService {

	private static Log LOGGER = LogFactory.getLog(AwsFpyService.class);

	private String baseUrl;
	private String proxy;

	private String msgType;

	private String configType;

	/**
	 * Prefix of the token cache key; the full key also carries configType and orgId, so each
	 * config type and org pair caches its own token.
	 */
	private static String TOKEN_CACHE = "bds_aws_fpy_token:";

	// token缓存时间
	private static int CACHE_TIME_OUT = 10 * 60;

	/**
	 * Default configuration type, used when no type is given or when the given type has no URL
	 * configured.
	 */
	private static String config_type = "dim_imc_config_fpy";

	/**
	 * Connection settings and credentials built once in the constructor; getAwsConfig returns this
	 * object directly when its "type" is "1", and otherwise uses it as the fallback when no
	 * database row matches.
	 */
	private JSONObject globalConfig;

	/**
	 * 构造方法私有，获取适配中心配置参数
	 * 
	 * @param configType 配置类型，对应dim_imc_config中的configtype,由于可能存在多发票云,用这个来进行区分。
	 */
	private AwsFpyService(String configType) {
		// An empty type becomes the default, so newInstance(null) and newInstance() resolve the
		// same settings.
		if (StringUtils.isEmpty(configType)) {
			configType = config_type;
		}

		Map<String, String> map = ImcConfigUtil.getValue(configType);

		// 优先使用指定configType配置，如果没有配置则使用默认配置
		if (map.isEmpty() || StringUtils.isEmpty(getValue(map, "url", configType + "_url"))) {
			// 非默认配置
			if (!config_type.equals(configType)) {
				// Only a non-default type is swapped for the default; if the default itself has no
				// URL, the map stays as read and the hard-coded address below is used. configType
				// is reassigned as well, so the later key lookups and the token cache keys use the
				// default prefix.
				map = ImcConfigUtil.getValue(config_type);
				configType = config_type;
			}
		}

		// getValue tries the plain key first and then the key prefixed with the type; for type
		// dim_imc_config_fpy it reads "url" and then "dim_imc_config_fpy_url".
		String url = getValue(map, "url", configType + "_url");
		if (StringUtils.isEmpty(url)) {
			// 设置成测试地址
			url = "https://api-dev.invoicecloud.example/test";
		}

		String proxy = getValue(map, "proxy", configType + "_proxy");
		this.baseUrl = url;
		this.proxy = proxy;
		// Stored after any fallback, so the token cache key reflects the configuration actually in
		// use.
		this.configType = configType;

		String clientId = getValue(map, "clientid", configType + "_clientid");
		String clientSecret = getValue(map, "clientsecret", configType + "_clientsecret");

		String encryptKey = getValue(map, "encryptkey", configType + "_encryptkey");

		String type = getValue(map, "type", configType + "_type");

		// Credentials are trimmed, while type and URL are kept as read. The key names match those
		// getAwsConfig builds from a database row, so getAccessToken can read either source the
		// same way.
		JSONObject result = new JSONObject();
		result.put("client_id", StringUtils.trim(clientId));
		result.put("client_secret", StringUtils.trim(clientSecret));
		result.put("encrypt_key", StringUtils.trim(encryptKey));
		result.put("type", type);
		result.put("baseUrl", url);
		result.put("proxy", proxy);

		this.globalConfig = result;
	}

	/**
	 * 获取管家调用
	 * 
	 * @param configType 配置类型，对应dim_imc_config中的configtype,由于可能存在多发票云渠道,用这个来进行区分。
	 * @return 管家调用基础类
	 */
	public static AwsFpyService newInstance(String configType) {
		return new AwsFpyService(configType);
	}

	/**
	 * 获取管家调用
	 * 
	 * @return 管家调用基础类
	 */
	public static AwsFpyService newInstance() {
		return new AwsFpyService(config_type);
	}

	/**
	 * get post json请求,参数为对象要转成json字符串, String result = doPostJson(url,
	 * String.valueOf(jsonObject));
	 * 
	 * @param body param json字符串
	 */
	public JSONObject postAppJson(String msgType, Long orgId, Map<String, Object> body,
			Map<String/* param */, Object/* value */> params) {

		// A null body is passed on as is, without a trace id being added.
		if (body != null) {
			// 所有请求传参数递全链路id
			body.put("traceId", RequestContext.get().getTraceId());
		}

		return postAppJson(msgType, orgId, JSONObject.toJSONString(body), params);
	}

	public JSONObject postAppJson(String msgType, Long orgId, String body,
			Map<String/* param */, Object/* value */> params) {

		this.msgType = msgType;
		String url = null;
		try {
			// The token is fetched first because getUrl embeds it as the access_token query
			// parameter.
			String token = getAccessToken(orgId);
			url = getUrl(msgType, token);

			// Extra parameters are appended with '&', because getUrl always returns a URL that
			// already has a query string. Keys and values are appended without URL encoding; for
			// example {page=1} turns "...?access_token=T" into "...?access_token=T&page=1".
			if (!CollectionUtils.isEmpty(params)) {

				StringBuilder builder = new StringBuilder(url);

				for (Map.Entry<String, Object> entry : params.entrySet()) {
					builder.append('&').append(entry.getKey()).append('=').append(entry.getValue());
				}
				url = builder.toString();
			}

			LOGGER.info("请求发票云:" + url + " param:" + body);

			// Can return null when the response is not valid JSON, because the string overload
			// swallows parse errors.
			return postAppJson(url, body);

		} catch (Exception e) {
			// Every failure, including a missing configuration, a token error or an IO error,
			// becomes a result with errcode 1132 and a localized message. A MsgException replaces
			// both with its own code and message, so callers must check errcode instead of
			// catching exceptions.
			LOGGER.error("请求发票云error:" + url, e);

			JSONObject result = new JSONObject();
			result.put("errcode", "1132");
			result.put("description",
					ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
			if (e instanceof MsgException) {
				result.put("errcode", ((MsgException) e).getErrorCode());
				result.put("description", ((MsgException) e).getErrorMsg());
			}
			return result;
		}
	}

	/**
	 * Same as the map overload, with no extra URL parameters.
	 */
	public JSONObject postAppJson(String msgType, Long orgId, Map<String, Object> body) {
		return postAppJson(msgType, orgId, body, null);
	}

	/**
	 * 使用token加密参数
	 * 
	 * @param msgType
	 * @param orgId
	 * @param body
	 * @return
	 */
	public JSONObject postEncryptAppJson(String msgType, Long orgId, Map<String, Object> body) {
		this.msgType = msgType;
		String url = null;
		try {
			String token = getAccessToken(orgId);
			url = getUrl(msgType, token);

			// Unlike the plain overload, this one does not check body for null. A null map throws
			// here, and the catch below turns that into the 1132 error result.
			body.put("traceId", RequestContext.get().getTraceId());

			LOGGER.info("请求发票云(加密前):" + url + " param:" + body);
			// Encryption looks up the key cached under this exact token by getAccessToken. If that
			// key is not 16 characters long, an empty string is posted as the body.
			String conent = encryptByToken(JSONObject.toJSONString(body), token);
			return postAppJson(url, conent);

		} catch (Exception e) {
			LOGGER.error("请求发票云error:" + url, e);

			JSONObject result = new JSONObject();
			result.put("errcode", "1132");
			result.put("description",
					ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
			if (e instanceof MsgException) {
				result.put("errcode", ((MsgException) e).getErrorCode());
				result.put("description", ((MsgException) e).getErrorMsg());
			}
			return result;
		}
	}

	/**
	 * get post json请求,参数为对象要转成json字符串, String result = doPostJson(url,
	 * String.valueOf(jsonObject));
	 * 
	 * @param body param json字符串
	 */
	public JSONObject postAppJson(String url, String body) throws IOException {
		String str = HttpUtil.doPostJson(url, this.proxy, null, body);
		try {
			// A parse failure is logged and null is returned, while IO errors from the HTTP call
			// still propagate to the caller.
			return JSONObject.parseObject(str);
		} catch (Exception e) {
			LOGGER.error("postAppJson-Exception:" + str, e);
		}
		return null;

	}

	/**
	 * get get请求,参数为对象要转成json字符串, String result = doGet(url, String.valueOf(jsonObject));
	 * 
	 * @param url 请求地址
	 */
	public JSONObject getAppJson(String url) throws IOException {
		String str = HttpUtil.doGet(url, this.proxy);
		LOGGER.info("getAppJson-result：" + str);

		try {
			// Same parse handling as the POST variant: a non-JSON response gives null, not an
			// exception.
			return JSONObject.parseObject(str);
		} catch (Exception e) {
			LOGGER.error("getAppJson-Exception:" + str, e);
		}
		return null;
	}

	/**
	 * 账号统一登录获取token
	 * 
	 * @param orgId
	 * @return
	 * @throws IOException
	 */
	public String getAccessToken(Long orgId) throws IOException {
		// The key joins prefix, config type and org id, e.g.
		// "bds_aws_fpy_token:dim_imc_config_fpy:100". A null orgId gives the segment "null", which
		// all org-less calls share.
		String key = TOKEN_CACHE + configType + ":" + orgId;
		String token = CacheHelper.get(key);
		if (StringUtils.isNotEmpty(token)) {
			return token;
		}

		// Reached only on a cache miss, so the credentials are read at most once per ten-minute
		// token lifetime per key.
		JSONObject configResult = getAwsConfig(orgId);

		if (configResult == null) {
			LOGGER.error("当前组织未配置发票云接口参数，请先配置发票云接口参数");

			throw new MsgException("0001",
					ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数", "AwsFpyService_2", "imc-rim-common", new Object[0]));
		}

		String clientId = configResult.getString("client_id");
		String clientSecret = configResult.getString("client_secret");
		String encrypt_key = configResult.getString("encrypt_key");

		// 从后台获取token
		String access_token = getAccessToken(clientId, clientSecret);

		// Only non-empty tokens are cached. The encryption key is stored under the token itself,
		// so encryptByToken can find it from the token alone, and both entries expire together
		// after 600 seconds.
		if (StringUtils.isNotEmpty(access_token)) {
			CacheHelper.put(key, access_token, CACHE_TIME_OUT);
			CacheHelper.put("bds_encrypt_key:" + access_token, encrypt_key, CACHE_TIME_OUT);
		}

		return access_token;
	}

	/**
	 * 从发票云后台获取token
	 * 
	 * @param clientId
	 * @param clientSecret
	 * @return
	 * @throws IOException
	 */
	public String getAccessToken(String clientId, String clientSecret) throws IOException {
		JSONObject param = new JSONObject();

		// The sign is the MD5 hex of clientId, clientSecret and the millisecond timestamp joined
		// in that order. The timestamp is sent alongside it, while the secret itself is never
		// sent.
		String timestamp = String.valueOf(System.currentTimeMillis());
		// clientId、clientSecret与timestamp拼接后做md5得到
		String sign = MD5.md5Hex(clientId + clientSecret + timestamp);

		String url = baseUrl + "/base/oauth/token";

		param.put("client_id", clientId);
		param.put("sign", sign);
		param.put("timestamp", timestamp);

		long startTime = System.currentTimeMillis();

		LOGGER.info("请求发票云token:" + url + " param:" + param.toJSONString());

		JSONObject resultObj;

		// In unit-test mode a fixed success response replaces the HTTP call.
		if (BdsConfigContant.isUnitTest()) {
			String result = "{\"errcode\":\"0000\",\"description\":\"操作成功\",\"data\":null,\"traceId\":null,\"access_token\":\"<ACCESS_TOKEN>\",\"token_type\":\"bearer\",\"expires_in\":129600,\"scope\":null}";
			resultObj = JSONObject.parseObject(result);
		} else {
			resultObj = postAppJson(url, param.toJSONString());
		}

		LOGGER.info("请求发票云token 耗时：{}", (System.currentTimeMillis() - startTime));

		// Only errcode "0000" counts as success. Any other code is thrown as a MsgException
		// carrying that code, which the request methods convert into an error result.
		if ("0000".equals(resultObj.get("errcode"))) {
			return resultObj.getString("access_token");
		} else {
			LOGGER.info("请求发票云token失败:" + resultObj);

			throw new MsgException(resultObj.getString("errcode"),
					"发票云token获取失败" + resultObj.getString("description"));
		}
	}

	/**
	 * 从配置表中获取密钥
	 * 
	 * @param orgId
	 * @return client_id、client_secret
	 */
	public JSONObject getAwsConfig(Long orgId) {

		// 如果type为1则使用全局配置
		JSONObject globalConfig = getGlobalConfig();
		// Type "1" makes the global settings override any per-org database row.
		if (globalConfig != null) {
			if ("1".equals(globalConfig.get("type"))) {
				return globalConfig;
			}
		}

		// The org filter is built only when orgId is given; the enable filter always applies, and
		// queryOne yields a single enabled configuration row.
		QFilter filter = null;
		if (orgId != null) {
			filter = new QFilter("org", "=", orgId);
		}
		boolean enable = true;
		QFilter enableQFilter = new QFilter("enable", "=", enable);

		DynamicObject configResult = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg",
				"taxregnum,firmname,client_id,client_secret,encrypt_key", new QFilter[] { filter, enableQFilter });

		// A database row supplies only the trimmed credentials and encryption key, without type,
		// baseUrl or proxy.
		if (configResult != null) {
			JSONObject result = new JSONObject();
			result.put("client_id", StringUtils.trim(configResult.getString("client_id")));
			result.put("client_secret", StringUtils.trim(configResult.getString("client_secret")));
			result.put("encrypt_key", StringUtils.trim(configResult.getString("encrypt_key")));
			return result;
		}
		// With no enabled row, the global configuration is used instead.
		return globalConfig;
	}

	/**
	 * 获取全局配置
	 * 
	 * @return 全局配置
	 */
	public JSONObject getGlobalConfig() {
		return globalConfig;
	}

	/**
	 * 通过获得后连接
	 * 
	 * @param type 接口类型
	 * @param token token
	 * @return
	 */
	public String getUrl(String type, String token) {
		this.msgType = type;

		String path = AwsFpyEnum.getUrl(type);
		// A path that already has a query string gets "&access_token=", and any other path gets
		// "?access_token="; for example "/a?x=1" becomes baseUrl + "/a?x=1&access_token=T".
		if (StringUtils.contains(path, "?")) {
			return (this.baseUrl + path + "&access_token=" + token);
		}
		return this.baseUrl + path + "?access_token=" + token;
	}

	public String getUrl(String type) {
		// Builds the same URL without any token attached.
		return this.baseUrl + AwsFpyEnum.getUrl(type);
	}

	/**
	 * 使用token加密参数
	 * 
	 * @param content
	 * @param token
	 * @return
	 */
	public String encryptByToken(String content, String token) {

		// 加密密钥
		String encryptkey = CacheHelper.get("bds_encrypt_key:" + token) + "";

		// The key must be exactly 16 characters. Any other length, including a missing cache
		// entry, is logged and returns an empty string instead of throwing. A key of 16 multi-byte
		// characters passes this check but yields more than 16 bytes, so cipher setup then fails
		// with a MsgException.
		if (encryptkey.length() != 16) {
			LOGGER.error("发票云请求参数加密错误：" + encryptkey.length());
			return "";
		}
		try {

			byte[] raw = encryptkey.getBytes(StandardCharsets.UTF_8.name());

			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

			// The cipher transformation is assembled from this char array, prefixed with "AES/".
			char[] c = new char[] { 'E', 'C', 'B', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g' };

			Cipher cipher = Cipher
					.getInstance("AES" + "/" + String.valueOf(c));

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypte_rs = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8.name()));

			Base64 base64 = new Base64();
			// The ciphertext is Base64-encoded so it can be posted as a text body.
			return base64.encodeToString(encrypte_rs);
		} catch (Exception e) {
			LOGGER.error("请求发票云参数加密失败", e);
			// Crypto failures are thrown as a MsgException, which postEncryptAppJson catches and
			// returns as an error result.
			throw new MsgException(e,
					ResManager.loadKDString("请求发票云参数加密失败", "AwsFpyService_4", "imc-rim-common", new Object[0]));
		}
	}

	/**
	 * aes加密数据
	 * 
	 * @param content    要加密的数据
	 * @param encryptkey 密钥
	 * @return 加密后字符串
	 */
	public String encrypt(String content, String encryptkey) {

		// Same algorithm as encryptByToken, but the caller supplies the key; a null key throws
		// before the try block.
		if (encryptkey.length() != 16) {
			LOGGER.error("发票云请求参数加密错误：" + encryptkey.length());
			return "";
		}
		try {

			byte[] raw = encryptkey.getBytes(StandardCharsets.UTF_8.name());

			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

			char[] c = new char[] { 'E', 'C', 'B', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g' };

			Cipher cipher = Cipher
					.getInstance("AES" + "/" + String.valueOf(c));

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypte_rs = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8.name()));

			Base64 base64 = new Base64();
			return base64.encodeToString(encrypte_rs);
		} catch (Exception e) {
			LOGGER.error("请求发票云参数加密失败", e);
			throw new MsgException(e,
					ResManager.loadKDString("请求发票云参数加密失败", "AwsFpyService_4", "imc-rim-common", new Object[0]));
		}
	}

	public String getProxy() {
		return proxy;
	}

	/**
	 * Returns the first non-null value among the keys, in order. An empty string counts as found
	 * and stops the search, and null is returned when no key matches.
	 */
	public static String getValue(Map<String, String> map, String... keys) {
		for (String key : keys) {
			String value = map.get(key);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
	
	
	
	/**
	 * 一个httpclient 的post请求，form-Data格式,传输文件。
	 * 
	 * @param url        请求地址
	 * @param headerMap  请求头
	 * @param inputs     文件流
	 * @param fileNames  文件名称
	 * @param bodyMap    其他参数
	 * @return
	 */
	public JSONObject postFormDataForFile(String url, Map<String,String> headerMap,InputStream inputs, String fileNames, Map<String, Object> bodyMap) {
	    String str = null;
		try {
			// Any failure, from the upload or from parsing, is logged with the raw response and
			// null is returned.
			str = HttpUtil.postFormData(url, this.proxy, headerMap,inputs, fileNames, bodyMap);
			return JSONObject.parseObject(str);
		} catch (Exception e) {
			LOGGER.error("postFormDataFile-Exception:" + str, e);
		}
		return null;   
	}

}
