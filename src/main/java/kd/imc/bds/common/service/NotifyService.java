/*
 * Tells an external service about bills by invoking a platform service named in a bds_config
 * setting. Each public notify method drops null and zero ids with removeEmpty and reads its own
 * config key. Only when both the id list and the setting are non-empty does it build a parameter
 * map with createParam and pass it to notifyThird. notifyThird splits the setting on | into four
 * service arguments and logs and swallows any failure, so no exception from the remote call
 * reaches the caller.
 */
package kd.imc.bds.common.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

public class NotifyService {

    private static final Log logger = LogFactory.getLog(NotifyService.class);

    /**
     * 扫描入账 通知第三方
     *
     * @param notifyThiList 单据主键列表
     */
    public static void notifyWhenScanErp(List<Long> notifyThiList) {
        // removeEmpty never returns null, so the check only asks whether any usable id is left;
        // for example [0, null] sends nothing.
        notifyThiList = removeEmpty(notifyThiList);
        if (CollUtils.isNotEmpty(notifyThiList)) {
            // submit_notify_third holds the pipe-separated service target, and an empty value
            // turns this notification off.
            String notifyVal = ImcConfigUtil.getValue("bds_config", "submit_notify_third");
            if (StringUtils.isNotEmpty(notifyVal)) {
                notifyThird(notifyVal, createParam(notifyThiList));
            }
        }
    }

    /**
     * 提交ERP时通知第三方
     *
     * @param notifyThiList 单据主键列表
     */
    public static void notifyWhenSubmitErp(List<Long> notifyThiList) {
        notifyThiList = removeEmpty(notifyThiList);
        if (CollUtils.isNotEmpty(notifyThiList)) {
            String notifyVal = ImcConfigUtil.getValue("bds_config", "submiterp_notify_third");
            if (StringUtils.isNotEmpty(notifyVal)) {
                notifyThird(notifyVal, createParam(notifyThiList));
            }
        }
    }

    /**
     * 添加完成后通知第三方
     *
     * @param notifyThiList 单据主键列表
     */
    public static void notifyWhenAddComplete(List<Long> notifyThiList) {
        notifyThiList = removeEmpty(notifyThiList);
        if (CollUtils.isNotEmpty(notifyThiList)) {
            String notifyExtAPI = ImcConfigUtil.getValue("bds_config", "SEND_EXT_API");
            if (StringUtils.isNotEmpty(notifyExtAPI)) {
                // 通知第三方
                notifyThird(notifyExtAPI, createParam(notifyThiList));
            }
        }
    }

    /**
     * 开票提交ERP时通知第三方
     *
     * @param notifyThiList 单据主键列表
     */
    public static void notifyWhenOpenSubmitErp(List<Long> notifyThiList) {
        notifyThiList = removeEmpty(notifyThiList);
        if (CollUtils.isNotEmpty(notifyThiList)) {
            String notifyExtAPI = ImcConfigUtil.getValue("bds_config", "opensubmiterp_notify_third");
            if (StringUtils.isNotEmpty(notifyExtAPI)) {
                // 通知第三方
                notifyThird(notifyExtAPI, createParam(notifyThiList));
            }
        }
    }

    /**
     * 通知第三方
     *
     * @param thirdAPI 以|分隔的配置值，依次为invokeService的前四个参数
     * @param map 请求参数
     */
    private static void notifyThird(String thirdAPI, HashMap<String, Object> map) {
        // The setting needs at least four |-separated parts; with fewer, the index access fails
        // inside the try and is logged and ignored like any other failure, and parts after the
        // fourth are not used.
        String[] split = thirdAPI.split("\\|");
        logger.info("通知第三方开始{} {}", thirdAPI, map);
        try {
            Object o = DispatchServiceHelper.invokeService(split[0], split[1], split[2], split[3], new Object[]{map});
            logger.info("通知第三方完成{} {}", map, o);
        } catch (Exception e) {
            logger.info("通知第三方失败");
            logger.error(e);
        }
    }

    private static HashMap<String, Object> createParam(List<Long> notifyThiList) {
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // billId carries the whole cleaned id list rather than one id, and currUserId comes from
        // the current request context.
        map.put("billId", notifyThiList);
        RequestContext ctx = RequestContext.get();
        long userId = ctx.getCurrUserId();
        map.put("currUserId", userId);
        return map;
    }

    private static List<Long> removeEmpty(List<Long> notifyThiList) {
        // Always builds a new list, so [5, null, 0, 9] becomes [5, 9] and a null or empty input
        // gives an empty list.
        ArrayList<Long> retList = new ArrayList<>(4);
        if (CollUtils.isNotEmpty(notifyThiList)) {
            for (Long id : notifyThiList) {
                if (id != null && id != 0) {
                    retList.add(id);
                }
            }
        }
        return retList;
    }
}
