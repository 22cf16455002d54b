/*
 * Records each ERP push call as a bds_commit_erp_log row, storing the request, response, URL,
 * method, ERP name and push type together with a derived success flag. saveCommitErpLogAsync reads
 * a bds_config setting to decide whether the row is written in the calling thread or by a pool
 * task. saveCommitErpLog builds the row and calls judgeResult, which parses the response according
 * to the push type. judgeResult never throws; any parsing problem yields "0".
 */
package kd.imc.bds.common.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.enums.ErpPushTypeEnum;
import kd.imc.bds.common.model.BaseImageList;
import kd.imc.bds.common.model.ImageReturnCode;
import kd.imc.bds.common.utils.BdsXMLTrans;
import kd.imc.bds.common.utils.IBdsXMLTrans;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.XmlUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 提交erp日志表
 */
public class CommitErpLogService {

    private static final Log LOGGER = LogFactory.getLog(CommitErpLogService.class);


    /**
     * 保存提交erp日志
     * imageNo 发票影像号
     * param 请求参数
     * result 接口返回结果
     * url 地址
     * method 方法
     * erpName erp名称
     * pushType 推送类型
     */
    public static void saveCommitErpLogAsync(String imageNo, String param, String result
            , String url, String method, String erpName, String pushType) {
        // Calls without an image number are dropped silently and no row is written.
        if (StringUtils.isEmpty(imageNo)) {
            return;
        }

        // Only the exact value "1" switches to asynchronous saving. A missing or different value
        // keeps the save synchronous, so save errors reach the caller.
        String config = ImcConfigUtil.getValue("bds_config", "saveCommitErpLogAsync");

        // On the asynchronous path the task runs with the request context carried over, and the
        // caller returns before the row exists.
        if (!"1".equals(config)) {
            // 不配置默认是同步
            saveCommitErpLog(imageNo, param, result, url, method, erpName, pushType);
        } else if ("1".equals(config)) {
            // 明确配置为1的时候异步
            ThreadPools.executeOnceIncludeRequestContext("bds-saveCommitErpLogAsync",
                    () -> saveCommitErpLog(imageNo, param, result, url, method, erpName, pushType));
        }
    }

    /**
     * 保存提交erp日志
     * imageNo 发票影像号
     * param 请求参数
     * result 接口返回结果
     * url 地址
     * method 方法
     * erpName erp名称
     * pushType 接口推送类型
     */
    private static void saveCommitErpLog(String imageNo, String param, String result
            , String url, String method, String erpName, String pushType) {
        // Each call creates a new row; repeated pushes for one image number produce several rows.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bds_commit_erp_log");
        log.set("image_no", imageNo);
        log.set("param_tag", param);
        log.set("result_tag", result);
        log.set("url", url);
        log.set("method", method);
        log.set("erp_name", erpName);
        log.set("push_type", pushType);
        String pushResult = judgeResult(pushType, result, method, imageNo);
        log.set("push_result", pushResult);
        log.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 判断每个推送类型的结果
     * <p>
     * pushType 接口推送类型
     * result 接口返回结果
     */
    private static String judgeResult(String pushType, String result, String method, String imageNo) {

        // A blank response or push type is recorded as failure "0".
        if (StringUtils.isBlank(result) || StringUtils.isBlank(pushType)) {
            return "0";
        }

        try {
            // For EAS types the response JSON must hold result, then soapenv:Body, then
            // ns1:<method>Response. Success means only that <method>Return is present, whatever
            // its value; for method "push" the lookup is "ns1:pushResponse" and then "pushReturn".
            if (pushType.equals(ErpPushTypeEnum.EAS_IMAGE_READY.getPushType()) || pushType.equals(ErpPushTypeEnum.EAS_UPDATE_STATE.getPushType())) {
                //返回结果兼容
                JSONObject resultJson = JSONObject.parseObject(result);
                // A missing "result" or body object throws here, and the catch below turns that
                // into "0".
                JSONObject resultData = resultJson.getJSONObject("result").getJSONObject("soapenv:Body");
                String resultStr;
                String responseKey = "ns1:" + method + "Response";
                if (resultData.get(responseKey) == null) {
                    return "0";
                } else {
                    resultStr = resultData.getJSONObject("ns1:" + method + "Response").getString(method + "Return");
                }

                if (resultStr != null) {
                    return "1";
                } else {
                    return "0";
                }
            } else if (pushType.equals(ErpPushTypeEnum.SSC_IMAGE_READY.getPushType())) {
                //返回结果就是影像编号，代表成功
                if (Objects.equals(imageNo, result)) {
                    return "1";
                } else {
                    return "0";
                }
            } else if (pushType.equals(ErpPushTypeEnum.SSC_UPDATE_STATE.getPushType())) {
                //返回结果
                result = result.trim().replaceAll("\t|\r|\n", "");
                IBdsXMLTrans xmlTrans = new BdsXMLTrans();
                BaseImageList baseList = xmlTrans.parseXml(result, ImageReturnCode.class);
                if(ObjectUtils.isEmpty(baseList) || CollectionUtils.isEmpty(baseList.getImageList())){
                    return "0";
                }
                ImageReturnCode imageReturnCode = (ImageReturnCode)baseList.getImageList().get(0);
                return imageReturnCode.getStatus();
            } else if (pushType.equals(ErpPushTypeEnum.K2_IMAGE_READY.getPushType()) || pushType.equals(ErpPushTypeEnum.K2_NOTICE_INVOICE.getPushType())
                    || pushType.equals(ErpPushTypeEnum.K2_GET_ORG.getPushType())) {
                //返回结果,
                JSONObject resultJson = XmlUtil.xml2Json(result);
                // For K2 types the XML is turned into JSON and walked through Body,
                // <method>Response, <method>Result and ResultInfo to ResponseCode; a missing level
                // throws and ends as "0".
                String code = resultJson.getJSONObject("Body")
                        .getJSONObject(method + "Response")
                        .getJSONObject(method + "Result")
                        .getJSONObject("ResultInfo")
                        .getString("ResponseCode");

                // Only the code "S000" counts as success.
                if (StringUtils.isNotBlank(code) && code.equals("S000")) {
                    return "1";
                } else {
                    return "0";
                }
            } else {
                // Push types not handled above are always recorded as "0".
                return "0";
            }
        } catch (Exception e) {
            // Parse errors are logged at info level and mapped to failure rather than propagated,
            // so saving the log row never fails on a bad response.
            LOGGER.info("数据转换异常：", e);
            return "0";
        }


    }

}
