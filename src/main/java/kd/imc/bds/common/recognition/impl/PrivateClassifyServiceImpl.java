/*
 * Classifies a file by posting it to a locally configured endpoint and mapping the reply's data
 * onto MatchFileInfo, following the same steps as the AWS classifier but without a token.
 * intParamConfig must run before getTypeByFile, because privateUrl is empty until it does. That
 * method takes its argument, and a non-empty bds_config local_baseai_service_url overrides it.
 * Replies are validated, logged without filebase64 and handed to
 * AwsAutoClassifyService.setFileSnapshotInfo for PDF snapshots.
 */
package kd.imc.bds.common.recognition.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.model.MatchFileInfo;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.recognition.IAutoClassifyService;
import kd.imc.bds.common.recognition.IInitParamConfigService;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 基础文件分类服务
 */
public class PrivateClassifyServiceImpl implements IAutoClassifyService, IInitParamConfigService {

    private static final Log logger = LogFactory.getLog(PrivateClassifyServiceImpl.class);
    /**
     * Per-instance state written by intParamConfig and read on every classification, so one
     * configured instance keeps its endpoint across calls.
     */
    private String privateUrl = "";

    @Override
    public MatchFileInfo getTypeByFile(String fileUrl, String fileName) throws Exception {
        JSONObject result = null;
        long startTime = System.currentTimeMillis();
        String fileSuffix = AwsAutoClassifyService.getFileSuffix(fileUrl, fileName);
        String requestUrl = privateUrl;
        if ("pdf".equalsIgnoreCase(fileSuffix)) {
            // A URL without a query gets "?return_file=true" and one that already has a query gets
            // "&return_file=true".
            String part = StringUtils.contains(privateUrl, "?") ? "&" : "?";
            requestUrl += part + "return_file=true";
        }

        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))) {
            Map<String, String> headers = new HashMap<>(1);
            headers.put("client-platform", "common");
            // A failed post yields null here rather than an exception, and then the check below
            // handles it.
            result = postFormDataForFile(requestUrl, headers, fileInputStream, fileName, null);
            logger.info("【获取基础文件分类:本地服务】 result：{}", result);
        }
        logger.info("【获取基础文件分类】耗时：{}", System.currentTimeMillis() - startTime);
        // The data object must be present and non-empty, and is read only after the success check
        // passes.
        if (!ResultContant.isSuccess(result) || null == result.getJSONObject("data") || result.getJSONObject("data").isEmpty()) {
            throw new MsgException(ErrorType.GET_FILE_TYP_FAIL);
        }
        // Built before filebase64 is stripped for logging, so the snapshot step below still sees
        // the image data.
        MatchFileInfo matchFileInfo = result.getJSONObject("data").toJavaObject(MatchFileInfo.class);
        JSONObject readRet = new JSONObject();
        readRet.putAll(result);
        if (readRet.getJSONObject("data") != null) {
            readRet.getJSONObject("data").remove("filebase64");
        }
        logger.info("基础返回结果{}", readRet);

        // 设置文件快照信息
        AwsAutoClassifyService.setFileSnapshotInfo(matchFileInfo, fileUrl, fileName, fileSuffix);
        return matchFileInfo;
    }


    /**
     * 文件上传请求（使用输入流传输数据）
     *
     * @param url 请求URL
     * @param headers 请求头信息 (Map集合)
     * @param inputStream 文件输入流
     * @param fileName    文件名
     * @param bodyMap （服务适配情况可以传入空）
     * @return JSON数据对象，失败时返回null
     */
    public JSONObject postFormDataForFile(String url, Map<String, String> headers, InputStream inputStream, String fileName, Map<String, Object> bodyMap) {
        String result = null;
        try {
            result = HttpUtil.postFormData(url, "", headers, inputStream, fileName, bodyMap);
            // A reply that is not valid JSON lands in the catch below, and the method returns
            // null.
            return JSONObject.parseObject(result);
        } catch (Exception e) {
            // Logs the raw response text when the failure came after a reply arrived, and null
            // when the post itself failed.
            logger.error("postFormDataFile-Exception:" + result, e);
            return null;
        }
    }

    @Override
    public void intParamConfig(String param) {
        // The argument is only a default, because a non-empty configured URL always wins.
        privateUrl = param;
        String configUrl = ImcConfigUtil.getValue("bds_config", "local_baseai_service_url");
        if (StringUtils.isNotEmpty(configUrl)) {
            privateUrl = configUrl;
        }
    }
}
