/*
 * Sends image-ready and image-state notices to the shared service center by calling the platform's
 * ssc task ImageService through DispatchServiceHelper. Both calls send the same ImageList XML
 * built by getInputXml. getInputXml turns every entry of the caller's map into an attribute of one
 * Image element, then adds the scan time and the current user id. Each call saves its request and
 * response with CommitErpLogService. Any exception is logged and gives "0".
 */
package kd.imc.bds.common.imageplatform.impl;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bds.common.enums.ErpPushTypeEnum;
import kd.imc.bds.common.enums.ImagePlatformEnum;
import kd.imc.bds.common.imageplatform.ImagePlatformService;
import kd.imc.bds.common.model.BaseImageList;
import kd.imc.bds.common.model.ImageReturnCode;
import kd.imc.bds.common.service.CommitErpLogService;
import kd.imc.bds.common.utils.BdsXMLTrans;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.IBdsXMLTrans;

/**
 * @description：共享中心影像平台
 * @title: ImagePlatformSSCServiceImpl
 */
public class ImagePlatformSSCServiceImpl implements ImagePlatformService {

    private static final Log LOGGER = LogFactory.getLog(ImagePlatformSSCServiceImpl.class);

    private final static String XML_TOP = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ImageList>";
    private final static String XML_BOTTOM = "</ImageList>";

    /**
     * @description：提交影像已准备好
     * @param: param 影像参数，含影像流水号imageNo
     */
    @Override
    public String pushImageReadyToImagePlatform(Map<String, Object> param) {
        try {

            String inputXml = getInputXml(param);
            String result = (String) DispatchServiceHelper.invokeBizService("ssc", "task",
                    "ImageService", "imageReady", new Object[]{inputXml});
            LOGGER.info("提交到ERP结果:{}-[{}]", param.get("imageNo"), result);
            CommitErpLogService.saveCommitErpLogAsync(String.valueOf(param.get("imageNo")), inputXml, result, "ImageService", "imageReady",
                    ImagePlatformEnum.SSC.getCode(), ErpPushTypeEnum.SSC_IMAGE_READY.getPushType());
            // Success means the service echoes back exactly the imageNo sent. For example, sending
            // "A1" and getting "A1" gives "1"; any other reply, including null, gives "0".
            if (!Objects.equals(param.get("imageNo"), result)) {
                return "0";
            } else {
                return "1";
            }
        } catch (Exception e) {
            LOGGER.info("提交到ERP失败:" + param.get("imageNo"), e);
            return "0";
        }
    }

    /**
     * @description：共享中心调整影像状态
     * @param: param 影像参数，含影像流水号imageNo
     */
    @Override
    public String updateImageStateToImagePlatform(Map<String, Object> param) {
        try {
            String inputXml = getInputXml(param);
            String result = (String) DispatchServiceHelper.invokeBizService("ssc", "task",
                    "ImageService", "updateImageState", new Object[]{inputXml});

            CommitErpLogService.saveCommitErpLogAsync(String.valueOf(param.get("imageNo")), inputXml, result, "ImageService", "updateImageState",
                    ImagePlatformEnum.SSC.getCode(), ErpPushTypeEnum.SSC_UPDATE_STATE.getPushType());
            LOGGER.info("提交到ERP结果:{}-[{}]", param.get("imageNo"), result);
            // Tabs and line breaks are removed before parsing. A null result throws here, and the
            // catch block returns "0".
            result = result.trim().replaceAll("\t|\r|\n", "");
            IBdsXMLTrans xmlTrans = new BdsXMLTrans();
            BaseImageList baseList = xmlTrans.parseXml(result, ImageReturnCode.class);
            if (ObjectUtils.isEmpty(baseList) || CollectionUtils.isEmpty(baseList.getImageList())) {
                return "0";
            }
            ImageReturnCode imageReturnCode = (ImageReturnCode) baseList.getImageList().get(0);
            // Passes back the status of the first returned entry unchanged. Any further entries
            // are ignored.
            return imageReturnCode.getStatus();
        } catch (Exception e) {
            LOGGER.info("提交到ERP失败:" + param.get("imageNo"), e);
            return "0";
        }
    }

    /**
     * For example, {imageNo=A1, state=2} becomes <Image imageNo="A1" state="2" scanTime="…"
     * scanUserID="…" />. Keys are written as given and values are escaped. Attribute order follows
     * the map's iteration order.
     */
    private String getInputXml(Map<String, Object> param) {
        StringBuilder builder = new StringBuilder();
        builder.append(XML_TOP);
        builder.append("<Image ");
        if (!CollectionUtils.isEmpty(param)) {
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                builder.append(entry.getKey()).append("=\"").append(escapeXml(entry.getValue())).append("\" ");
            }
        }
        String scanTime = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
        builder.append("scanTime=\"").append(scanTime).append("\" ");
        builder.append("scanUserID=\"").append(RequestContext.get().getUserId()).append("\" ");
        builder.append("/>");
        builder.append(XML_BOTTOM);
        return builder.toString();
    }

    /**
     * 转义xml属性值中的特殊字符
     */
    private static String escapeXml(Object value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so that entities from the later replacements are not
        // escaped again. A null value stays null, and StringBuilder.append writes it as "null".
        return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }
}
