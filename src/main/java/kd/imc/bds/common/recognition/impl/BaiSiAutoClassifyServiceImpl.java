/*
 * Classifies a file by combining the base classifier with a document-analyze call made through
 * AwsFpyService. Unless the bds_config switch closeBaiSiAutoClassifyUseBaseAi is "1",
 * AwsAutoClassifyService runs first. Its angle may trigger a JPEG rotation whose output is read
 * back from the temp-file cache, and an "invoice" name skips the second call when
 * openBaiSiAutoClassifyUseBaseAiName is "1". The second call runs only for image suffixes. When it
 * returns both orderNumber and loadingNumber, it yields an "other" result whose qrcode joins them.
 * Otherwise the base result is returned, or MsgException is thrown when there is none.
 */
package kd.imc.bds.common.recognition.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.constant.AwsFpyEnum;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.model.MatchFileInfo;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.recognition.IAutoClassifyService;
import kd.imc.bds.common.service.AwsFpyService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.JpgUtils;
import kd.imc.bds.common.utils.MapUtils;
import kd.imc.bds.common.utils.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

public class BaiSiAutoClassifyServiceImpl implements IAutoClassifyService {
    
    private static final Log logger = LogFactory.getLog(BaiSiAutoClassifyServiceImpl.class);

    @Override
    public MatchFileInfo getTypeByFile(String fileUrl, String fileName) throws Exception {
        MatchFileInfo baseAiMatchInfo = null;
        // 是否需要海外识别
        boolean needHaiWaiRecognition = true;
        String fileSuffix = AwsAutoClassifyService.getFileSuffix(fileUrl, fileName);
        AwsFpyService service = AwsFpyService.newInstance();
        long orgId = RequestContext.get().getOrgId();
        // The token and analyze URL are fetched up front, even when the analyze call is later
        // skipped.
        String token = service.getAccessToken(orgId);
        String url = service.getUrl(AwsFpyEnum.AI_KNOWLEDGE_NLP_SERVICE_DOCUMENT_ANALYZE.getMsgType(), token);
        String fileUrlOfRoteAfter = null;
        int angle = 0;
        logger.info("【获取基础文件分类示例客户】 fileName{} url{} fileUrl{}", fileName, url, fileUrl);
        if (!"1".equals(ImcConfigUtil.getValue("bds_config", "closeBaiSiAutoClassifyUseBaseAi"))) {
            // A failing base classification throws here, so the analyze call is never reached in
            // that case.
            baseAiMatchInfo = new AwsAutoClassifyService().getTypeByFile(fileUrl, fileName);
            if (baseAiMatchInfo != null) {
                // For example, an angle of "90" triggers a rotation, and an unparsable or absent
                // value counts as 0 and leaves the file as is.
                angle = CommonUtils.parseIntDefZero(baseAiMatchInfo.getAngle());
                if (angle != 0) {
                    logger.info("【获取基础文件分类示例客户】旋转角度 {} ", fileUrl);
                    JSONObject jpgRote = new JSONObject();
                    // jpgRotate reports the rotated file through the "fileUrl" key of the object
                    // passed in.
                    JpgUtils.jpgRotate(fileUrl, angle, jpgRote);
                    fileUrlOfRoteAfter = jpgRote.getString("fileUrl");
                }
                // Skipping the analyze call needs both the "invoice" name and the config switch;
                // otherwise the call still runs when the suffix is an image.
                if (baseAiMatchInfo.getName().equals("invoice") && "1".equals(ImcConfigUtil.getValue("bds_config", "openBaiSiAutoClassifyUseBaseAiName"))) {
                    needHaiWaiRecognition = false;
                }
                logger.info("【获取基础文件分类示例客户】fileUrl {} fileUrlOfRoteAfter {} angle{} needHaiWaiRecognition{}", fileUrl, fileUrlOfRoteAfter, angle, needHaiWaiRecognition);
            }

        }

        // 需要海外识别，并且文件是图片格式才调用
        if (needHaiWaiRecognition && FileContant.isImage(fileSuffix)) {
            Map<String, String> headers = new HashMap<>(1);
            headers.put("client-platform", "common");
            HashMap<String, Object> bodyMap = new HashMap<>(1);
            bodyMap.put("templateId", "4");
            String finalFileUrl = fileUrl;
            // Reads the rotated file from the temp-file cache when a rotation happened, and
            // otherwise reads the original attachment through the decoding stream.
            try (InputStream fileInputStream = Optional.ofNullable(fileUrlOfRoteAfter).map(
                    s -> CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(s))
                    .orElseGet(() -> UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(finalFileUrl)))) {
                JSONObject result = service.postFormDataForFile(url, headers, fileInputStream, fileName, bodyMap);
                logger.info("【获取基础文件分类示例客户】 result：{}", result);
                // 不成功则走基础分类结果
                if (ResultContant.isSuccess(result) && CollUtils.isNotEmpty(result.get("data")) && MapUtils.isNotEmpty(result.getJSONArray("data").get(0))) {
                    JSONObject data = result.getJSONArray("data").getJSONObject(0);
                    String orderNumber = data.getString("orderNumber");
                    String loadingNumber = data.getString("loadingNumber");
                    if (StringUtils.isNotEmpty(orderNumber) && StringUtils.isNotEmpty(loadingNumber)) {
                        // For example, orderNumber "A1" and loadingNumber "L2" give the qrcode
                        // "A1+L2".
                        String qrNum = orderNumber + "+" + loadingNumber;
                        MatchFileInfo matchFileInfo = new MatchFileInfo();
                        matchFileInfo.setPageNum(1);
                        matchFileInfo.setName("other");
                        matchFileInfo.setQrcode(qrNum);
                        // The snapshot points at the rotated copy when there is one, so consumers
                        // see the upright image.
                        matchFileInfo.setSnapshotUrl(Optional.ofNullable(fileUrlOfRoteAfter).orElse(fileUrl));
                        matchFileInfo.setSnapshotName(fileName);
                        // Reports the angle found by the base classifier, which is 0 when that
                        // step was switched off.
                        matchFileInfo.setAngle(angle + "");
                        logger.info("【获取基础文件分类示例客户】请求成功{}", matchFileInfo.toString());
                        return matchFileInfo;
                    }

                }

            }
        }
        // Reached when the analyze call was skipped or unusable, in which case the base
        // classification stands.
        if (baseAiMatchInfo != null) {
            return baseAiMatchInfo;
        }
        throw new MsgException(ErrorType.GET_FILE_TYP_FAIL);
    }
}
