/*
 * Works out how many pages a stored file has, and the rotation angle for images, and keeps both in
 * "bds_file_page_tpl" records keyed by a file hash. If the caller gives no hash, one is made from
 * the URL by getUrlHash. A lookup returns the stored value when it is usable. Otherwise the file
 * is fetched, its type is resolved from an extension, and pages are counted with PDFBox for PDFs
 * or through the Word path for Word files. The result is then saved back to the same record. Flags
 * in "bds_config" can switch off page counting, switch on angle detection and enable POI Word
 * counting.
 */
package kd.imc.bds.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.export.DownloadService;
import kd.imc.bds.common.model.MatchFileInfo;
import kd.imc.bds.common.recognition.AutoClassifyService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class FilePageUtil {
	private static final Log logger = LogFactory.getLog(FilePageUtil.class);
	/**
	 * True only when the config value is exactly "1"; any other or missing value leaves page
	 * counting on.
	 */
	private static boolean closeBillFileSize() {
		return "1".equals(ImcConfigUtil.getValue("bds_config", "close_bill_file_size"));
	}
	
	/**
	 * 读取单据文件分页数
	 * @param fileUrl
	 * @param originalType
	 * @return
	 */
	public static int getFilePage(String fileUrl, String fileHash, String originalType) {
		// Stays 1 when counting is off, for types other than "1", "5" and "7", or when the PDF
		// path throws. For type "1" with an empty fileHash, getPdfPageNum returns 0 without
		// reading the file.
		int page = 1;
		if(closeBillFileSize()) {
			return page;
		}
		if("1".equals(originalType)) {
			try {
				page = getPdfPageNum(fileUrl, fileHash);
			} catch (Exception e) {
				logger.info("【影像采集】影像文件页数读取失败：{}", e);
			}
		} else if("5".equals(originalType) || "7".equals(originalType)) {// 处理word
			page = FilePageUtil.getWordPageNum(fileUrl);
		}
		logger.info("文件页数解析返回{}", page);
		return page;
	}
	
	/**
	 * 读取单据文件分页数
	 * @param fileUrl
	 * @return
	 */
	public static Pair<String, Integer> getFilePageForUrl(String fileUrl) {
		return getFilePageForUrl(fileUrl, "", "");
	}
	/**
	 * 读取单据文件分页数
	 * @param fileUrl
	 * @return
	 */
	public static Pair<String, Integer> getFilePageForUrl(String fileUrl, String fileName, String fileExt) {
		return getFilePageForUrl(fileUrl, "", fileName, fileExt);
	}
	/**
	 * 读取单据文件分页数
	 * @param fileUrl
	 * @return
	 */
	public static Pair<String, Integer> getFilePageForUrl(String fileUrl, String fileHash, String fileName, String fileExt) {
		// Returned unchanged when no hash can be derived, or when counting is off and nothing
		// usable is cached.
		Pair<String, Integer> pageRet = Pair.of("", 0);
		if(StringUtils.isEmpty(fileHash)) {
			fileHash = getUrlHash(fileUrl);
		}
		
		if(StringUtils.isNotEmpty(fileHash)) {
			Pair<String, Integer> cacheFilePage = getFileTplPageSize(fileHash);
			if(cacheFilePage.getRight() > 0 && StringUtils.isNotEmpty(cacheFilePage.getLeft())) {
				return Pair.of(FileContant.getFileType(cacheFilePage.getLeft()), cacheFilePage.getRight());
			}
			String originalTypeKey = "";
			int pageSize = 0;
			if(!closeBillFileSize()) {
				Pair<String, byte[]> fileContent = FileUtils.getFileContent(fileUrl);
				if(fileContent != null) {
					String ext = fileContent.getKey();
					// The fallback order is fileExt, then the text after the last dot of fileName,
					// then of fileUrl. For example, "scan.v2.pdf" yields "pdf". The "> 0" test
					// skips a name whose only dot is the first character.
					if(StringUtils.isEmpty(ext)) {
						if(StringUtils.isNotEmpty(fileExt)) {
							ext = fileExt;
						}
						if(StringUtils.isEmpty(ext) && fileName.lastIndexOf('.') > 0) {
							ext = fileName.substring(fileName.lastIndexOf('.') + 1);
						}
						if(StringUtils.isEmpty(ext) && fileUrl.lastIndexOf('.') > 0) {
							ext = fileUrl.substring(fileUrl.lastIndexOf('.') + 1);
						}
					}
					originalTypeKey = FileContant.getFileType(ext);
					// PDFs are counted from the bytes already fetched, and a parse failure gives
					// 0. Word types fetch the file again by URL. Every other type counts as one
					// page.
					if("1".equals(originalTypeKey)) {
						pageSize = getPdfPageNum(fileContent.getRight());
					} else if("5".equals(originalTypeKey) || "7".equals(originalTypeKey)) {
						pageSize = FilePageUtil.getWordPageNum(fileUrl);
					}
					else {
						pageSize = 1;
					}
					// Saves even a count of 0.
					putFileTplPageSize(fileHash, fileUrl, pageSize, fileContent.getLeft());
				}
				pageRet = Pair.of(originalTypeKey, pageSize);
			}
		}
		return pageRet;
	}
	
	/**
	 * 读取pdf文档页数
	 * @param pdfUrl
	 * @return
	 */
	private static int getPdfPageNum(String pdfUrl, String fileHash) throws Exception{
		// Uses a positive cached count. Otherwise it fetches, counts and saves only a positive
		// result, so a failed parse is retried on the next call.
		int page = 0;
		if(StringUtils.isNotEmpty(fileHash)) {
			Pair<String, Integer> pageSize = getFileTplPageSize(fileHash);
			if(pageSize.getRight() > 0) {
				return pageSize.getRight();
			}
			Pair<String, byte[]> fileContent = FileUtils.getFileContent(pdfUrl);
			if(fileContent != null) {
				byte[] streamByte = fileContent.getValue();
				page = getPdfPageNum(streamByte);
				if(page > 0) {
					putFileTplPageSize(fileHash, pdfUrl, page, fileContent.getKey());
				}
			}
		}
		return page;
	}
	/**
	 * 读取pdf文档页数
	 * @return
	 */
	private static int getPdfPageNum(byte[] streamByte) {
		int page = 0;
		if(streamByte != null) {
			// try-with-resources closes the document. A null or unparsable input yields 0, and the
			// exception is only logged.
			try (PDDocument document = PDDocument.load(streamByte)){
				page = document.getNumberOfPages();
				logger.info("文件页数解析结果{}", page);
			} catch (Exception ex) {
				logger.info("【影像采集】影像文件页数读取失败：{}", ex);
			}
		}
		return page;
	}
	
	/**
	 * 读取word文档页数
	 * @param wordUrl
	 * @return
	 */
	public static int getWordPageNum(String wordUrl) {
		// Starts at 1, and a non-null POI count replaces it. When conversion is enabled and
		// returns a stream, the PDF count replaces both, giving 0 if that PDF cannot be parsed. On
		// an exception, the value reached so far is returned.
		int pdfPageNum = 1;
		InputStream pdfInput = null;
		try {
			// 尝试通过POI解析word文档页数
			if("1".equals(ImcConfigUtil.getValue("bds_config", "getWordPageNumByPoi"))) {
				Integer wordPageNumByPoi = FilePageUtil.getWordPageNumByPoi(wordUrl);
				if (wordPageNumByPoi != null) {
					pdfPageNum = wordPageNumByPoi.intValue();
				}
			}
			if(BdsConfigContant.openWordPageNum()){
				pdfInput = DownloadService.covertWordToPdf0(wordUrl);
			}
			if(pdfInput != null) {
				byte[] pdfByte = FileUtils.getByte(pdfInput);
				pdfPageNum = getPdfPageNum(pdfByte);
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			// Close errors are ignored so they cannot replace the result.
			if(pdfInput != null) {
				try {
					pdfInput.close();
				} catch (IOException e) {}
			}
		}
		return pdfPageNum;
	}

	/**
	 * Tries the binary .doc reader first, taking the page count kept in the document's summary
	 * properties. On any failure it tries the .docx extended properties. Returns null when both
	 * fail.
	 */
	public static Integer getWordPageNumByPoi(String wordUrl) {
		FileService service = FileServiceFactory.getAttachmentFileService();
		Integer wordPageNum = null;
		try (InputStream inputStream = service.getInputStream(wordUrl)) {
			HWPFDocument doc = new HWPFDocument(inputStream);
			wordPageNum = doc.getSummaryInformation().getPageCount();
			return wordPageNum;
		} catch (Exception e) {
			logger.error(e);
			// A fresh stream is opened because the first one was consumed by the failed .doc
			// parse.
			try (InputStream inputStream = service.getInputStream(wordUrl)) {
				XWPFDocument docx = new XWPFDocument(inputStream);
				wordPageNum = docx.getProperties().getExtendedProperties().getPages();
			} catch (Exception e1) {
				logger.error(e1);
			}
		}

		return wordPageNum;
	}
	
	/**
	 * A missing record or a page_size that is not positive gives ("", 0). A record holding only a
	 * rotation angle therefore reads as a miss.
	 */
	private static Pair<String, Integer> getFileTplPageSize(String urlHash) {
		Pair<String, Integer> pageRet = Pair.of("", 0);
		if(StringUtils.isNotEmpty(urlHash)) {
			DynamicObject fileTpl = getFilePageTpl(urlHash);
			if(fileTpl != null) {
				int  pageSize = fileTpl.getInt("page_size");
				String originalType = fileTpl.getString("original_type");
				if(pageSize > 0) {
					logger.info("影像页数使用缓存{}", pageSize);
					pageRet = Pair.of(originalType, pageSize);
				}
			}
		}
		return pageRet;
	}
	
	/**
	 * Updates the record for this hash or creates one, and overwrites file_url and createdate each
	 * time.
	 */
	private static void putFileTplPageSize(String urlHash, String fileUrl, int pageSize, String originalType) {
		if(StringUtils.isNotEmpty(urlHash)) {
			DynamicObject fileTpl = getFilePageTpl(urlHash);
			if(fileTpl == null) {
				fileTpl = BusinessDataServiceHelper.newDynamicObject("bds_file_page_tpl");
			}
			fileTpl.set("file_hash", urlHash);
			fileTpl.set("page_size", pageSize);
			fileTpl.set("original_type", originalType);
			fileTpl.set("file_url", fileUrl);
			fileTpl.set("createdate", new Date());
			SaveServiceHelper.save(new DynamicObject[] {fileTpl});
			logger.info("影像文件缓存成功 {} {}", fileUrl, pageSize);
		}
	}
	
	private static DynamicObject getFilePageTpl(String fileHash) {
		DynamicObject[] doArr = BusinessDataServiceHelper.load("bds_file_page_tpl", MetadataUtil.getFields("bds_file_page_tpl"), new QFilter[] {new QFilter("file_hash", "=", fileHash)});
		// Takes the first record matching the hash, or null if the query returns none.
		return  Optional.ofNullable(doArr).filter(t -> t.length > 0).map(t->t[0]).orElse(null);
	}
	
	public static int getRotationAngle(String fileUrl, String fileName, String fileHash, String extFileName) {
		// Returns 0 unless "image_save_auto_angle" is "1".
		int rotationAngle = 0;
		if ("1".equals(ImcConfigUtil.getValue("bds_config", "image_save_auto_angle"))) {
			rotationAngle = FilePageUtil.getRotationAngle0(fileUrl, fileName, fileHash, extFileName);
		}
		return rotationAngle;
	}
	public static int getRotationAngle0(String fileUrl, String fileName, String urlHash, String extFileName) {
		int rotationAngle = 0;
		// Recognition runs only when a hash was obtained and no non-empty rotation_angle is
		// stored. An empty fileUrl skips both the lookup and the save.
		boolean needFresh = false;
		DynamicObject fileTpl = null;
		if(StringUtils.isNotEmpty(fileUrl)) {
			if(StringUtils.isEmpty(urlHash)) {
				urlHash = getUrlHash(fileUrl);
			}
			if(StringUtils.isNotEmpty(urlHash)) {
				needFresh = true;
				fileTpl = getFilePageTpl(urlHash);
				if(fileTpl != null) {
					String rotationAngleFromDB = fileTpl.getString("rotation_angle");
					if(StringUtils.isNotEmpty(rotationAngleFromDB)) {
						rotationAngle = Integer.parseInt(rotationAngleFromDB);
						logger.info("[保存影像]自动扶正角度,取缓存{}", rotationAngle);
						needFresh = false;
					}
				}
			}
		}
		
		if(needFresh) {
			try {
				// A non-image file keeps angle 0 but is still saved, so later calls for it skip
				// the check.
				if(FileUtils.isImage(extFileName, fileName, fileUrl, "")) {
					MatchFileInfo matchInfo = AutoClassifyService.getAngleByFile(fileUrl, fileName);
					rotationAngle = Integer.parseInt(matchInfo.getAngle());
				}
				// Only new records get file_url and createdate here; an existing page-count record
				// keeps its own.
				if(fileTpl == null) {
					fileTpl = BusinessDataServiceHelper.newDynamicObject("bds_file_page_tpl");
					fileTpl.set("file_url", fileUrl);
					fileTpl.set("createdate", new Date());
				}
				
				fileTpl.set("file_hash", urlHash);
				fileTpl.set("rotation_angle", rotationAngle);
				SaveServiceHelper.save(new DynamicObject[] {fileTpl});
				logger.info("[保存影像]自动扶正角度成功{}", rotationAngle);
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return rotationAngle;
	}
	
	private static String getUrlHash(String fileUrl) {
		// Stays empty if hashing fails. Callers treat an empty hash as having no cache key.
		String hash = "";
		try {
			hash = FileUtils.getSHA256(fileUrl);
		} catch (Exception e) {
			logger.error(e);
		}
		return hash;
	}
	
}
