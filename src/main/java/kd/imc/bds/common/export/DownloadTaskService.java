/*
 * Turns each export request into a pair of records instead of building files during the request.
 * One is a download-center entry the user sees; the other is a download task that carries the
 * serialized request for later asynchronous processing. Each public entry point validates its
 * input, serializes the payload with fastjson, and tags it with a task type and a source label. It
 * then hands everything to createDownloadCenterObjs, which links the two records through one
 * generated id. Results come back as string arrays whose slot 0 is a URL, slot 1 an error and slot
 * 2 a success message, the layout openFileUrl reads to drive the form views.
 */
package kd.imc.bds.common.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.imc.bds.common.constant.DownloadTaskConstant;
import kd.imc.bds.common.expense.IImageExportService;
import kd.imc.bds.common.expense.ImageExportService;
import kd.imc.bds.common.expense.bean.FileDownBean;

/**
 *
 * 文件下载的异步任务的实现
 */
public class DownloadTaskService implements IDownloadService, IImageExportService, IImageFileDownloadService {
    /**
     * 按照分组合并pdf并zip打包，创建下载中心记录和下载任务，由下载任务异步处理
     *
     * @param groupImage 多组默认参数对的pdf文件分组
     * @param zipName    zip压缩包名称
     * @return 处理结果，下标1为错误信息，下标2为成功提示
     */
    @Override
    public String[] groupMergePdfAndZipAndUpload(Map<String, JSONArray> groupImage, String zipName) {
        // Validation failures return a two-slot array with an empty URL, so slot 2 is absent and
        // openFileUrl only shows the tip.
        if (StringUtils.isEmpty(zipName)) {
            return new String[]{"", "下载失败，文件名不能为空"};
        }
        if (groupImage == null || groupImage.isEmpty()) {
            return new String[]{"", "下载失败，请求参数不能为空"};
        }
        // The whole group map is serialized as the task parameter, and the zip name is stored as
        // given, without adding an extension.
        DynamicObject[] objs = createDownloadCenterObjs(zipName, JSONObject.toJSONString(groupImage), DownloadTaskConstant.DOWN_TASK_TYPE_1, "合并影像导出");
        DynamicObject center = objs[0];
        DynamicObject task = objs[1];
        SaveServiceHelper.save(new DynamicObject[]{task});
        SaveServiceHelper.save(new DynamicObject[]{center});
        // No file exists yet, so the success result leaves slot 0 empty and openFileUrl only shows
        // the pending message.
        return new String[]{"","","下载处理中，请稍后前往发票云-基础资料-发票数据下载页面获取结果" };
    }

    /**
     * 合并pdf文件，创建下载中心记录和下载任务，由下载任务异步处理
     *
     * @param fileList   合并pdf文件的列表参数
     * @param bigPdfName 合并后的pdf文件名
     * @return 处理结果，下标1为错误信息，下标2为成功提示
     */
    @Override
    public String[] mergeToPdfAndUpload(JSONArray fileList, String bigPdfName) {
        if (StringUtils.isEmpty(bigPdfName)) {
            return new String[]{"", "下载失败，文件名不能为空"};
        }
        if (fileList == null || fileList.isEmpty()) {
            return new String[]{"", "下载失败，请求参数不能为空"};
        }
        //默认使用下载任务的方式
        DynamicObject[] objs = createDownloadCenterObjs(bigPdfName, JSONObject.toJSONString(fileList), DownloadTaskConstant.DOWN_TASK_TYPE_2, "合并影像导出");
        DynamicObject center = objs[0];
        DynamicObject task = objs[1];
        SaveServiceHelper.save(new DynamicObject[]{task});
        SaveServiceHelper.save(new DynamicObject[]{center});
        return new String[]{"","","下载处理中，请稍后前往发票云-基础资料-发票数据下载页面获取结果" };
    }

    /**
     * 下载多个影像文件并zip打包，创建下载中心记录和下载任务，由下载任务异步处理
     *
     * @param fdbList 下载文件列表参数
     * @param zipName 压缩的文件名称
     * @return 处理结果，下标1为错误信息，下标2为成功提示
     */
    @Override
    public String[] getFileZip(List<FileDownBean> fdbList, String zipName) {
        if (fdbList == null || fdbList.isEmpty()) {
            return new String[]{"", "下载失败，请求参数不能为空"};
        }

        List<Map<String, String>> list = new ArrayList<>(16);
        // getFileZipData fills list with the files it resolves and returns a pair whose value is
        // an error message and whose key is a default archive name.
        Pair<String, String> fileZipData = ImageExportService.getFileZipData(fdbList, list);
        if (StringUtils.isNotEmpty(fileZipData.getValue())) {
            return new String[]{"", fileZipData.getValue()};
        }

        // 文件名称为空则使用文件数据返回的默认名称
        zipName = Optional.ofNullable(zipName).filter(StringUtils::isNotEmpty).orElseGet(fileZipData::getKey);
        // A null or empty caller name falls back to the pair's key; only if that key is empty as
        // well does the request fail here.
        if (StringUtils.isEmpty(zipName)) {
            return new String[]{"", "下载失败，文件名不能为空"};
        }
        // list is only checked for emptiness; the task receives the original fdbList, not the
        // resolved entries.
        if (list.isEmpty()) {
            return new String[]{"", "下载失败，该单据影像文件不存在"};
        }

        // Unlike the merge entry points, the archive name gets a .zip suffix, e.g. images becomes
        // images.zip.
        DynamicObject[] objs = createDownloadCenterObjs(zipName + ".zip", JSONObject.toJSONString(fdbList), DownloadTaskConstant.DOWN_TASK_TYPE_3, "下载影像");
        DynamicObject center = objs[0];
        DynamicObject task = objs[1];
        SaveServiceHelper.save(new DynamicObject[]{task});
        SaveServiceHelper.save(new DynamicObject[]{center});
        return new String[]{"","","下载处理中，请稍后前往发票云-基础资料-发票数据下载页面获取结果" };
    }

    /**
     * Asynchronous counterpart of the synchronous downloadScanFile: it records the file list as a
     * task of its own type instead of zipping now, always appending .zip to the name.
     */
    @Override
    public String[] downloadScanFile(JSONArray fileList, String zipName) {
        if (StringUtils.isEmpty(zipName)) {
            return new String[]{"", "下载失败，文件名不能为空"};
        }
        if (fileList == null || fileList.isEmpty()) {
            return new String[]{"", "下载失败，请求参数不能为空"};
        }
        DynamicObject[] objs = createDownloadCenterObjs(zipName + ".zip",
                JSONObject.toJSONString(fileList), DownloadTaskConstant.DOWN_TASK_TYPE_4, "导出影像文件");
        DynamicObject center = objs[0];
        DynamicObject task = objs[1];
        SaveServiceHelper.save(new DynamicObject[]{task});
        SaveServiceHelper.save(new DynamicObject[]{center});
        return new String[]{"","","下载处理中，请稍后前往发票云-基础资料-发票数据下载页面获取结果" };
    }

    /**
     * Builds, but does not save, a center record and a task that share the applicant, the apply
     * time and the center id generated here. Setting the id up front lets the task reference the
     * center before either is persisted. Callers save both objects: the center is at index 0 and
     * the task at index 1.
     */
    public DynamicObject[] createDownloadCenterObjs(String fileName, String taskParam, String downTaskType, String source) {
        Date currentDate = new Date();
        long downloadCenterId = ID.genLongId();
        DynamicObject centerData = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");

        centerData.set("id", downloadCenterId);
        centerData.set("appid", "bds");
        centerData.set("down_original_types", null);
        centerData.set("applicant", RequestContext.get().getCurrUserId());
        centerData.set("applytime", currentDate);
        centerData.set("source", source);
        centerData.set("filename", fileName);
        centerData.set("file_type", DownloadTaskConstant.FILE_TYPE_4);
        centerData.set("delstate", DownloadTaskConstant.DEL_STATE_1);
        centerData.set("handlestate", DownloadTaskConstant.HANDLE_STATE_1);

        DynamicObject downTask = BusinessDataServiceHelper.newDynamicObject("bds_download_task");

        downTask.set("filename", fileName);
        downTask.set("downloadcenterid", downloadCenterId);
        downTask.set("applytime", currentDate);
        downTask.set("task_param_tag", taskParam);
        downTask.set("applicant", RequestContext.get().getCurrUserId());
        downTask.set("down_task_type", downTaskType);
        //状态为1
        downTask.set("handlestate", DownloadTaskConstant.HANDLE_STATE_1);

        return new DynamicObject[]{centerData, downTask};
    }

    /**
     * 打开文件的下载地址，并显示提示信息
     *
     * @param downView       保存下载地址到浏览器的视图
     * @param showView       显示提示信息的视图
     * @param fileUrl        下载地址、错误提示、成功提示，为空则不操作
     */
    public static void openFileUrl(IFormView downView, IFormView showView, String[] fileUrl) {
        // 弹出文件下载框，保存下载地址至本地
        Optional.ofNullable(getNotEmptyVal(fileUrl,0)).filter(StringUtils::isNotEmpty).ifPresent(downView::openUrl);
        // Each slot acts independently, e.g. the validation result with an empty URL and a message
        // opens nothing, shows the message as a tip and skips the missing slot 2.
        Optional.ofNullable(getNotEmptyVal(fileUrl,1)).filter(StringUtils::isNotEmpty).ifPresent(showView::showTipNotification);
        Optional.ofNullable(getNotEmptyVal(fileUrl,2)).filter(StringUtils::isNotEmpty)
                .ifPresent(sucMsg-> showView.showSuccessNotification(sucMsg, 12000));
    }

    /**
     * Returns null when the array is null or shorter than idx plus one, which keeps two-slot error
     * results from throwing; empty strings are rejected by the callers' filters, not here.
     */
    public  static String getNotEmptyVal(String[] arr, int idx){
        return arr != null && arr.length > idx ? arr[idx] : null;
    }
}
