/*
 * Sends an image's ready or changed state to one or more image-platform services and turns their
 * replies into the bill's next image status. The public pushStatusToImagePlatform fills an ordered
 * map keyed by implementation class: K2 cover-rule matches come first, then the bill's
 * call_back_resource entries, and the default platform as a fallback. It then calls the private
 * overload for each service, and the last reply decides the result. The overload chooses a rescan,
 * add-scan or full-submit call, using getAllReadPrevStatus to swap an all-ready status for the
 * last logged previous status. pushNotReadyToPlatform separately reports a not-ready state when
 * configured.
 */
package kd.imc.bds.common.imageplatform;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.imageplatform.impl.ImagePlatformK2ServiceImpl;
import kd.imc.bds.common.imageplatform.impl.ImagePlatformSSCServiceImpl;
import kd.imc.bds.common.recognition.AutoClassifyService;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.SysConfigUtils;

/**
 * 跟影像平台交互的帮助类
 *
 * @see ImagePlatformService
 */
public class ImagePlatformHelper {
    private static final Log LOGGER = LogFactory.getLog(ImagePlatformHelper.class);

    /**
     * 提交erp状态
     *
     * @param param 参数
     * @param prevStatus 提交前影像状态
     */
    public static String pushStatusToImagePlatform(Map<String, Object> param, String prevStatus) {
        // With no parameters nothing is pushed, and the caller keeps its previous status
        // unchanged.
        if (ObjectUtils.isEmpty(param)) {
            LOGGER.info("提交erp失败,参数为空");
            return prevStatus;
        }
        LOGGER.info("提交erp:param:{},提交前影像状态:{}", JSONObject.toJSONString(param), prevStatus);
        String submitErpSuccess = ImcConfigUtil.getValue("bds_config", "submit_erp_success");
        // When the config value submit_erp_success is "1", success is reported without contacting
        // any platform.
        if (StringUtils.equals(submitErpSuccess, "1")) {
            return BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS.getStatus();
        }

        try {
            // The LinkedHashMap keeps insertion order, which sets the call order, and keying by
            // class keeps one service per implementation.
            Map<Class, ImagePlatformService> map = new LinkedHashMap<>(8);

            // 设置K2处理类(K2优先处理)
            putK2PlatformService(map, (String) param.get("imageNo"));

            // The bill's callback configuration is read only when the K2 cover rule added nothing.
            if(CollectionUtils.isEmpty(map)){
                LOGGER.info("pushStatusToImagePlatform map isEmpty");

                QFilter callBackQF = new QFilter("image_no", "=", param.get("imageNo"));

                DynamicObject[] callBackResources = BusinessDataServiceHelper.load("bds_bill",
                        "call_back_resource,image_count", new QFilter[] {callBackQF});

                LOGGER.info("pushStatusToImagePlatform callBackResources:{}",
                    callBackResources == null ? "" : SerializationUtils.toJsonString(callBackResources));

                if (callBackResources != null && callBackResources.length > 0) {
                    // Only the first bill with this image number is used, even if several match.
                    DynamicObject billObj = callBackResources[0];

                    String callBackResource = billObj.getString("call_back_resource");

                    int imageCount = billObj.getInt("image_count");
                    // pageCount is written into the shared param map, so every service called
                    // below sees it, and so does the caller.
                    param.put("pageCount", imageCount);

                    LOGGER.info("pushStatusToImagePlatform callBackResource:{}",callBackResource);

                    // 为空时走星瀚
                    if(StringUtils.isBlank(callBackResource)){
                        LOGGER.info("默认走星瀚~");

                        ImagePlatformService service = ImagePlatformServiceFactory.getDefault();
                        // 按实现类去重
                        map.put(service.getClass(), service);
                    }else{
                        // callBackResource要处理成set （前后带有空格及逗号情况）
                        String[] callBackResourceArr =callBackResource.split(",");
                        // The comma list is cleaned by dropping blank entries, trimming the rest
                        // and removing duplicates, so " EAS, ,EAS " becomes {"EAS"}. The resulting
                        // set has no defined order.
                        Set<String> callBackResourceSet = Arrays.stream(callBackResourceArr).filter(v -> StringUtils.isNotBlank(v)).map(v -> StringUtils.trim(v)).collect(Collectors.toSet());


                        for(String singleCallBackResource :callBackResourceSet ){
                            if(StringUtils.isNotBlank(singleCallBackResource)){
                                LOGGER.info("去除重复生成同一业务系统~");

                                // Different resource names can resolve to the same implementation
                                // class, and the map then keeps only the last instance for that
                                // class.
                                ImagePlatformService service = ImagePlatformServiceFactory.newInstance(singleCallBackResource);

                                // 按实现类去重
                                map.put(service.getClass(), service);
                            }
                        }
                    }
                } else if(callBackResources != null && callBackResources.length == 0){
                    LOGGER.info("callBackResources.length == 0 默认走星瀚~");
                    ImagePlatformService service = ImagePlatformServiceFactory.getDefault();

                    // 按实现类去重
                    map.put(service.getClass(), service);
                }

            }


            // If no service was added, for example when load returns null, the loop does not run
            // and an empty string is returned instead of a fail status.
            String finalStatus = "";
            // 依次推送到各影像平台，以最后一个的结果为准
            for(ImagePlatformService service : map.values()){
                // Every service gets the same param and prevStatus, and each reply overwrites the
                // one before, so only the last service in map order sets the returned status.
                finalStatus = pushStatusToImagePlatform(param, service, prevStatus);
            }

            LOGGER.info("提交erp最后状态： {}", finalStatus);
            return finalStatus;
        } catch (Exception e) {
            LOGGER.error("提交erp异常 {}", param);
            LOGGER.error(e);
        }
        // Any exception while choosing or calling services ends in the submit-failed status.
        return BdsBillStatusEnum.STATUS_SUBMIT_ERP_FAIL.getStatus();
    }

    /**
     * 影像号匹配K2封面规则样例时，设置星瀚与K2处理类
     * @param map 处理类
     * @param imageNo 影像号
     * @return 处理类
     */
    private static Map<Class, ImagePlatformService> putK2PlatformService(Map<Class, ImagePlatformService> map, String imageNo) {
        // A blank cover example turns off K2 routing entirely.
        String coverExample = SysConfigUtils.getCoverExample();

        LOGGER.info("K2封面规则样例={}, imageNo={}", coverExample, imageNo);
        if (StringUtils.isNotBlank(coverExample)) {
            boolean isMatch = AutoClassifyService.matchCoverNoByExample(imageNo, coverExample);
            if (isMatch) {
                // 设置星瀚处理类
                ImagePlatformSSCServiceImpl sscService = new ImagePlatformSSCServiceImpl();
                // The SSC service goes in before K2, so K2 is called last and its reply becomes
                // the final status.
                map.put(sscService.getClass(), sscService);

                ImagePlatformService service = new ImagePlatformK2ServiceImpl();
                // 按实现类去重
                map.put(service.getClass(), service);
                LOGGER.info("设置K2处理类");
            }
        }
        return map;
    }

    /**
     * 提交
     *
     * @param param 入参
     * @param prevStatus 提交之前的影像状态
     */
    private static String pushStatusToImagePlatform(Map<String, Object> param,
            ImagePlatformService platformService, String prevStatus) {
        String currentImageStatus = "";
        String status = "";
        if (platformService != null) {
            // The looked-up status is used only to pick the branch, while the null-service
            // fallback below still compares the original prevStatus.
            String tempStatus = getAllReadPrevStatus((String)param.get("imageNo"), prevStatus);
            // prevStatus重扫状态
            if (BdsBillStatusEnum.rescan(tempStatus)) {
                // For a rescan, the config value push_erp_update "1" sends a state update with
                // state "2" rather than a ready push. The state key is added to the shared param
                // map as well.
                String value = ImcConfigUtil.getValue("bds_config", "push_erp_update");
                if ("1".equals(value)) {
                    // 修改影像状态
                    param.put("state", "2");
                    status = platformService.updateImageStateToImagePlatform(param);
                } else {
                    status = platformService.pushImageReadyToImagePlatform(param);
                }
                // A reply of "1" counts as success, and anything else, including null, maps to the
                // matching failure status.
                currentImageStatus =
                    "1".equals(status) ? BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_SUCCESS.getStatus()
                        : BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_FAIL.getStatus();
            } else if (BdsBillStatusEnum.addscan(tempStatus)) {
                // prevStatus追加扫描状态
                status = platformService.pushImageReadyToImagePlatform(param);
                currentImageStatus =
                    "1".equals(status) ? BdsBillStatusEnum.STATUS_ADD_SUBMIT_ERP_SUCCESS.getStatus()
                        : BdsBillStatusEnum.STATUS_ADD_SUBMIT_ERP_FAIL.getStatus();
            } else {
                // 全量扫描状态
                status = platformService.pushImageReadyToImagePlatform(param);
                currentImageStatus =
                    "1".equals(status) ? BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS.getStatus()
                        : BdsBillStatusEnum.STATUS_SUBMIT_ERP_FAIL.getStatus();
            }
        } else {
            // Without a service, a resubmit or failed resubmit becomes re-submit failed, an
            // add-submit or failed add-submit becomes add-submit failed, and every other status
            // becomes submit failed.
            currentImageStatus =
                !BdsBillStatusEnum.STATUS_RESUBMIT.getStatus().equals(prevStatus) && !BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_FAIL
                    .getStatus().equals(prevStatus) ? BdsBillStatusEnum.STATUS_SUBMIT_ERP_FAIL
                    .getStatus() : BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_FAIL.getStatus();
            if (BdsBillStatusEnum.STATUS_ADD_SUBMIT.getStatus().equals(prevStatus)
                || BdsBillStatusEnum.STATUS_ADD_SUBMIT_ERP_FAIL.getStatus().equals(prevStatus)) {
                currentImageStatus = BdsBillStatusEnum.STATUS_ADD_SUBMIT_ERP_FAIL.getStatus();
            }
        }
        LOGGER.info("提交erp:imageNo:{},提交后影像状态:{}", param.get("imageNo"), currentImageStatus);
        return currentImageStatus;
    }

    /**
     * 获取上一次影像状态
     *
     * @param imageNo 影像号
     * @param prevStatus 提交前影像状态
     */
    private static String getAllReadPrevStatus(String imageNo, String prevStatus) {
        // prevStatus must not be null, since equals is called on it. Any status other than
        // all-ready is returned as is.
        if (!prevStatus.equals(BdsBillStatusEnum.STATUS_ALL_READY.getStatus())) {
            return prevStatus;
        }
        QFilter filter = new QFilter("image_no", "=", imageNo);
        DynamicObject billInfo =
            QueryServiceHelper.queryOne("bds_bill", "id,image_no", new QFilter[] {filter});
        if (billInfo != null) {
            Long billId = billInfo.getLong("id");
            QFilter idFilter = new QFilter("billid", "=", billId);
            // Logs are sorted newest first, so get(0) gives the previous status stored with the
            // most recent log entry.
            DynamicObjectCollection billLogs = QueryServiceHelper.query("bds_bill_log",
                "billid,prev_status,create_time", new QFilter[] {idFilter}, "create_time desc");
            if (!CollectionUtils.isEmpty(billLogs)) {
                return billLogs.get(0).getString("prev_status");
            }
        }
        // With no matching bill or no logs, the all-ready status is returned unchanged.
        return prevStatus;
    }

    /**
     * 通知影像未就绪
     *
     * @param imageNo 影像号
     */
    public static void pushNotReadyToPlatform(String imageNo) {
        String value = ImcConfigUtil.getValue("bds_config", "push_erp_not_ready");
        // Nothing is sent for an empty image number, or unless push_erp_not_ready is "1".
        if (StringUtils.isEmpty(imageNo) || !"1".equals(value)) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("imageNo", imageNo);
        map.put("state", "0");
        LOGGER.info("通知共享影像未就绪开始{}", map);
        // The not-ready state "0" always goes to the SSC implementation, whatever
        // call_back_resource holds, and the reply is only logged.
        String ret = new ImagePlatformSSCServiceImpl().updateImageStateToImagePlatform(map);
        LOGGER.info("通知共享影像未就绪返回{}", ret);
    }
}
