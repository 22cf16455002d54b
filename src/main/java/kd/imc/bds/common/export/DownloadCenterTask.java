/*
 * Scheduled job that drains the download queue. It loads every download task still in
 * HANDLE_STATE_1, oldest applytime first. For each one it builds the file through the service
 * chosen by the task type, then writes the resulting address and a success or failure state back
 * to the task and to its linked download-center record. handle reports failure only as an empty
 * string, which execute turns into HANDLE_STATE_3. An exception is caught per task, so one bad
 * task does not stop the rest of the loop.
 */
package kd.imc.bds.common.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import org.apache.commons.lang3.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.BdsEntityConstant;
import kd.imc.bds.common.constant.DownloadTaskConstant;
import kd.imc.bds.common.expense.IImageExportService;
import kd.imc.bds.common.expense.bean.FileDownBean;

/**
 * @description: 下载中心定时任务，处理待处理的下载任务，生成文件后回写下载地址与处理状态
 */
public class DownloadCenterTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(DownloadCenterTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		DynamicObject[] tasks = BusinessDataServiceHelper.load(BdsEntityConstant.BDS_DOWNLOAD_TASK,
				"filename,downloadcenterid,task_param_tag,down_task_type,handlestate,url",
				new QFilter[]{new QFilter("handlestate", "=", DownloadTaskConstant.HANDLE_STATE_1)}, "applytime");
		for (DynamicObject task : tasks) {
			// Starts empty so that a thrown exception leaves the task marked as failed rather than
			// keeping its old url.
			String url = "";
			try {
				url = handle(task);
			} catch (Exception e) {
				logger.info("【下载中心】下载任务处理失败，任务：{}，错误：{}", task.getPkValue(), e);
			}
			// 成功为2，失败为3
			String handleState = StringUtils.isEmpty(url) ? DownloadTaskConstant.HANDLE_STATE_3 : DownloadTaskConstant.HANDLE_STATE_2;
			task.set("handlestate", handleState);
			task.set("url", url);
			SaveServiceHelper.save(new DynamicObject[]{task});
			// The task is saved before the center record is loaded. The center row is updated only
			// when downloadcenterid still resolves; otherwise only the task carries the outcome.
			DynamicObject center = BusinessDataServiceHelper.loadSingle(task.getLong("downloadcenterid"), BdsEntityConstant.BDS_DOWNLOAD_CENTER);
			if (center != null) {
				center.set("handlestate", handleState);
				center.set("url", url);
				SaveServiceHelper.save(new DynamicObject[]{center});
			}
		}
	}

	/**
	 * 按任务类型调用同步下载服务，文件存放在以下载中心id命名的目录下，避免同名文件互相覆盖
	 *
	 * @return 文件地址，失败为空
	 */
	private String handle(DynamicObject task) {
		String param = task.getString("task_param_tag");
		// Example: center id 1001 and file name a.zip give 1001/a.zip.
		String fileName = task.getLong("downloadcenterid") + "/" + task.getString("filename");
		String[] result;
		switch (task.getString("down_task_type")) {
			case DownloadTaskConstant.DOWN_TASK_TYPE_1:
				Map<String, JSONArray> groupImage = new LinkedHashMap<>();
				// OrderedField keeps the JSON keys in their written order, and the LinkedHashMap
				// carries that order on, so groups are merged in the order the task stored them.
				JSONObject groups = JSON.parseObject(param, Feature.OrderedField);
				for (String key : groups.keySet()) {
					groupImage.put(key, groups.getJSONArray(key));
				}
				result = IDownloadService.syncDownloadService(false).groupMergePdfAndZipAndUpload(groupImage, fileName);
				break;
			case DownloadTaskConstant.DOWN_TASK_TYPE_2:
				result = IDownloadService.syncDownloadService(false).mergeToPdfAndUpload(JSON.parseArray(param), fileName);
				break;
			case DownloadTaskConstant.DOWN_TASK_TYPE_3:
				result = IImageExportService.syncIImageExportService(false).getFileZip(JSON.parseArray(param, FileDownBean.class), fileName);
				break;
			case DownloadTaskConstant.DOWN_TASK_TYPE_4:
				// 创建任务时已加上.zip，导出时会再次追加
				result = IImageFileDownloadService.syncImageFileDownloadService(false).downloadScanFile(JSON.parseArray(param),
						StringUtils.removeEnd(fileName, ".zip"));
				break;
			default:
				logger.info("【下载中心】不支持的下载任务类型：{}", task.getString("down_task_type"));
				return "";
		}
		// Only the first returned address is used. A null array, an empty array or a null first
		// element all come back as an empty string, which execute records as failure.
		return result == null || result.length == 0 ? "" : StringUtils.defaultString(result[0]);
	}
}
