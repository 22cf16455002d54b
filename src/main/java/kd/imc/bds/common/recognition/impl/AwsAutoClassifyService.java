/*
 * Classifies a file by posting it to a remote match-file service reached through AwsFpyService,
 * then maps the reply's data object onto MatchFileInfo. getTypeByFileFromAws resolves the suffix
 * first. It then either parses a fixed reply, when the unit-test flag is set, or fetches an org
 * token and streams the attachment to the service. After that it validates the reply, logs it
 * without the base64 payload and calls setFileSnapshotInfo. For PDFs the request asks for the file
 * back, and the returned base64 image is uploaded as a JPEG snapshot. Both static helpers are also
 * called by the other classifier implementations.
 */
package kd.imc.bds.common.recognition.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.constant.AwsFpyConstant;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.ErrorCodeContant;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.model.MatchFileInfo;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.recognition.IAutoClassifyService;
import kd.imc.bds.common.service.AwsFpyService;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 基础文件分类服务
 *
 */
public class AwsAutoClassifyService implements IAutoClassifyService {
    
    private static final Log logger = LogFactory.getLog(AwsAutoClassifyService.class);
    
    /**
     * Delegates straight to the remote path, with no fallback here, so every exception from it
     * reaches the caller.
     */
    @Override
    public MatchFileInfo getTypeByFile(String fileUrl, String fileName) throws Exception {
        return getTypeByFileFromAws(fileUrl, fileName);
    }
    
    /**
     * Throws KDException from getFileSuffix when no type can be found, and MsgException when the
     * reply is not a success or its data is missing or empty.
     */
    public MatchFileInfo getTypeByFileFromAws(String fileUrl, String fileName) throws Exception {
        // The suffix is resolved before any request, so a file of unknown type fails without a
        // network call.
        String fileSuffix = getFileSuffix(fileUrl, fileName);
        JSONObject result = null;
        long startTime = System.currentTimeMillis();
        // 单元测试环境不需要请求
        if (BdsConfigContant.isUnitTest()) {
            // 基础模拟返回对象
            result = JSONObject.parseObject("{\"errcode\":\"0000\",\"traceId\":\"e4ec00a6a600ed97\",\"data\":{\"score\":0.9524,\"qrcode\":\"\",\"name\":\"invoice\",\"angle\":\"90\",\"pageNum\":1,\"barcode\":\"\"},\"description\":\"操作成功\"}");

            // 封面
            if (StringUtils.contains(fileName, "cover_")) {
                // Strips the marker and the extension, for example "cover_123.pdf" becomes "123"
                // and goes into qrcode with name "other"; replace removes every occurrence, not
                // just a prefix.
                String coverNo = fileName.replace("cover_", "").replace(".jpg", "").replace(".pdf", "");
                result = JSONObject.parseObject("{\"errcode\":\"0000\",\"traceId\":\"e4ec00a6a600ed97\",\"data\":{\"score\":0.9524,\"qrcode\":\"" + coverNo
                        + "\",\"name\":\"other\",\"angle\":\"0\",\"pageNum\":1,\"barcode\":\"\"},\"description\":\"操作成功\"}");
            }

            // 附件
            if (StringUtils.containsIgnoreCase(fileName, "attach")) {
                result = JSONObject.parseObject("{\"errcode\":\"0000\",\"traceId\":\"e4ec00a6a600ed97\",\"data\":{\"score\":0.9524,\"qrcode\":\"\",\"name\":\"other\",\"angle\":\"0\",\"pageNum\":1,\"barcode\":\"\"},\"description\":\"操作成功\"}");
            }
        } else {
            AwsFpyService service = AwsFpyService.newInstance();
            // The token is fetched for the organisation of the current request context.
            long orgId = RequestContext.get().getOrgId();
            String token = service.getAccessToken(orgId);
            String url = service.getUrl(AwsFpyConstant.MSG_MATCH_FILE, token);

            // 如果pdf，需要调用返回文件参数
            if ("pdf".equalsIgnoreCase(fileSuffix)) {
                // Only PDFs ask for the file back, which matches setFileSnapshotInfo acting only
                // on PDFs that carry filebase64.
                url += "&return_file=true";
            }
            Map<String, String> headers = new HashMap<>(1);
            headers.put("client-platform", "common");
            logger.info("【获取基础文件分类】请求信息：url：{}，fileUrl：{}，fileName={}", url, fileUrl, fileName);
            // The attachment stream is decoded and stays open only for the duration of the post,
            // then try-with-resources closes it.
            try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))) {
                result = service.postFormDataForFile(url, headers, fileInputStream, fileName, null);
                logger.info("【获取基础文件分类】 result：{}", result);
            }
        }
        logger.info("【获取基础文件分类】耗时：{}", System.currentTimeMillis() - startTime);
        // Short-circuit order matters: data is read only after the success check, and an empty
        // data object is rejected like a missing one.
        if (!ResultContant.isSuccess(result) || null == result.getJSONObject("data") || result.getJSONObject("data").isEmpty()) {
            throw new MsgException(ErrorType.GET_FILE_TYP_FAIL);
        }
        // The model is built before filebase64 is removed for logging, so it still carries the
        // base64 image for the snapshot step.
        MatchFileInfo matchFileInfo = result.getJSONObject("data").toJavaObject(MatchFileInfo.class);
        JSONObject readRet = new JSONObject();
        readRet.putAll(result);
        if (readRet.getJSONObject("data") != null) {
            readRet.getJSONObject("data").remove("filebase64");
        }
        logger.info("基础返回结果{}", readRet);
        // 设置文件快照信息
        setFileSnapshotInfo(matchFileInfo, fileUrl, fileName, fileSuffix);
        return matchFileInfo;
    }

    /**
     * 获取文件后缀
     * @param fileUrl 文件路径
     * @param fileName 文件名
     * @return 文件类型
     */
    public static String getFileSuffix(String fileUrl, String fileName) {
        // The URL is tried first and the file name only when the URL yields an empty type. For
        // example, a URL with no extension and the name "a.pdf" ends in the name's type.
        String fileSuffix = FileUtils.getFileType(fileUrl);
        if (StringUtils.isEmpty(fileSuffix)) {
            fileSuffix = FileUtils.getFileType(fileName);
        }
        if (StringUtils.isEmpty(fileSuffix)) {
            throw new KDException(ErrorCodeContant.UNKNOW_FILE_TYPE);
        }
        return fileSuffix;
    }

    /**
     * 设置文件快照信息
     * @param matchFileInfo 匹配文件信息
     * @param fileUrl 文件路径
     * @param fileName 文件名
     * @param fileSuffix 文件类型
     */
    public static void setFileSnapshotInfo(MatchFileInfo matchFileInfo, String fileUrl, String fileName, String fileSuffix) {
        // Does nothing unless the reply carried a non-blank filebase64 and the file is a PDF.
        if (StringUtils.isNotBlank(matchFileInfo.getFilebase64()) && "pdf".equalsIgnoreCase(fileSuffix)) {
            int dotIndex = fileName.lastIndexOf('.');
            // 文件名可能不带后缀（后缀取自文件路径）
            String mainName = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
            String imageName = mainName + "_mf.jpg";
            byte[] byteArray = Base64.getDecoder().decode(matchFileInfo.getFilebase64());
            // The stored object gets a random prefix, while snapshotName keeps the unprefixed
            // imageName.
            String snapshotUrl = FileUtils.upload(byteArray, FileUtils.addRandomPrefix(imageName));
            // A blank upload result is only logged, and the blank URL is still written to the
            // model below.
            if (StringUtils.isBlank(snapshotUrl)) {
                logger.error("上传快照文件失败");
            }
            logger.info("文件快照信息，snapshotUrl={}， snapshotName={}", snapshotUrl, imageName);
            matchFileInfo.setSnapshotUrl(snapshotUrl);
            matchFileInfo.setSnapshotName(imageName);
        }
    }
}
