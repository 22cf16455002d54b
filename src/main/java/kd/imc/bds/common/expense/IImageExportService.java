/*
 * Chooses how bill images are exported as a zip: the download-center task service when that is
 * configured, otherwise a synchronous ImageExportService that caches URLs.
 */
package kd.imc.bds.common.expense;

import java.util.List;

import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.expense.bean.FileDownBean;
import kd.imc.bds.common.export.DownloadTaskService;

public interface IImageExportService {
	static IImageExportService getInstance() {
		boolean useDownloadCenter = BdsConfigContant.useDownloadCenter();
		IImageExportService service = new DownloadTaskService();
		if (!useDownloadCenter) {
			service = syncIImageExportService(true);
		}
		return service;
	}

	static ImageExportService syncIImageExportService(boolean cacheUrl) {
		return new ImageExportService(cacheUrl);
	}

	/**
	 * The synchronous implementation returns the file URL first and an error message second,
	 * leaving one of them empty.
	 */
	String[] getFileZip(List<FileDownBean> fdbList, String zipName);
}
