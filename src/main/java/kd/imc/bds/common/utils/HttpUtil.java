/*
 * Builds Apache HttpClient instances with set timeouts, redirect handling and an optional
 * "host:port" proxy, and uses them to send GET, raw POST, JSON POST and multipart form POST
 * requests that return the response body as a string. Each request method builds a new client
 * through getConnection. The POST methods add the current RequestContext tenant and trace ids as
 * headers. They turn failures into a MsgException that is thrown only after the response and
 * request are released: code 1022 for connect or read timeouts, 1021 for other errors. replaceUrl
 * rewrites URL substrings using JSON rules read from the rim_config url_replace setting.
 */
package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.open.exception.MsgException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

    /**
     * Default timeouts in milliseconds, used by every overload that takes no timeout arguments: 20
     * s to open a connection and 60 s of inactivity while waiting for data.
     */
    private static Log logger = LogFactory.getLog(HttpUtil.class);
    private static int connectTimeout = 20000;
    private static int socketTimeout = 60000;

    public static CloseableHttpClient getConnection(String proxy, boolean redirectsEnabled) {
        return getConnection(proxy, redirectsEnabled, connectTimeout, socketTimeout);
    }

    public static CloseableHttpClient getConnection(String proxy) {
        return getConnection(proxy, true, connectTimeout, socketTimeout);
    }

    /**
     * connectionRequestTimeout of 1200000 ms (20 minutes) limits how long a request waits to lease
     * a connection from the client's pool; connectTime and readTime are passed through in
     * milliseconds.
     */
    public static CloseableHttpClient getConnection(String proxy, boolean redirectsEnabled, int connectTime, int readTime) {
        int connectionRequestTimeout = 1200000;
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(connectionRequestTimeout)
                .setConnectTimeout(connectTime).setSocketTimeout(readTime).setRedirectsEnabled(redirectsEnabled).build();
        HttpClientBuilder httpClientBuilder = HttpClients.custom().setDefaultRequestConfig(requestConfig);

        if (StringUtils.isNotEmpty(proxy)) {
            String[] values = proxy.trim().split(":");
            if (values.length < 2) {
                throw new KDBizException("代理配置格式错误");
            }
            HttpHost httpHost = new HttpHost(values[0], Integer.parseInt(values[1]));
            httpClientBuilder.setProxy(httpHost);
        }

        return httpClientBuilder.build();
    }

    /**
     * URL parsing happens in getHttpGet before any connection is made, so a malformed URL surfaces
     * as MsgException 0009 rather than null. After that, the body is returned only for status 200;
     * any other status, or an IOException, is logged and gives null.
     */
    public static String doGet(String url, String proxy) {
        HttpGet httpGet = getHttpGet(url);
        HttpClient httpclient = getConnection(proxy);
        CloseableHttpResponse response = null;

        try {
            response = (CloseableHttpResponse) httpclient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // 从状态行中获取状态码，判断请求是否成功
            if (statusCode == 200) {
                HttpEntity resEntity = response.getEntity();
                String result = EntityUtils.toString(resEntity);
                EntityUtils.consume(resEntity);
                return result;
            }
            logger.info("doGet:{},{}", url, statusCode);
        } catch (IOException e) {
            logger.error("Failed to post get.", e);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                logger.error("", e);
            }
            // abort runs after the response is closed so that any connection still tied to this
            // request is dropped rather than handed back for reuse.
            try {
                httpGet.abort();
                httpGet.releaseConnection();
            } catch (Exception e) {
                logger.error("", e);
            }
        }

        return null;
    }

    /**
     * post请求
     *
     * @param url        请求地址
     * @param proxy      代理
     * @param headers    头部参数
     * @param httpEntity 请求体
     * @return 返回String
     * @throws IOException
     */
    public static String doPost(String url, String proxy, Map<String, String> headers, HttpEntity httpEntity, int connectTime, int readTime) throws IOException {
        // Unlike doGet and postFormData, the body is returned for any status code, error statuses
        // included, and an empty string is returned when the response has no entity. Timeouts
        // become MsgException 1022 and any other exception from sending or reading becomes 1021.
        long start = System.currentTimeMillis();
        HttpClient client = getConnection(proxy, true, connectTime, readTime);
        HttpPost post = new HttpPost(url);

        // Every request from this method is sent as HTTP/1.0.
        post.setProtocolVersion(HttpVersion.HTTP_1_0);
        CloseableHttpResponse response = null;
        String rs = "";
        BufferedReader in = null;
        MsgException mse = null;


        try {
            // Caller headers are set one by one, and setHeader overwrites an earlier value with
            // the same name. "Connection: close" is added only when no header map is given, so any
            // supplied map, even an empty one, drops that default.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String k = entry.getKey();
                    String v = entry.getValue();
                    post.setHeader(k, v);
                }
            } else {
                post.setHeader("Connection", "close");
            }
            // Tenant and trace ids are set after the caller's headers, so they replace any caller
            // value with the same names.
            RequestContext request = RequestContext.get();
            if (request != null) {
                post.setHeader("tenantId", request.getTenantId());
                post.setHeader("traceId", request.getTraceId());
            }
            post.setEntity(httpEntity);
            response = (CloseableHttpResponse) client.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                in = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8.name()));
                StringBuilder sb = new StringBuilder();
                String line = "";
                // Each line, the last included, ends with the platform separator, so a body
                // "a\r\nb" read on Linux becomes "a\nb\n".
                String NL = System.getProperty("line.separator");
                while ((line = in.readLine()) != null) {
                    sb.append(line).append(NL);
                }
                rs = sb.toString();
                EntityUtils.consume(entity);
            }

        } catch (ConnectTimeoutException e) {
            logger.info("请求超时，ConnectTimeout:{}ms-{}", connectTime, url);
            mse = new MsgException("1022", "请求连接超时,请稍后再试");
        } catch (SocketTimeoutException e) {
            logger.info("请求超时，SocketTimeout:{}ms-{}", readTime, url);
            mse = new MsgException("1022", "请求连接超时,请稍后再试");
        } catch (Exception e) {
            logger.error("doPost-Exception", e);
            mse = new MsgException("1021", "连接被拒绝");
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                logger.error("", e);
            }
            if (in != null) {
                in.close();
            }
            try {
                post.abort();
                post.releaseConnection();
            } catch (Exception e) {
                logger.error("", e);
            }
        }
        // The stored exception is thrown only here, after the finally block has closed the
        // response and reader and released the request.
        if (mse != null) {
            throw mse;
        }
        // The whole response body is written to the info log along with the elapsed time.
        logger.info("HttpUtil-doPost:" + url + " proxy:" + proxy + " 耗时：" + (System.currentTimeMillis() - start) + "，结果：" + rs);
        return rs;
    }

    /**
     * post请求
     *
     * @param url        请求地址
     * @param proxy      代理
     * @param headers    头部参数
     * @param httpEntity 请求体
     * @return 返回String
     * @throws IOException
     */
    public static String doPost(String url, String proxy, Map<String, String> headers, HttpEntity httpEntity) throws IOException {
        return doPost(url, proxy, headers, httpEntity, connectTimeout, socketTimeout);
    }

    /**
     * post请求
     *
     * @param url    请求地址
     * @param proxy  代理
     * @param headers 头部参数
     * @param body     请求体
     * @return 返回String
     */
    public static String doPostJson(String url, String proxy, Map<String, String> headers, String body, int connectTime, int readTime) throws IOException {
        // A missing map is replaced by a new HashMap, so doPost always receives non-null headers
        // and never adds its "Connection: close" default. A caller's map is changed in place: the
        // Content-Type and Accept values are overwritten.
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        // The JSON text is encoded as UTF-8, and the Content-Type set above carries no charset
        // parameter.
        StringEntity postingString = new StringEntity(body, StandardCharsets.UTF_8.name());
        return doPost(url, proxy, headers, postingString, connectTime, readTime);
    }

    /**
     * post请求
     *
     * @param url    请求地址
     * @param proxy  代理
     * @param headers 头部参数
     * @param body     请求体
     * @return 返回String
     */
    public static String doPostJson(String url, String proxy, Map<String, String> headers, String body) throws IOException {
        return doPostJson(url, proxy, headers, body, connectTimeout, socketTimeout);
    }

    /**
     * post请求
     *
     * @param url         请求地址
     * @param proxy       代理
     * @param headers     头部参数
     * @param inputStream post请求中的流
     * @param fileName    post请求中的文件名
     * @param bodyMap        文本类型表单数据
     * @return 返回String
     */
    public static String postFormData(String url, String proxy, Map<String, String> headers, InputStream inputStream, String fileName, Map<String, Object> bodyMap) throws Exception {
        return postFormData(url, proxy, headers, inputStream, fileName, bodyMap, connectTimeout, socketTimeout);
    }

    /**
     * Only a 200 response yields a body; any other status returns null. The supplied stream
     * becomes a part named "file" and is closed in the finally block, so callers cannot reuse it
     * afterwards. In bodyMap, null values are skipped and byte[] values become binary parts that
     * reuse fileName. Other values are cast to String, so a value of any other type fails with
     * ClassCastException and is reported as 1021.
     */
    public static String postFormData(String url, String proxy, Map<String, String> headers, InputStream inputStream, String fileName, Map<String, Object> bodyMap, int connectionTimeout, int readTimeout) throws Exception {
        long start = System.currentTimeMillis();
        logger.info("postFormData:{}:{},proxy:{}", start, url, proxy);
        Boolean redirectsEnabled = Boolean.TRUE;
        HttpClient httpclient = getConnection(proxy, redirectsEnabled, connectionTimeout, readTimeout);
        HttpPost httppost = new HttpPost(url);

        CloseableHttpResponse response = null;
        String s = null;
        MsgException mse = null;

        try {
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    httppost.setHeader(entry.getKey(), entry.getValue());
                }
            }
            RequestContext request = RequestContext.get();
            if (request != null) {
                httppost.setHeader("tenantId", request.getTenantId());
                httppost.setHeader("traceId", request.getTraceId());
            }
            try {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                if (inputStream != null) {
                    builder.addBinaryBody("file", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);

                }
                if (bodyMap != null) {
                    for (Map.Entry<String, Object> entry : bodyMap.entrySet()) {
                        if (entry.getValue() == null) {
                            continue;
                        }
                        if (entry.getValue() instanceof byte[]) {
                            builder.addBinaryBody(entry.getKey(), (byte[]) entry.getValue(), ContentType.MULTIPART_FORM_DATA, fileName);
                        } else {
                            builder.addTextBody(entry.getKey(), (String) entry.getValue());
                        }
                    }
                }

                HttpEntity entity = builder.build();

                httppost.setEntity(entity);

                response = (CloseableHttpResponse) httpclient.execute(httppost);

                int statusCode = response.getStatusLine().getStatusCode();
                logger.info("postFormData:{},{},{}ms,statusCode:{},proxy:{}", start, url, System.currentTimeMillis() - start, statusCode, proxy);
                if (statusCode == 200) {
                    HttpEntity resEntity = response.getEntity();
                    s = EntityUtils.toString(resEntity);
                    EntityUtils.consume(resEntity);
                }
            } catch (ConnectTimeoutException e) {
                logger.info("请求超时，ConnectTimeout:{}ms-{}", connectionTimeout, url);
                mse = new MsgException("1022", "请求连接超时,请稍后再试");
            } catch (SocketTimeoutException e) {
                logger.info("请求超时，SocketTimeout:{}ms-{}", readTimeout, url);
                mse = new MsgException("1022", "请求连接超时,请稍后再试");
            }
        } catch (MsgException e) {
            throw e;
        } catch (Exception e) {
            logger.info("postFormData:{} exception:{}-" + e, start, url);
            mse = new MsgException("1021", "连接被拒绝");
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                logger.error("", e);
            }
            try {
                httppost.abort();
                httppost.releaseConnection();
            } catch (Exception e) {
                logger.error("", e);
            }
            // Errors while closing the caller's stream are ignored so that they cannot hide the
            // request's result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        if (mse != null) {
            throw mse;
        }
        return s;
    }


    /**
     * URIBuilder parses the string and rebuilds the URI. A syntax error, such as an unescaped
     * space, becomes MsgException 0009, and the message includes the URL.
     */
    public static HttpGet getHttpGet(String url) {
        URIBuilder bulider = null;
        HttpGet httpGet = null;
        try {
            bulider = new URIBuilder(url);
            httpGet = new HttpGet(bulider.build());
        } catch (URISyntaxException e) {
            throw new MsgException(e, "0009", "url错误:" + url);
        }
        return httpGet;
    }

    private static String replaceUrl(String fileUrl, JSONObject config) {
        try {
            String replaceTo = config.getString("replaceTo");
            Object beReplaced = config.get("beReplaced");
            if (beReplaced instanceof List) {
                JSONArray array = config.getJSONArray("beReplaced");
                for (int i = 0; i < array.size(); i++) {
                    fileUrl = fileUrl.replace(array.getString(i), replaceTo);
                }
            } else {
                if (beReplaced != null) {
                    fileUrl = fileUrl.replace(beReplaced.toString(), replaceTo);
                }
            }
        } catch (Exception e) {
            logger.error("替换url错误{}:{}", config, fileUrl);
        }
        return fileUrl;
    }

    /**
     * An empty setting leaves the URL unchanged. A JSON array of rule objects is applied in array
     * order, each rule working on the previous result. A single object is applied once. A parse
     * error is logged and the URL is returned with whatever was replaced before the error.
     */
    public static String replaceUrl(String fileUrl) {
        String urlReplace = ImcConfigUtil.getValue("rim_config", "url_replace");
        if (StringUtils.isNotEmpty(urlReplace)) {
            try {
                Object obj = JSONObject.parse(urlReplace);
                if (obj instanceof List) {
                    JSONArray array = JSONArray.parseArray(urlReplace);

                    for (int i = 0; i < array.size(); i++) {
                        fileUrl = replaceUrl(fileUrl, array.getJSONObject(i));
                    }
                } else {
                    fileUrl = replaceUrl(fileUrl, JSONObject.parseObject(urlReplace));
                }
            } catch (Exception e) {
                logger.error("替换url错误{}:{}", urlReplace, fileUrl);
            }
        }
        return fileUrl;
    }

}
