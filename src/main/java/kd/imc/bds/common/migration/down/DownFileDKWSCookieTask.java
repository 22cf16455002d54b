/*
 * Talks to the imaging service for one DownFileDKWSTask. It obtains a view URL, a session cookie
 * and then document info, storing the cookie and view URL back on that task. getTokenUrl must run
 * first: it fetches the view URL, saves it as task.cookieUrl, calls getCookie to set task.cookie,
 * and returns a rewritten support URL. getFileInfo then uses that URL to get the dt and di values,
 * posts them with the cookie, and re-runs getCookie on task.cookieUrl once if the answer is not
 * "0000". Network and parse failures are rethrown as MsgException with code "9999".
 */
package kd.imc.bds.common.migration.down;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.migration.canstant.MIDKWSConstant;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.XmlUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DownFileDKWSCookieTask {

    private static Log logger = LogFactory.getLog(DownFileDKWSCookieTask.class);

    /**
     * Owning task. The code reads its base URL, item and config, and reads and writes its cookie
     * and cookieUrl fields.
     */
    private DownFileDKWSTask task;

    public static DownFileDKWSCookieTask getInstance(DownFileDKWSTask task){
        DownFileDKWSCookieTask instance = new DownFileDKWSCookieTask();
        instance.task = task;
        return instance;
    }

    /**
     * 获取文件dt、di.
     */
    String getFileInfo(String tokenUrl) {
        // Returned unchanged as "" when the token call yields no array or an empty one, so callers
        // must handle an empty result.
        String fileResult = "";
        //获取TOKEN
        String tokenResult = "";
        // When the system property hey.local.dev equals "2233", the built-in string replaces the
        // HTTP call. The same switch appears in each request method.
        if("2233".equals(System.getProperty("hey.local.dev"))){
            //测试数据
            tokenResult = "[ { \"CreatedTime\": \"638375726541230000\", \"ID\": \"b0c0b802-3a30-4b97-8f2a-bc5762179e98\" } ]";
        }else{
            tokenResult = HttpUtil.doGet(tokenUrl, "");
        }
        logger.info("【数据迁移】获取token，tokenUrl：{}，tokenResult：{}", tokenUrl, tokenResult);

        JSONArray arr = JSONArray.parseArray(tokenResult);
        if(arr != null && arr.size() > 0){
            //获取文件路径
            String fileInfoUrl = task.getBaseUrl() + MIDKWSConstant.FILE_INFO_PATH;
            JSONObject fileJson = new JSONObject();
            // The whole token array is sent under "cis" as a raw JSON body, which makes postForm
            // skip the form encoding.
            fileJson.put("cis",arr);
            if("2233".equals(System.getProperty("hey.local.dev"))){
                //测试数据
                fileResult = "{ \"displayMode\": \"center\", \"docList\": [ { \"title\": \"KDPBAP23-002532\", \"category\": [ { \"id\": \"638387707763475718-f9913b70-bbf6-4210-bf71-42d7ce6ed616\", \"type\": \"扫描件\", \"pageCount\": 5, \"di\": \"b0c0b802-3a30-4b97-8f2a-bc5762179e98\", \"dt\": \"638375726541230000\" } ] } ], \"errorCode\": \"0000\", \"description\": \"\" }";
            }else{
                Map<String, String> head = Maps.newHashMapWithExpectedSize(0);
                head.put("Cookie", task.cookie);
                fileResult = this.postForm(fileInfoUrl, Maps.newHashMapWithExpectedSize(0), fileJson.toJSONString(),head);
                //请求结果异常时，重新获取cookie后再请求一次
                if(StringUtils.isNotBlank(fileResult)){
                    JSONObject fileResultJson = JSONObject.parseObject(fileResult);
                    // Any errorCode other than "0000" triggers one cookie refresh from
                    // task.cookieUrl and one repeat of the same request. There is no further
                    // retry.
                    if(!"0000".equals(fileResultJson.get("errorCode"))){
                        this.getCookie(task.cookieUrl);
                        head.put("Cookie", task.cookie);
                        fileResult = this.postForm(fileInfoUrl, Maps.newHashMapWithExpectedSize(0), fileJson.toJSONString(),head);
                        // A blank response after the retry becomes an empty JSONObject, so the
                        // 1001 check below sees no errorCode and passes.
                        fileResultJson = StringUtils.isNotBlank(fileResult) ? JSONObject.parseObject(fileResult) : new JSONObject();
                    }
                    //报错为1001、有描述且docList为空时终止流程
                    if("1001".equals(fileResultJson.get("errorCode"))
                            && StringUtils.isNotBlank(fileResultJson.get("description"))
                            && fileResultJson.getJSONArray("docList").isEmpty()){
                        // Stops the flow only when all three conditions hold. For example,
                        // errorCode "1001" with a description and an empty docList throws. Any
                        // other non-"0000" result is returned to the caller as is.
                        throw new MsgException("9999",fileResultJson.getString("description"));
                    }
                }
            }

        }
        return fileResult;
    }

    String getTokenUrl(){
        String result = "";
        MsgException mse = null;
        // 获取授权
        String url = task.getBaseUrl() + MIDKWSConstant.VIEW_PATH_GETVIEWURL;
        String imageNo = task.item.getScanBillNo();
        String scanUserID= task.config.getUserId();
        Map<String, String> param = Maps.newHashMap();
        param.put("scanUserID", scanUserID);
        param.put("imageNo", imageNo);
        param.put("allowShowAnnotation", "true");
        param.put("allowHideMask", "true");
        param.put("allowEditAnnotationMask", "true");
        param.put("language", "zh-CN");
        if("2233".equals(System.getProperty("hey.local.dev"))){
            //测试数据
            result = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<string xmlns=\"http://PaperPark.WebService/services/IScanWebServiceImplService\">http://imaging.example:8182/X-Smart.DocumentReader/AuthenticationViewImage.ashx?DI=b0c0b802-3a30-4b97-8f2a-bc5762179e98&amp;DT=638375726541230000</string>";
        }else{
            // Form-encoded POST of the six parameters. The reply is XML whose "string" element
            // holds the view URL.
            result = this.postForm(url, param);
        }
        try{
            JSONObject xmlJson = XmlUtil.xml2Json(result);
            result = xmlJson.get("string").toString();
        }catch (Exception e){
            logger.info("【影像迁移】解析影像调阅url报错{}",result);
            logger.error(e);
            // The parse failure is kept and thrown after logging, so a reply without a "string"
            // element ends the call.
            mse = new MsgException("9999",e.getMessage());
        }
        if(mse != null){
            throw mse;
        }
        logger.info("【数据迁移】获取影像调阅界面请求url：{}，参数：{}，result：{}",url,JSONObject.toJSONString(param),result);
        // Saved so getFileInfo can fetch a fresh cookie from the same address later.
        task.cookieUrl = result;
        //先获取cookie
        this.getCookie(result);
        // Example: ".../AuthenticationViewImage.ashx?DI=a&DT=b" becomes
        // ".../API/Support.ashx?DI=a&DT=b&Type=getdocumentparameter". The cookie is fetched before
        // this rewrite, from the original view URL.
        result = result.replace("AuthenticationViewImage.ashx", "API/Support.ashx");
        //结尾增加Type=getdocumentparameter
        result = result + "&Type=getdocumentparameter";
        logger.info("【数据迁移】获取授权url：{}",result);
        return result;
    }

    //获取结果
    private String postForm(String url,Map<String, String> map) {
        // Sends an empty raw body and no extra headers, so the map is form-encoded.
        return this.postForm(url,map,"",Maps.newHashMapWithExpectedSize(0));
    }

    /**
     * Milliseconds. Used both for connecting and for leasing a connection from the pool, while
     * socketTimeout limits the wait for data.
     */
    private static int connectTimeout = 20000;
    private static int socketTimeout = 60000;

    /**
     * A non-blank paramStr is sent as a UTF-8 raw body and the map is ignored. Otherwise the map
     * entries become a UTF-8 url-encoded form, and a null map gives an empty form. A new client is
     * created and closed on every call.
     */
    private String postForm(String url,Map<String, String> map, String paramStr, Map<String, String> head) {
        String result = "";
        HttpPost httpPost = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        MsgException mse = null;
        try {

            client = HttpClients.createDefault();

            // 创建httppost
            httpPost = new HttpPost(url);
            if(StringUtils.isNotBlank(paramStr)){
                httpPost.setEntity(new StringEntity(paramStr, "utf-8"));
            }else{
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                if (map != null) {
                    for (Entry<String, String> entry : map.entrySet()) {
                        params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }
                }
                // 设置到请求的http对象中
                httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            }

            RequestConfig config = RequestConfig.custom().setConnectTimeout(connectTimeout)
                    .setConnectionRequestTimeout(connectTimeout).setSocketTimeout(socketTimeout).build();
            // 设置配置信息
            httpPost.setConfig(config);
            //设置头信息
            for (Entry<String, String> entry : head.entrySet()) {
                httpPost.addHeader(entry.getKey(), entry.getValue());
            }
            logger.info("【影像迁移】请信息：url：{}，参数map：{}，参数paramStr：{}", url, JSONObject.toJSONString(map), paramStr);
            // 获得响应
            response = client.execute(httpPost);

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                result = EntityUtils.toString(entity, "utf-8");
            }

            // 记得一定要关闭
            EntityUtils.consume(entity);
            logger.info("【影像迁移】结果：{}", result);
        } catch (Exception e) {
            logger.info("【影像迁移】post请求报错：{}", e);
            // Any exception, including one thrown while building the request, is held until the
            // response, request and client are released in finally, and then thrown.
            mse = new MsgException("9999", e.getMessage());
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    logger.info("【影像迁移】获取初始查看页面报错：{}", e);
                }
            }
            if (httpPost != null) {
                httpPost.abort();
                httpPost.releaseConnection();
            }
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    logger.info("【影像迁移】关闭连接报错：{}", e);
                }
            }
        }
        if (mse != null) {
            throw mse;
        }
        // Empty string when the response has no entity.
        return result;
    }

    /**
     * 访问调阅地址，获取ASP.NET_SessionId cookie并保存到任务中
     */
    public void getCookie(String url) {
        // Replaces task.cookie with a fixed value and makes no request.
        if("2233".equals(System.getProperty("hey.local.dev"))){
            task.cookie = "ASP.NET_SessionId=xwkqhpnpflckujn4xoehrt0v";
            return;
        }
        HttpGet httpGet = null;
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        MsgException mse = null;
        try {
            // 存储cookie信息
            CookieStore cookieStore = new BasicCookieStore();
            httpGet = new HttpGet(url);
            client = HttpClients.custom().setDefaultCookieStore(cookieStore).build();
            response = client.execute(httpGet);
            EntityUtils.consume(response.getEntity());

            // 获取cookie值
            List<Cookie> cookies = cookieStore.getCookies();
            String cookieSave = "";
            for (Cookie cookie : cookies) {
                // 只取asp.net_sessionid
                String name = cookie.getName();
                // The first ASP.NET_SessionId wins. If none is set, task.cookie becomes "", and
                // later requests send an empty Cookie header.
                if (StringUtils.equals(name, "ASP.NET_SessionId")) {
                    cookieSave = cookie.getName() + "=" + cookie.getValue();
                    break;
                }
            }
            task.cookie = cookieSave;
            logger.info("【影像迁移】获取cookie：{}", url);
        } catch (IOException e) {
            logger.info("【影像迁移】获取cookie报错：{}", e);
            // Only IOException is converted here. It is thrown after cleanup, leaving task.cookie
            // unchanged.
            mse = new MsgException("9999", e.getMessage());
        } finally {
            // 释放连接
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    logger.info("【影像迁移】关闭响应报错：{}", e);
                }
            }
            if (httpGet != null) {
                httpGet.abort();
                httpGet.releaseConnection();
            }
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    logger.info("【影像迁移】关闭连接报错：{}", e);
                }
            }
        }
        if (mse != null) {
            throw mse;
        }
    }
}
