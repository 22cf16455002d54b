/*
 * Builds the JSON settings a scanner custom control on a form needs, and handles the events the
 * scanner sends back. init and scanner both fill a map with the page id, a per-page save path, an
 * upload URL, the installer download link and scanner settings, then push it to the control.
 * setScannerParam reads "isDuplex", so that key is put before it runs. On success a scan event
 * becomes one FileInfo, which is handed to a FileCollectTask on a shared thread pool. On failure
 * the event text is mapped to a confirm dialog or a notification.
 */
package kd.imc.bds.common.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.BigDecimalUtil;
import kd.imc.bds.common.utils.FileUploadUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

public class ScannerService {

    private static final Log logger = LogFactory.getLog(ScannerService.class);

    /**
     * One static pool is shared by every caller in the JVM, so uploads from all pages and users
     * run on the same threads.
     */
    private static ThreadPool uploadThreadPool =
        ThreadPools.newCachedThreadPool("bdsScannerService", Runtime.getRuntime().availableProcessors(), 1000);


    public static void init(final CustomControl control, String pageId, boolean isDuplex) {
        final RequestContext request = RequestContext.get();
        final JSONObject map = new JSONObject();
        map.put("pageId", pageId);
        map.put("init", "init");
        // Each page id gets its own folder under the scanner file directory, ending in "/".
        map.put("savePath", FileUploadUtils.getBdsFileDir("scanner") + pageId + "/");
        // A configured domain_url takes priority over the client context path. This lets the
        // upload URL point at an address other than the one the browser used.
        String domainUrl = ImcConfigUtil.getValue("bds_config", "domain_url");
        if (StringUtils.isBlank(domainUrl)) {
            domainUrl = request.getClientFullContextPath();
        }
        logger.info("init scanner domainUrl={}", domainUrl);
        // The upload path is appended with no separator, so the base is expected to end in "/", as
        // getJsScanner also assumes of the client context path.
        String uploadUrl = domainUrl + "attachment/upload.do";

        map.put("uploadUrl", uploadUrl);
        map.put("time", System.currentTimeMillis());
        map.put("fid", control.getView().getEntityId());
        map.put("isDuplex", isDuplex);
        //加载scanner_config配置
        setScannerParam(map);
        map.put("downloadUrl", getJsScanner());
        logger.info("scanner map {}", map);
        // The whole map, including any keys merged from scanner_config, becomes the control's data
        // on the client.
        control.setData(map);
    }

    /**
     * Like init, but sends "operate" and a slash-free "contextPath" instead of the "init" flag.
     */
    public static void scanner(final CustomControl control, String pageId, String operate, boolean isDuplex) {
        final RequestContext request = RequestContext.get();
        final JSONObject map = new JSONObject();
        map.put("pageId", pageId);
        map.put("operate", operate);
        map.put("savePath", FileUploadUtils.getBdsFileDir("scanner") + pageId + "/");
        String contextPath = request.getClientFullContextPath();
        String domainUrl = ImcConfigUtil.getValue("bds_config", "domain_url");
        if (contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        if (StringUtils.isBlank(domainUrl)) {
            domainUrl = contextPath;
        }
        logger.info("scanner domainUrl={}", domainUrl);
        map.put("contextPath", contextPath);
        // When domain_url is configured it is used unchanged, so a value ending in "/" produces
        // "//" here.
        String uploadUrl = domainUrl + "/attachment/upload.do";
        map.put("uploadUrl", uploadUrl);
        map.put("time", System.currentTimeMillis());
        map.put("fid", control.getView().getEntityId());
        map.put("isDuplex", isDuplex);
        //加载scanner_config配置
        setScannerParam(map);
        map.put("downloadUrl", getJsScanner());
        control.setData(map);
    }

    /**
     * Fills scanner type, resolution, pixel limit and duplex flags from configuration, with
     * defaults "rq", "100" and "2000".
     */
    private static void setScannerParam(JSONObject param) {
        Map<String, String> map = ImcConfigUtil.getValue("rim_fpzs");
        String resolution = null;
        String scannerType = null;
        String limitpixel = null;
        if (map != null) {
            // trimToEmpty turns missing or whitespace values into "", so the isEmpty checks below
            // apply the defaults.
            resolution = StringUtils.trimToEmpty(map.get("resolution"));
            scannerType = StringUtils.trimToEmpty(map.get("scanner_type"));
            limitpixel = StringUtils.trimToEmpty(map.get("limitpixel"));
        }
        //配置了dm扫描仪，且只配置了productkey，才有效
        if (StringUtils.isEmpty(scannerType)) {
            scannerType = "rq";
        }
        // A productKey is only sent when the scanner type is "dm".
        if (map != null && "dm".equals(scannerType)) {
            param.put("productKey", map.get("productkey"));
        }
        if (StringUtils.isEmpty(resolution)) {
            resolution = "100";
        }
        if (StringUtils.isEmpty(limitpixel)) {
            limitpixel = "2000";
        }

        param.put("scannerType", scannerType);
        param.put("resolution", resolution);
        param.put("fileLimitPixel", limitpixel);
        //默认禁用双面扫描
        param.put("ifDuplexEnabled", false);
        String ifDuplexEnabled = ImcConfigUtil.getValue("bds_config", "if_duplex_enabled");
        // "isDuplex" was put by the caller. An absent key would unbox null here and throw.
        boolean isDuplex = param.getBoolean("isDuplex");
        // && binds tighter than ||, so duplex is on when config is "1" or the caller asked for it.
        // For example, config "0" with isDuplex true still gives true.
        if (StringUtils.isNotEmpty(ifDuplexEnabled) && "1".equals(ifDuplexEnabled) || isDuplex) {
            param.put("ifDuplexEnabled", true);
        } else {
            param.put("ifDuplexEnabled", false);
        }

        String scannerConfig = ImcConfigUtil.getValue("bds_config", "scanner_config");
        if (StringUtils.isNotEmpty(scannerConfig)) {
            JSONObject scannerConfigJson = JSONObject.parseObject(scannerConfig);
            // putAll runs last, so scanner_config keys override any value set above, including
            // ifDuplexEnabled and scannerType.
            param.putAll(scannerConfigJson);
        }
    }

    public static void scannerFail(AbstractFormPlugin plugin, String eventArgs) {
        if (eventArgs != null) {
            // Known error texts are matched by substring. The message for a missing JsScanner.msi
            // offers the installer through a "downJsScanner" confirm callback.
            if (eventArgs.indexOf("JsScanner.msi") > 0) {
                plugin.getView().showConfirm("扫描仪需要安装JsScanner，是否安装？", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("downJsScanner", plugin));
            } else if (eventArgs.indexOf("websocket connect error") > 0) {
                plugin.getView().showTipNotification("请确认已经连接并打开扫描仪！", 3000);
            } else if (eventArgs.indexOf("No data source found in this environment") > 0) {
                plugin.getView().showTipNotification("请检查是否正确安装扫描仪驱动！", 3000);
            } else {
                // Any other text is parsed as JSON, and a non-empty "description" is shown as a
                // tip. Non-JSON text makes parseObject throw.
                JSONObject js = JSONObject.parseObject(eventArgs);
                if (js != null) {
                    String description = js.getString("description");
                    if (!StringUtils.isEmpty(description)) {
                        plugin.getView().showTipNotification(description, 3000);
                    }
                }
            }
        }
        // The raw event text is shown as an error in every case, after any tip or confirm above,
        // including when it is null.
        plugin.getView().showErrorNotification(eventArgs);
    }

    public static void scannerSuccess(List<FileInfo> list, String uploadBath, Long billId, Long startFileId,
        boolean delStart, boolean isSupplement, String collectType, FileCollectService service, boolean changeInvoice,
        String pageId, Boolean isMulti, List<Long> replaceUpload) {
        FileCollectTask task = new FileCollectTask(list, uploadBath, service, startFileId, billId, delStart, isSupplement,
            collectType, changeInvoice, pageId, isMulti, replaceUpload);
        // Submits and returns at once. The caller gets no result, and failures surface only inside
        // the task.
        uploadThreadPool.submit(task);
    }

    public static void scannerSuccess(AbstractFormPlugin plugin, String eventArgs, String uploadBatch, Long billId,
        Long startFileId, boolean delStart, boolean isSupplement, String collectType, FileCollectService service,
        String collectNode, List<Long> replaceUpload, boolean isMarkRescan, boolean isGlobalScan) {
        if (!StringUtils.isEmpty(eventArgs)) {
            // The event carries a "data" object with the uploaded file's url, name, index and
            // uploadTimeStamp.
            JSONObject json = JSON.parseObject(eventArgs);
            JSONObject data = json.getJSONObject("data");
            String url = data.getString("url");
            String name = data.getString("name");
            List<FileInfo> list = new ArrayList<>(1);
            FileInfo info = new FileInfo();
            info.setFileUrl(url);
            info.setFileName(name);
            info.setFileSeq(getUploadIndex(data));
            info.setFileType("invoice");
            info.setFileSeq(getFileSeq(data));//设置扫描文件排序的唯一标识
            info.setPageNo(getPageNo(data));
            info.setUploadType("scanner");
            info.setFileCollectNode(collectNode);
            if (isMarkRescan) {
                info.setRescanStatus("2");
            }
            if (isGlobalScan) {
                info.setRecognitionType("1");
            }
            list.add(info);

            // The batch file count is raised by one before the upload task is queued, so it
            // already counts this file while the task runs.
            RecognitionService.incFileCount(uploadBatch, 1);

            // Single scanned files are never multi or invoice-change uploads. The page id comes
            // from the plugin's view.
            scannerSuccess(list, uploadBatch, billId, startFileId, delStart, isSupplement, collectType, service, false, plugin.getView().getPageId(), Boolean.FALSE, replaceUpload);
        }
    }

    public static Long getFileSeq(JSONObject uploadResult) {
        // Uses the client upload timestamp as the sequence, or the current time in milliseconds
        // when it is missing or empty. Non-numeric text throws NumberFormatException.
        String timeStamp = uploadResult.getString("uploadTimeStamp");
        if(StringUtils.isEmpty(timeStamp)){
            return System.currentTimeMillis();
        }
        return Long.parseLong(timeStamp);
    }

    public static int getPageNo(JSONObject uploadResult) {
        // "index" is the page position reported by the scanner, converted through BigDecimalUtil
        // and truncated to int.
        return BigDecimalUtil.transDecimal(uploadResult.get("index")).intValue();
    }

    public static void scannerUploadFinish(AbstractFormPlugin plugin, String eventArgs) {
    }

    public static String getJsScanner() {
        final RequestContext request = RequestContext.get();
        // The installer path is appended directly, so the client context path is expected to end
        // in "/".
        return request.getClientFullContextPath() + "kingdee/imc/scanner/rq-scanner/lib/JsScanner.msi";
    }

    public static Long getUploadIndex(JSONObject uploadResult) {
        // Adds the page index to the upload timestamp, falling back to the current time. For
        // example, timestamp 1000 and index 3 give 1003.
        Long index = BigDecimalUtil.transDecimal(uploadResult.get("index")).longValue();
        Long timeStamp = uploadResult.getLong("uploadTimeStamp");
        if (timeStamp == null) {
            timeStamp = System.currentTimeMillis();
        }
        return timeStamp + index;
    }
}
