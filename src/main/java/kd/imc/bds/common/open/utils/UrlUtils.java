/*
 * Builds URLs on the domain context base taken from UrlService. One is a token login link that
 * redirects to a target URL, and the other is a direct URL that ends in an event code. Both throw
 * MsgException with the FAIL code when the base is null.
 */
package kd.imc.bds.common.open.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.exception.MsgException;

public class UrlUtils {


	private static Log LOGGER = LogFactory.getLog(UrlUtils.class);

    /**
     * 获取免登认证链接
     * @param realUrl
     * @return
     */
	public static String getLoginUrl(String realUrl) {
		MsgException mse = null;
		String baseUrl = UrlService.getDomainContextUrl();
		if (baseUrl == null) {
			throw new MsgException(ErrorType.FAIL.getCode(), "getDomainContextUrl is empty");
		}

		StringBuilder sb = new StringBuilder();
		sb.append(baseUrl);
		sb.append("/accessTokenLogin.do?encode=true&");

		// The query string of the current request is copied as it is, so the login link carries
		// whatever parameters this call was made with.
		String queryString = RequestContext.get().getQueryString();
		sb.append(queryString);

		sb.append("&redirect=");
		try {
			sb.append(URLEncoder.encode(realUrl, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			LOGGER.info("【影像外部接口】格式转换报错：{}", e);
			mse = new MsgException(ErrorType.FAIL.getCode(), "url格式转换报错：" + e.getMessage());
		}
		if (mse != null) {
			throw mse;
		}
		return sb.toString();
	}


    /**
     * 获取指定URL
     * @param path
     * @return
     */
	public static String getRealUrl(String eventCode, String path) {
		String baseUrl = UrlService.getDomainContextUrl();
		if (baseUrl == null) {
			LOGGER.info("【影像外部接口】domain为空");
			throw new MsgException(ErrorType.FAIL.getCode(), "getDomainContextUrl is empty");
		}
		// The three parts are joined with no separator. For example, base /ierp, path /page?code=
		// and code X give /ierp/page?code=X.
		return baseUrl + path + eventCode;
	}

}
