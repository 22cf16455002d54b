/*
 * Turns stored attachment paths into URLs a client can open for preview or download. Each URL
 * builder decodes a path-plus-auth string through the platform decode service, keeps http
 * addresses as they are, lets UrlService add the context path otherwise, and passes the result
 * through getCsPath. getCsPath appends the session's kd_cs_ticket, the account id and, when the
 * PDF download button is hidden, a toolbar fragment. Excel and WPS previews come from an HTTP GET
 * to a preview service whose JSON reply must carry status "success". Every method that reads the
 * session, the account or the context path needs a live RequestContext.
 */
package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.DraggableTreeConstant;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class UrlServiceUtils {

    private final static Log logger = LogFactory.getLog(UrlServiceUtils.class);

    /**
     * 获取附件预览路径
     */
    public static String getAttachmentPreviewUrl(String path) {
        // Steps: URL-encode a stored path, decode it, build the platform preview URL, switch to
        // the external Excel preview when configured, then add the ticket.
        try {
            // An http address is handed back as it is below, so only a stored path is encoded.
            if (path != null && !path.startsWith("http")) {
                path = URLEncoder.encode(path, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            logger.info("格式转换报错：", e);
        }
        logger.info("解密前的地址：" + path);
        if (StringUtils.isNotEmpty(path)) {
            if (path.startsWith("http")) {
                // http地址不需要解析 直接返回
                return getCsPath(path);
            }
            // path+auth加密串格式的地址，需要将前面的附件url进行解析，转成方便客户端访问的格式
            String afterDecodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
            logger.info("解密后的地址：" + afterDecodePath);
            if (afterDecodePath.startsWith("http")) {
                // http地址不需要解析 直接返回
                return getCsPath(afterDecodePath);
            }
            // 方便客户端访问的路径，需要加context path
            String previewPath = UrlService.getAttachmentPreviewUrl(afterDecodePath);
            // An empty previewByWPS setting means WPS is off; only then do .xls/.xlsx previews, or
            // every preview when previewByPlatform is "1", go to the external preview service.
            String previewByWPS = ImcConfigUtil.getValue("bds_config", "previewByWPS");
            boolean previewByPlatform = "1".equals(ImcConfigUtil.getValue("bds_config", "previewByPlatform"));
            // excel用平台自带预览
            if (StringUtils.isEmpty(previewByWPS) && (previewPath.endsWith("xls") || previewPath.endsWith("xlsx") || previewByPlatform)) {
                // If that service fails or does not report success this becomes "", and getCsPath
                // leaves an empty string as it is, so the caller receives "".
                previewPath = getExcelPreviewUrl(previewPath);
            }
            return getCsPath(previewPath);
        }
        // Reached only for a null or empty path, which is returned unchanged.
        return path;
    }


    /**
     * 附件预览地址
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String path) {
        Map<String, String> map = new HashMap<>(2);
        // The map carries "url", "previewType", "contextPath" and, for non-default preview types,
        // "replaceurl".
        String previewType = getPreviewType();
        String url = getPreviewUrl(path);
        map.put("url", url);
        map.put("previewType", previewType);
        // An Excel file under the default type "0" is moved to type "2", so it takes the same
        // branch below as any other non-default type.
        if ("0".equals(previewType) && isExcel(path)) {
            map.put("previewType", "2");
        }
        if (!"0".equals(map.get("previewType"))) {
            // Only the "replaceurl" entry takes this setting; the "url" entry already holds the
            // preview URL built above.
            url = ImcConfigUtil.getValue("rim_fpzs", "preview_replaceurl");
            if (!StringUtils.isEmpty(url)) {
                map.put("replaceurl", url);
            }
        }
        map.put("contextPath", RequestContext.get().getClientFullContextPath());
        logger.info("附件预览地址{}", map);
        return map;
    }

    /**
     * A path with an extension is judged by its ending alone, e.g. "a.pdf" is false with no
     * lookup. A path with no dot is treated as an attachment id and resolved through
     * FileUtils.getRealPath, so an id resolving to "x/report.xlsx" gives true.
     */
    private static boolean isExcel(String path) {
        if (path == null) {
            return false;
        }
        if (!path.endsWith("xls") && !path.endsWith("xlsx")) {
            if (!path.contains(".")) {
                //存在附件id 判断附件真实类型
                String realPath = FileUtils.getRealPath(path);
                return realPath.endsWith("xls") || realPath.endsWith("xlsx");
            } else {
                return false;
            }

        }
        return true;
    }

    /**
     * Same handling as getAttachmentPreviewUrl but without the URL-encoding step or the Excel
     * redirect, so the result is the platform preview URL with the ticket added.
     */
    private static String getPreviewUrl(String path) {
        if (StringUtils.isNotEmpty(path)) {
            if (path.startsWith("http")) {
                // http地址不需要解析 直接返回
                return getCsPath(path);
            }
            // path+auth加密串格式的地址，需要将前面的附件url进行解析，转成方便客户端访问的格式

            String afterDecodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);

            if (afterDecodePath.startsWith("http")) {
                // http地址不需要解析 直接返回
                return getCsPath(afterDecodePath);
            }
            // 方便客户端访问的路径，需要加context path
            String previewPath = UrlService.getAttachmentPreviewUrl(afterDecodePath);
            return getCsPath(previewPath);
        }
        return path;
    }

    /**获取附件真实地址
     * @param path 源地址
     */
    public static String getAttachRealPath(String path){
        // Only a path without a dot is looked up as an attachment id. An empty lookup result falls
        // back to the input. path must not be null, because contains is called on it.
        String realPath = path;
        if (!path.contains(".")){
            //存在附件id 判断附件真实类型
            realPath = FileUtils.getRealPath(path);
            logger.info("附件的真实地址为：{}",realPath);
            if (StringUtils.isEmpty(realPath)){
                realPath = path;
            }
        }
        return realPath;
    }




    /**
     * 调用预览服务获取excel预览地址
     */
    public static String getExcelPreviewUrl(String path) {
        // Returns "" rather than null when the service call fails or its status is not success.
        JSONObject param = getExcelPreviewUrl0(path);
        String result = "";
        if (param != null) {
            result = param.getString("url");
        }
        return result;
    }

    /**
     * Sends a GET to the given URL with the current global session id added as access_token, reads
     * the whole body as UTF-8 and parses it as JSON. The JSON comes back only when its status
     * field is "success". Any exception or other status gives null. The reader and the client are
     * closed in finally whether or not the call worked.
     */
    public static JSONObject getExcelPreviewUrl0(String path) {
        BufferedReader in = null;
        CloseableHttpClient httpClient = null;
        try {
            // 日志中不输出access_token
            String logPath = path;
            // The token is joined with "&", so the incoming path must already hold a query string.
            path += "&access_token=" + RequestContext.get().getGlobalSessionId();
            HttpGet httpGet = getHttpGet(path);
            httpGet.setHeader("Content-Type", "application/json");
            logger.info("调用URL{}", logPath);
            // 创建Client
            httpClient = HttpClients.createDefault();
            HttpResponse response = httpClient.execute(httpGet);
            // 获取响应实体
            HttpEntity entity = response.getEntity();
            // 获取响应信息
            logger.info("返回状态码{}", response.getStatusLine());

            // 获取流，创建读取流
            in = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
            String line = null;
            StringBuilder responseSB = new StringBuilder();
            // 文件流写入内存（StringBuilder）
            while ((line = in.readLine()) != null) {
                responseSB.append(line);
            }
            logger.info("返回消息{}", responseSB);
            JSONObject resultJson = JSONObject.parseObject(responseSB.toString());
            if (StringUtils.equals(resultJson.getString("status"), "success")) {
                return resultJson;
            }
        } catch (Exception e) {
            logger.error("获取excel报错查看地址报错：", e);
        } finally {
            try {
                if (in != null) {
                    //关闭流
                    in.close();
                }
            } catch (IOException e) {
                logger.error("获取excel，关闭流报错：", e);
            }
            try {
                if (httpClient != null) {
                    //关闭连接
                    httpClient.close();
                }
            } catch (IOException e) {
                logger.error("获取excel，关闭连接报错：", e);
            }
        }
        return null;

    }



    /**
     * A malformed URL is turned into an unchecked KDException with code 0009 and the URL in its
     * message, so callers need no URISyntaxException handling.
     */
    public static HttpGet getHttpGet(String url) {
        URIBuilder bulider = null;
        HttpGet httpGet = null;
        try {
            bulider = new URIBuilder(url);
            httpGet = new HttpGet(bulider.build());
        } catch (URISyntaxException e) {
            throw new KDException(new ErrorCode("0009", "url错误:" + url), e);
        }
        return httpGet;
    }

    /**
     * 返回的是解密后并且可以预览的文件流
     */
    public static InputStream getAttachmentDecodedStream(InputStream fileInputStream) {
        try {
            // A null stream comes back as null. If available() throws, the catch below returns the
            // stream that was passed in.
            if (fileInputStream == null) {
                return fileInputStream;
            }
            logger.info("解密前的流文件：" + fileInputStream.available());
            InputStream result = null;
            result = DecodeFileFactory.getDecodeService().getDecodeFileStream(fileInputStream);
            logger.info("解密后的流文件：" + result.available());
            return result;
        } catch (IOException e) {
            logger.error("获取流文件大小失败", e);
        }
        return fileInputStream;
    }

    public static String getCsPath(String path) {
        // The suffix is joined with "?" or "&" depending on whether the path already has a query.
        // A path that already holds kd_cs_ticket, or an empty one, is returned unchanged, so
        // repeated calls add the ticket only once. Example: "/ctx/preview.do" becomes
        // "/ctx/preview.do?kd_cs_ticket=T&accountId=A".
        if (StringUtils.isNotEmpty(path) && !path.contains("kd_cs_ticket")) {
            String csTicketSuffix = getCsTicketSuffix();
            if (path.contains("?")) {
                path += "&" + csTicketSuffix;
            } else {
                path += "?" + csTicketSuffix;
            }
            return path;
        }
        return path;
    }

    /**
     * 从session中获取kd_cs_ticket（kdCsrfToken）
     */
    public static String getCsTicketSuffix() {

        // The ticket is "" when there is no session id or the session has no attributes.
        String kdCsTicket = getCsrfToken(RequestContext.get().getGlobalSessionId());
        String kdCsTicketSuffix = "kd_cs_ticket=" + kdCsTicket;

        String accountId = RequestContext.get().getAccountId();
        if (StringUtils.isNotBlank(accountId)) {
            kdCsTicketSuffix += ("&accountId=" + accountId);
        }
        if (!BdsConfigContant.showPdfDownButton()) {
            // This piece starts a URL fragment, so the suffix must stay at the end of any URL it
            // is appended to; anything added later would fall inside the fragment.
            kdCsTicketSuffix += "&#toolbar=0";
        }
        return kdCsTicketSuffix;
    }

    /**
     * 获取当前用户的kdCsrfToken
     */
    public static String getCsrfToken(String sessionId) {
        String returnValue = "";
        if (StringUtils.isNotEmpty(sessionId)) {
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
            // Only the kdCsrfToken attribute is read from the session store. If the map lacks that
            // key, Map.get gives null.
            Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[]{"kdCsrfToken"});
            if (sessionInfo != null && sessionInfo.size() > 0) {
                returnValue = sessionInfo.get("kdCsrfToken");
            }
        }
        return returnValue;
    }


    /**
     * 获取预览方式
     */
    public static String getPreviewType() {
        // Resolution order: a non-empty rim_file_show previewtype setting wins. Next comes a
        // non-blank previewbuttongroup from bos_fileserverconfig, then the previewtype inside the
        // previewconfig JSON, where only "1" or "2" is taken. Any other value, or an exception,
        // leaves "0".
        String previewtype = "0";
        try {
            String type = ImcConfigUtil.getValue("rim_file_show", "previewtype");
            if (StringUtils.isNotEmpty(type)) {
                previewtype = type;
                return previewtype;
            }
            try {
                Map<String, Object> setting = SystemParamServiceHelper.loadPublicParametersFromCache("bos_fileserverconfig");
                if (!ObjectUtils.isEmpty(setting) && StringUtils.isNotBlank(setting.get("previewbuttongroup"))) {
                    return (String) setting.get("previewbuttongroup");
                }
            } catch (Throwable e) {
                logger.info("获取6.0预览类型错误" + e.getMessage());
            }
            Object setStr = SystemParamServiceHelper.loadPublicParameterFromCache("previewconfig");
            if (StringUtils.isNotBlank(setStr)) {
                Map<String, Object> setting = (Map<String, Object>) SerializationUtils
                        .fromJsonString(setStr.toString(), Map.class);
                if ("1".equals(setting.get("previewtype"))) {
                    previewtype = "1";
                }
                if ("2".equals(setting.get("previewtype"))) {
                    previewtype = "2";
                    return previewtype;
                }
            }
        } catch (Exception e) {
            logger.error("获取预览类型错误" + e.getMessage());
        }
        return previewtype;
    }

    /**
     * 下载地址
     */
    public static String getDownloadUrl(String path) {
        // Mirrors getPreviewUrl, but a decoded relative path goes through
        // UrlService.getAttachmentFullUrl to give a download address instead of a preview one.
        if (StringUtils.isNotEmpty(path)) {
            if (path.startsWith("http")) {
                // http地址不需要解析 直接返回
                return getCsPath(path);
            }
            // path+auth加密串格式的地址，需要将前面的附件url进行解析，转成方便客户端访问的格式
            String arfterDecodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);

            if (arfterDecodePath.startsWith("http")) {
                // http地址不需要解析 直接返回
                return getCsPath(arfterDecodePath);
            }
            // 方便客户端访问的路径，需要加context path
            String previewPath = UrlService.getAttachmentFullUrl(arfterDecodePath);
            return getCsPath(previewPath);
        }
        return path;
    }

    /**
     * 在url上附加编码后的token（带时间戳）
     */
    public static String encryptAcessToken(String url,String accessToken) throws UnsupportedEncodingException{
        // Example: token "t" at millis 1000 gives "t~~1000", Base64 "dH5+MTAwMA==", which is
        // URL-encoded to "dH5%2BMTAwMA%3D%3D" and added as the kdedcba parameter.
        String value = accessToken+"~~"+System.currentTimeMillis();

        Base64.Encoder encoder = Base64.getEncoder();
        String encodeValue = encoder.encodeToString(value.getBytes("UTF-8"));//Base64编码
        String flag = "&";
        // A URL with no "?" starts a query; otherwise the parameter joins the existing one with
        // "&".
        if(url != null && url.indexOf('?') == -1) {
            flag = "?";
        }
        return url + flag + "kdedcba=" + URLEncoder.encode(encodeValue,"UTF-8");
    }

    public static void withWpsAttachmentPreviewUrl(DraggableTreeConstant treeData , FileInfo fileInfo,String ext) {
        String value = ImcConfigUtil.getValue("bds_config", "previewByWPS");

        String fileUrl = fileInfo.getFileUrl();
        JSONObject wpsJson = null;
        // The service is called only when BdsConfigContant.containKey accepts the lowercased
        // extension against the previewByWPS setting and the file has a URL.
        if (BdsConfigContant.containKey(StringUtils.lowerCase(ext), value) && StringUtils.isNotEmpty(fileUrl)) {
            // Under unit tests a canned success reply is parsed instead of calling the preview
            // service.
            if(BdsConfigContant.isUnitTest()){
                // 单元测试时 用下面这个模拟地址
                wpsJson = JSONObject.parseObject("{\"support\":true,\"url\":\"https://filepreview.example/weboffice/office/f/a876b5c3eb4343b8822946f955d6fc15?_w_appid=APP_ID_PLACEHOLDER&_w_third_appid=APP_ID_PLACEHOLDER&_w_third_file_id=a876b5c3eb4343b8822946f955d6fc15&_w_tokentype=1&isPreview=1&isPrivate=1&route_key=33&simple&readonly&kdedcba=ACCESS_TOKEN_PLACEHOLDER&accountId=ACCOUNT_ID_PLACEHOLDER\",\"status\":\"success\",\"token\":\"WPS_TOKEN_PLACEHOLDER\"}");
            } else {
                String previewUrl = UrlService.getAttachmentPreviewUrl(fileUrl);
                wpsJson = getExcelPreviewUrl0(previewUrl);
            }
        }
        logger.info("withWps {} {} {} {}",ext,value, fileUrl, wpsJson);
        // On success the node gets the WPS token and URL and its display flag becomes "showOther".
        // With no reply, the tree node is left as it was.
        if (wpsJson != null ) {
            String wpsToken = wpsJson.getString("token");
            String wpsUrl = wpsJson.getString("url");
            treeData.setWpsToken(wpsToken);
            treeData.setDisplayFlag("showOther");
            treeData.setWpsUrl(wpsUrl);
        }
    }
}
