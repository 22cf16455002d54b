/*
 * Builds the download list and zip for one or more image bills and hands it to
 * ImageFileDownloadService. getFileZipData resolves each FileDownBean to a bds_bill id, either by
 * primary key or by image number, bill type and resource. For each bill it reads the bill's detail
 * through ImageQueryService.queryImageInfo. Cover files come first, then paper, electronic and
 * overseas invoices, then attachments; each group is sorted by fileSeq and appended as
 * url/imageNo/fileName/ext maps. File names then get a numbered prefix unless configuration turns
 * that off, and errors are returned as text rather than thrown.
 */
package kd.imc.bds.common.expense;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.imc.bds.common.expense.bean.FileDownBean;
import kd.imc.bds.common.expense.util.ExpenseUtils;
import kd.imc.bds.common.export.ImageFileDownloadService;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

public class ImageExportService implements IImageExportService {
	/**
	 * Passed through to ImageFileDownloadService on every export.
	 */
	private boolean cacheUrl;

	public ImageExportService(boolean cacheUrl) {
		this.cacheUrl = cacheUrl;
	}

	/**
	 * Uses the default zip name and returns only the first element, which is the URL, or an empty
	 * string when an error occurred.
	 */
	public String getFileZip(List<FileDownBean> fdbList) {
		return getFileZip(fdbList, null)[0];
	}

	@Override
	public String[] getFileZip(List<FileDownBean> fdbList, String zipName) {

		List<Map<String, String>> list = Lists.newArrayList();
		Pair<String, String> fileData = getFileZipData(fdbList, list);
		// A non-empty error means no download is attempted; the caller gets an empty URL and the
		// message in the second slot.
		if (StringUtils.isNotEmpty(fileData.getValue())) {
			return new String[] { "", fileData.getValue() };
		}

		// A blank zipName falls back to the name computed by getFileZipData: the bill's image_no
		// for a single bill, or the timestamped default otherwise.
		String fileUrl = new ImageFileDownloadService(this.cacheUrl).downloadTemp(list,
				!StringUtils.isNotEmpty(zipName) ? fileData.getKey()
						: zipName);
		return new String[] { fileUrl, "" };
	}

	/**
	 * @param fdbList 文件下载参数列表
	 * @param list    下载文件列表 map键名 url: 下载地址 imageNo: 影像单号 fileName: 原文件名 ext:文件后缀
	 * @return 压缩包文件名与错误信息
	 */
	public static Pair<String, String> getFileZipData(List<FileDownBean> fdbList, List<Map<String, String>> list) {
		if (fdbList == null) {
			return new Pair<String, String>("", "\u5bfc\u51fa\u5931\u8d25,\u8bf7\u6c42\u53c2\u6570\u4e3a\u7a7a");
		}
		// Default name for multi-bill exports, suffixed with the current time to the second.
		String fileName = "\u5f71\u50cf\u5355\u636e\u5bfc\u51fa_" + DateUtils.format(new Date(), "yyyyMMddHHmmss");
		// For a single bill the zip takes the bill's image_no as its name, and entries carry an
		// empty imageNo. A billId of null or 0 means none was given, so the lookup falls back to
		// image number, bill type and resource.
		if (fdbList.size() == 1) { // 1张单据
			FileDownBean fdb = fdbList.get(0);
			Long billId = 0L;
			if (fdb.getBillId() != null && fdb.getBillId().longValue() != 0L) {
				DynamicObject billDO = BusinessDataServiceHelper.loadSingle(fdb.getBillId(),
						BusinessDataServiceHelper.newDynamicObject("bds_bill").getDynamicObjectType());
				if (billDO != null) {
					billId = (Long) billDO.getPkValue();
					fileName = billDO.getString("image_no");
				}
			}
			if (billId == 0L) {
				DynamicObject billDO = ExpenseUtils.getBillDO(fdb.getImageNo(), fdb.getBillType(), fdb.getResource());
				if (billDO != null) {
					billId = (Long) billDO.getPkValue();
					fileName = billDO.getString("image_no");
				}
			}
			if (billId == 0L) {
				return new Pair<String, String>("", "\u5bfc\u51fa\u5931\u8d25,\u5355\u636e\u4e0d\u5b58\u5728");
			}
			// Unlike the multi-bill path, a single bill that cannot be found is reported as an
			// error instead of being skipped.
			list.addAll(getFileZip(billId, true));
		} else {
			for (FileDownBean fdb : fdbList) {
				// Bills that cannot be found contribute an empty list, so the export still goes
				// ahead with whatever files the other bills provide.
				list.addAll(getFileZip(fdb, false));
			}
		}
		return new Pair<String, String>(fileName, "");
	}

	/**
	 * 获取影像单据的附件下载信息
	 * 
	 * @param fdb     文件下载参数
	 * @param onlyOne 仅导出一张单据
	 * @return 下载文件列表
	 */
	private static List<Map<String, String>> getFileZip(FileDownBean fdb, boolean onlyOne) {
		// Same two-step lookup as the single-bill branch of getFileZipData, but without tracking a
		// file name; 0 stands for not found.
		Long billId = 0L;
		if (fdb.getBillId() != null && fdb.getBillId().longValue() != 0L) {
			DynamicObject billDO = BusinessDataServiceHelper.loadSingle(fdb.getBillId(),
					BusinessDataServiceHelper.newDynamicObject("bds_bill").getDynamicObjectType());
			if (billDO != null) {
				billId = (Long) billDO.getPkValue();
			}
		}
		if (billId == 0L) {
			DynamicObject billDO = ExpenseUtils.getBillDO(fdb.getImageNo(), fdb.getBillType(), fdb.getResource());
			if (billDO != null) {
				billId = (Long) billDO.getPkValue();
			}
		}
		if (billId == 0L) {
			return Lists.newArrayList();
		}
		return getFileZip(billId, onlyOne);
	}

	private static List<Map<String, String>> getFileZip(Long billId, boolean onlyOne) {
		// 影像单据详情查询
		JSONObject imageInfo = ImageQueryService.queryImageInfo(null, billId);
		if (imageInfo == null) {
			return Lists.newArrayList();
		}
		JSONObject data = imageInfo.getJSONObject("data");
		if (data == null) {
			return Lists.newArrayList();
		}
		String imageNo = data.getString("imageNo");
		if (StringUtils.isBlank(imageNo)) {
			return Lists.newArrayList();
		}
		List<Map<String, String>> zipInfoList = new ArrayList<>();

		// 影像覆盖层文件数组
		JSONArray cover = data.getJSONArray("cover");
		// 纸质原件、电子原件数组
		JSONArray invoice = new JSONArray();
		invoice.addAll(data.getJSONArray("paperInvoice"));
		invoice.addAll(data.getJSONArray("electronicInvoice"));
		// 国外发票文件集合
		invoice.addAll(data.getJSONArray("overSeaInvoice"));
		// 关联文件数组
		JSONArray attachment = data.getJSONArray("attachment");
		// 覆盖层文件进行扫描件的拼接
		addFileList(sortBySeq(cover), imageNo, zipInfoList, onlyOne);
		// 发票按照fileSeq排序后进行扫描件的拼接
		addFileList(sortBySeq(invoice), imageNo, zipInfoList, onlyOne);
		// 关联文件进行扫描件的拼接
		addFileList(sortBySeq(attachment), imageNo, zipInfoList, onlyOne);
		// Numbering runs across all three groups in the order they were added, so covers come
		// first, then invoices, then attachments.
		appendSeqToFileName(zipInfoList, imageNo);
		return zipInfoList;
	}

	private static void appendSeqToFileName(List<Map<String, String>> zipInfoList, String imageNo) {

		if ("1".equals(ImcConfigUtil.getValue("bds_config", "downZipUseOriginalName"))) {// 使用配置不再附加编号
			return;
		}
		String fileName;
		// Pads the sequence number to the width of the item count. For example, 12 files give the
		// format %02d, so the first becomes imageNo_01_name and the last imageNo_12_name, while 9
		// files give single digits.
		int lastIndex = zipInfoList.size();
		int digitCount = String.valueOf(lastIndex).length();
		String format = "%0" + digitCount + "d";
		for (int i = 0; i < lastIndex; i++) {
			Map<String, String> zipInfo = zipInfoList.get(i);
			fileName = zipInfo.get("fileName");
			String seq = String.format(format, i + 1);
			zipInfo.put("fileName", imageNo + "_" + seq + "_" + fileName);
		}

	}

	/**
	 * 按fileSeq对文件数组进行排序
	 * 
	 * @param fileArray 文件json对象数组
	 */

	private static JSONArray sortBySeq(JSONArray fileArray) {
		// 如果配置关闭，不进行排序
		String value = ImcConfigUtil.getValue("bds_config", "view_image_sort_close");
		// Sorting happens only while the config value is blank; any value leaves the array in its
		// original order.
		if (kd.bos.dataentity.utils.StringUtils.isBlank(value)) {
			// Copies the array through JSON so a new array is returned. The stream sort is stable,
			// so files with equal fileSeq keep their relative order, and files without a fileSeq
			// come first.
			List<JSONObject> parseArray = JSONArray.parseArray(fileArray.toJSONString(),
					JSONObject.class);
			parseArray = parseArray.stream()
					.sorted(Comparator.comparing(s -> s.getLong("fileSeq"), Comparator.nullsFirst(Long::compareTo)))
					.collect(Collectors.toList());
			return JSONArray.parseArray(JSON.toJSONString(parseArray));
		}
		return fileArray;
	}

	/**
	 * 在imageInfo对象中填充文件信息
	 * 
	 * @param imageArray  文件json对象数组
	 * @param imageNo     影像单据编号
	 * @param zipInfoList 影像单据地址与文件名map
	 * @param onlyOne     仅导出一张单据
	 */
	private static void addFileList(JSONArray imageArray, String imageNo, List<Map<String, String>> zipInfoList,
			boolean onlyOne) {
		if (imageArray == null || imageArray.size() == 0) {
			return;
		}
		for (int i = 0; i < imageArray.size(); i++) {
			JSONObject imageInfo = imageArray.getJSONObject(i);
			Map<String, String> fileMap = new HashMap<String, String>(3);
			String downloadUrl = imageInfo.getString("downloadUrl");
			// localUrl is used only when downloadUrl is blank, and files with neither are left out
			// of the zip.
			if (StringUtils.isBlank(downloadUrl)) {
				downloadUrl = imageInfo.getString("localUrl");
			}
			if (StringUtils.isBlank(downloadUrl)) {
				continue;
			}
			String fileName = imageInfo.getString("originalFileName");

			String ext = imageInfo.getString("fileExtension");

			fileMap.put("url", downloadUrl);
			// A single-bill export leaves imageNo empty, while multi-bill exports record each
			// file's bill number with it.
			if (onlyOne) {
				fileMap.put("imageNo", "");
			} else {
				fileMap.put("imageNo", imageNo);
			}
			fileMap.put("fileName", fileName);
			fileMap.put("ext", ext);
			zipInfoList.add(fileMap);

		}
	}
}
