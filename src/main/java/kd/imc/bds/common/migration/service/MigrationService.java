/*
 * Fetches an access token for the migration data source and builds the data URL from it, using
 * fields read from the source record.
 */
package kd.imc.bds.common.migration.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.utils.HttpUtil;

public class MigrationService {

    private static final Log logger = LogFactory.getLog(MigrationService.class);


    /**
     * 第一步，发请求获取Token值，将返回结果处理
     *
     * @return String
     */
    public static String getAccessToken(DynamicObject dataSource) throws IOException {
        String tokenRequestUrl = dataSource.getString("token_request_url");
        String tokenRequestParam = dataSource.getString("token_request_param");

        String resultStr = "";

        logger.info("影像数据迁移-获取token请求地址：{}", tokenRequestUrl);

        // tokenRequestParam is posted as the JSON body to token_request_url.
        resultStr = HttpUtil.doPostJson(tokenRequestUrl, null, null, tokenRequestParam);

        // An empty or null response is returned as it is, without parsing.
        if (StringUtils.isEmpty(resultStr)) {
            return resultStr;
        }

        // 按 token_response_param 中以"."分隔的路径逐层提取token值
        String token = "";

        logger.info("影像数据迁移-获取token请求结果长度：{}", resultStr.length());
        JSONObject tokenResult = JSON.parseObject(resultStr);
        String tokenResponseParam = dataSource.getString("token_response_param");
        // token_response_param is a dotted path; for "data.token" the code reads the object "data"
        // and then its string "token".
        String[] tokenResponseParams = tokenResponseParam.split("\\.");
        if (tokenResponseParams.length == 1) {
            token = tokenResult.getString(tokenResponseParam);
            return token;
        }
        JSONObject tokenJSON = tokenResult;
        for (int i=0;i<tokenResponseParams.length-1;i++) {
            // If a path segment is missing, getJSONObject returns null and the next step throws
            // NullPointerException.
            tokenJSON = tokenJSON.getJSONObject(tokenResponseParams[i]);
        }
        token = tokenJSON.getString(tokenResponseParams[tokenResponseParams.length-1]);

        return token;
    }

    /**
     * 第二步，拼接请求对应的data_request_url接口的全路径
     *
     * @param token 凭证
     * @return String
     */
    public static String getTokenUrl(String token, DynamicObject dataSource) {
        String requestUrl = dataSource.getString("data_request_url");
        // Each "{token}" placeholder in data_request_url is replaced with the token.
        requestUrl = requestUrl.replace("{token}",token);
        return requestUrl;
    }
}
