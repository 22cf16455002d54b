/*
 * Downloads every image file recorded under one scan bill number from an external imaging service,
 * stores the files in the attachment file service, and records them as a bill with file rows. The
 * run method wraps one pass and writes its outcome, error text and timing back onto the shared
 * item bean. The flow takes a per-bill lock, then resolves a token URL, fetches the document list,
 * and flattens it into per-file JSON objects. It then fetches each file's source address, uploads
 * the file, and finally saves the bill and replaces its file rows. Each step adds keys to the same
 * JSON objects, so the steps must run in that order. Failures inside the steps are rethrown as
 * MsgException with code 9999.
 */
package kd.imc.bds.common.migration.down;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.imageplatform.axis.IScanWebServiceImplServiceStub;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.migration.MigrationImageUtils;
import kd.imc.bds.common.migration.bean.ConfigBean;
import kd.imc.bds.common.migration.bean.MigrationImageLogItemBean;
import kd.imc.bds.common.migration.canstant.MIDKWSConstant;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.FilePageUtil;
import kd.imc.bds.common.utils.FileUploadUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * One instance handles one item and counts its own failed files in errorFileCount, so a new
 * instance is needed for each run.
 */
public class DownFileDKWSTask implements Runnable {

    private static Log logger = LogFactory.getLog(DownFileDKWSTask.class);
    /**
     * Used both as the filter and as the stored value for the bill's resource field, so a bill
     * saved here is found again by the same scan number on a later run.
     */
    private static final String RESOURCE = "7";
    private static final String MIGRATION = "1";

    MigrationImageLogItemBean item;
    ConfigBean config;
    int errorFileCount = 0;
    /**
     * Fixed at construction from MigrationImageUtils; it picks whether execute goes through the
     * cookie-based task or the direct token and file-info calls.
     */
    private boolean needCookie;
    String cookieUrl = "";
    String cookie = "";

    public DownFileDKWSTask(MigrationImageLogItemBean item, ConfigBean config) {
        this.item = item;
        this.config = config;
        this.needCookie = MigrationImageUtils.isNeedCookie();
    }

    @Override
    public void run() {

        // The attempt counter is raised before any work, so attempts that fail or never get the
        // lock are counted too.
        item.setDownAmount(item.getDownAmount() + 1);
        long startTime = System.currentTimeMillis();
        item.setExecuteDate(new Date());
        logger.info("【数据迁移】下载对应影像编码的文件信息，信息：{}，配置信息：{}，开始时间：{}", JSONObject.toJSONString(item), JSONObject.toJSONString(config), DateUtils.format(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));
        // ScanBillType "2" marks failure here; only createBdsBill sets "1" on success, so an item
        // that stops earlier keeps its previous value. For example, a MsgException with code 9999
        // and text T is stored as "[9999]T".
        try {
            execute();
            item.setErrorMsg("");
            if (errorFileCount > 0) {
                item.setScanBillType("2");
                item.setErrorMsg("存在" + errorFileCount + "个文件下载失败");
            }
        } catch (MsgException e) {
            item.setScanBillType("2");
            item.setErrorMsg("[" + e.getErrorCode() + "]" + e.getErrorMsg());
            logger.info("【数据迁移】下载失败，信息：{}，配置信息：{}", JSONObject.toJSONString(item), JSONObject.toJSONString(config));
        } catch (Exception e) {
            item.setScanBillType("2");
            item.setErrorMsg(e.getMessage());
            logger.info("【数据迁移】下载失败，信息：{}，配置信息：{}", JSONObject.toJSONString(item), JSONObject.toJSONString(config));
        }
        long endTime = System.currentTimeMillis();
        // Elapsed milliseconds are stored as a string, e.g. a run from 1000 to 3500 stores "2500".
        item.setTimeCount("" + (endTime - startTime));
        logger.info("【数据迁移】下载对应影像编码的文件信息，信息：{}，配置信息：{}，结束时间：{}", JSONObject.toJSONString(item), JSONObject.toJSONString(config), DateUtils.format(new Date(endTime), "yyyy-MM-dd HH:mm:ss"));

    }

    private void execute() {

        // The lock key includes the scan bill number, so the same bill cannot be processed twice
        // at once across nodes while different bills can run in parallel. If tryLock fails the
        // method only logs and returns, and run then clears the error message as on success.
        String lockKey = "DownFileDKWSTask_" + item.getScanBillNo();
        try (DLock lock = DLock.create("lock_" + lockKey, "影像接收任务处理锁")) {
            if (lock.tryLock()) {
                if (needCookie) {
                    downCookie();
                } else {
                    down();
                }
            } else {
                logger.info("同一影像不能并发入库{}", lockKey);
            }
        }

    }

    /**
     * The token URL and the raw file-info response come from DownFileDKWSCookieTask, which
     * receives this instance. The rest of the flow is the same as down: flatten, download, then
     * save.
     */
    private void downCookie() {

        DownFileDKWSCookieTask task = DownFileDKWSCookieTask.getInstance(this);

        String tokenUrl = task.getTokenUrl();

        String fileResult = task.getFileInfo(tokenUrl);

        JSONArray fileInfoArr = convertFileInfo(fileResult);

        // The count is set from the service's list before downloading; createBdsBill later
        // overwrites it with the number of file rows built.
        item.setDownFileCount(fileInfoArr.size() + "");

        downloadFile(fileInfoArr);

        createBdsBill(fileInfoArr);

    }

    /**
     * Order matters: downloadFile fills srcUrl and the file_cq_* keys that createBdsBill reads
     * from the same JSON objects.
     */
    private void down() {

        String tokenUrl = getTokenUrl();

        JSONArray fileInfoArr = getFileInfo(tokenUrl);

        item.setDownFileCount(fileInfoArr.size() + "");

        downloadFile(fileInfoArr);

        createBdsBill(fileInfoArr);
    }

    String getBaseUrl() {

        String baseUrl = config.getBaseUrl();
        if (StringUtils.isBlank(baseUrl)) {
            baseUrl = config.getHttp() + "://" + config.getIp() + ":" + config.getPort() + "/";
        }

        if (StringUtils.isBlank(baseUrl)) {
            return "";
        }

        return baseUrl;
    }


    /**
     * Reuses the bill found by image number with resource "7" and migration "1", or creates one;
     * then it saves the bill to get its id. After that it builds one bds_file row per file,
     * deletes the bill's existing migrated file rows, and saves the new ones. Re-running for the
     * same image number therefore replaces its files rather than adding duplicates.
     */
    private void createBdsBill(JSONArray fileInfoArr) {

        item.getBdsBillId();

        QFilter scanNoQF = new QFilter("image_no", "=", item.getScanBillNo());
        QFilter resourceQF = new QFilter("resource", "=", RESOURCE);
        QFilter migrationQF = new QFilter("migration", "=", MIGRATION);
        // 新增bds单据头
        DynamicObject bdsBill = BusinessDataServiceHelper.loadSingle("bds_bill", new QFilter[]{scanNoQF, resourceQF, migrationQF});
        if (bdsBill == null) {
            bdsBill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        }
        bdsBill.set("resource", RESOURCE);
        bdsBill.set("migration", MIGRATION);
        bdsBill.set("image_no", item.getScanBillNo());
        bdsBill.set("image_status", BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS.getStatus());
        bdsBill.set("handle_status", "7");
        bdsBill.set("scan_time", new Date());
        bdsBill.set("sign_flag", "0");
        bdsBill.set("all_e_flag", "0");
        Long orgId = TenantUtils.getOrgByNumberOrTaxNo(item.getOrgNo(), null);
        // The org id is set only when the lookup returns a non-zero id; otherwise the field is
        // left as it was.
        if (orgId != 0) {
            bdsBill.set("org_id", orgId);
        }

        // 保存单据
        DynamicObject[] save = SaveServiceHelper.save(new DynamicObject[]{bdsBill});
        // The saved copy is read for the id because a new bill only gets its id when saved; the
        // file rows below are linked to this id.
        long billId = save[0].getLong("id");
        item.setBdsBillId(billId + "");

        List<DynamicObject> fileSaveList = Lists.newArrayListWithExpectedSize(fileInfoArr.size());
        // 获取文件数据
        for (int i = 0; i < fileInfoArr.size(); i++) {
            JSONObject fileInfo = fileInfoArr.getJSONObject(i);
            // 新增附件
            DynamicObject fileDy = BusinessDataServiceHelper.newDynamicObject("bds_file");

            // 文件地址
            String url = StringUtils.defaultString(fileInfo.getString("file_cq_path"), "");
            // 后缀
            String fileExt = StringUtils.defaultString(fileInfo.getString("file_ext"), "");

            // 快照地址
            String snapshot_url = url;
            // 如果文件是pdf，则文件地址为pdf url，快照地址为pdf生成的jpg地址
            if (StringUtils.equals(fileExt, "pdf")) {
                fileDy.set("pdf_url", url);
                snapshot_url = StringUtils.defaultString(fileInfo.getString("file_cq_snapshot_url"), "");
            }

            fileDy.set("snapshot_url", snapshot_url);
            fileDy.set("file_url", url);
            fileDy.set("file_name", StringUtils.defaultString(fileInfo.getString("file_cq_name"), ""));
            fileDy.set("file_suffix", fileExt);
            // The hash is computed by reading the uploaded file back from file storage; a read
            // failure or an empty path leaves an empty hash rather than failing the whole bill.
            if (StringUtils.isNotBlank(url)) {
                try (InputStream attachStream = FileUtils.getAttachStream(url)) {
                    String hash = FileUtils.getSHA256(attachStream);
                    fileDy.set("file_hash", hash);
                } catch (IOException e) {
                    logger.error(e);
                    fileDy.set("file_hash", "");
                }
            } else {
                fileDy.set("file_hash", "");
            }

            // "1" comes from convertFileInfo for documents whose title contains 发票, so those rows
            // become invoice; titles with 附件 ("2") and any other title ("") both become attach.
            String fileTypeImage = StringUtils.defaultString(fileInfo.getString("file_type_image"), "");
            if ("1".equals(fileTypeImage)) {
                fileDy.set("file_type", "invoice");
            } else {
                fileDy.set("file_type", "attach");
            }

            fileDy.set("create_time", new Date());
            //来自影像
            fileDy.set("file_collect_node", "2");
            fileDy.set("delete_status", "0");
            // The position in the flattened list is used as both the file sequence and the upload
            // sequence, so order follows the service's docList then category order.
            fileDy.set("file_seq", i);
            fileDy.set("upload_seq", i);
            fileDy.set("status", "submit");
            fileDy.set("deal_status", "5");
            //影像采集
            fileDy.set("file_collect_type", "4");
            fileDy.set("billid", billId);
            fileDy.set("billno", item.getScanBillNo());
            fileDy.set("image_status", BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS.getStatus());
            fileDy.set("file_num", RecognitionService.getBillFileNum());
            fileDy.set("migration", "1");
            fileDy.set("resource", "DKWS");
            // Page count is derived from the stored file's path; for an empty path the result
            // depends on FilePageUtil.
            Pair<String, Integer> filePage = FilePageUtil.getFilePageForUrl(url);
            fileDy.set("pagenum", filePage.getValue());
            fileSaveList.add(fileDy);
        }

        //先删除原业务单据的文件
        QFilter billIdQF = new QFilter("billid", "=", billId);
        // Deletion runs only after all rows are built, so a failure while building rows leaves the
        // earlier file rows in place.
        DeleteServiceHelper.delete("bds_file", new QFilter[]{billIdQF, migrationQF});

        SaveServiceHelper.save(fileSaveList.toArray(new DynamicObject[0]));
        logger.info("【数据迁移】保存数据库成功，影像编码：{}", item.getScanBillNo());
        // This overwrites the count set before downloading with the number of rows actually saved.
        item.setDownFileCount(fileSaveList.size() + "");
        item.setScanBillType("1");

    }

    /**
     * For each file, it posts that file's prepared request and reads the source path from the
     * reply. A pdf reply holds it in "description"; an image reply holds it in the first page's
     * "src". The path is then URL-encoded and joined to the base URL and the temp file path, and
     * the file is uploaded. An error on one file is counted and wrapped, and the check after the
     * try rethrows it at once, so later files are not attempted.
     */
    private void downloadFile(JSONArray fileInfoArr) {

        MsgException mse = null;

        // 获取文件地址
        for (int i = 0; i < fileInfoArr.size(); i++) {
            JSONObject fileInfo = fileInfoArr.getJSONObject(i);
            try {
                // 文件后缀类型 pdf/image
                String fileExt = fileInfo.getString("file_ext");
                String result = getPost(fileInfo.getString("file_info_url"), fileInfo.getString("file_info_param"));

                logger.info("【数据迁移】获取文件地址，fileInfo：{}，result：{}", fileInfo.toJSONString(), result);
                String srcUrl = "";

                // A reply counts as successful only when it is non-blank and its errorCode is
                // "0000"; anything else is treated as a failed address lookup.
                if (isSuccess(result)) {

                    if (StringUtils.equals(fileExt, "pdf")) {
                        srcUrl = JSONObject.parseObject(result).getString("description");
                    } else {
                        srcUrl = JSONObject.parseObject(result).getJSONArray("pages").getJSONObject(0).getString("src");
                    }

                    srcUrl = URLEncoder.encode(srcUrl, "utf-8");
                    srcUrl = srcUrl.replace("\\\\", "/");
                    srcUrl = srcUrl.replace("\\", "/");
                    srcUrl = getBaseUrl() + MIDKWSConstant.FILE_TEMP_PATH + srcUrl;

                    // srcUrl is stored on the shared JSON object because downAndUpload reads it
                    // from there.
                    fileInfo.put("srcUrl", srcUrl);

                    downAndUpload(fileInfo);
                } else {
                    throw new MsgException("9999", "获取文件地址失败");
                }
            } catch (Exception e) {
                errorFileCount++;
                logger.info("【数据迁移】下载文件报错：{}，错误文件数量：{}", e, errorFileCount);
                mse = new MsgException("9999", "下载文件报错：" + e.getMessage());
            }

            if (mse != null) {
                throw mse;
            }
        }
    }

    /**
     * Two calls: a GET to the token URL returns an array whose first element supplies CreatedTime
     * and ID. These are sent as the only entry of a "cis" array to the document-info path. When
     * the system property hey.local.dev equals "2233", both responses come from the literals in
     * the code instead of the network. An empty token array and any other error are rewrapped as
     * one MsgException with code 9999.
     */
    private JSONArray getFileInfo(String tokenUrl) {
        JSONArray fileInfoArr = new JSONArray();
        MsgException mse = null;
        try {

            // 获取文件DI&DT token

            String tokenResult = "";
            if ("2233".equals(System.getProperty("hey.local.dev"))) {
                tokenResult = "[{\"CreatedTime\":\"638279702727770000all\",\"ID\":\"26350a71-e292-4ec1-9b90-d45dc74acdcd\"}]";
            } else {
                tokenResult = HttpUtil.doGet(tokenUrl, "");
            }

            logger.info("【数据迁移】获取token，tokenUrl：{}，tokenResult：{}", tokenUrl, tokenResult);

            JSONArray arr = JSONArray.parseArray(tokenResult);
            // A null or empty token array means the bill has no documents on the service; the
            // thrown exception is caught just below and rewrapped with the "获取文件数据报错" prefix.
            if (arr == null || arr.size() <= 0) {
                logger.info("【数据迁移】未获取到当前影像编码的文件信息：{}", item.getScanBillNo());
                throw new MsgException("9999", "未获取到当前影像编码的文件信息");
            }
            JSONObject json = arr.getJSONObject(0);
            // GetDocumentInfo.ashx获取文档信息，包含了pdf，发票，发票附件
            String fileInfoUrl = getBaseUrl() + MIDKWSConstant.FILE_INFO_PATH;
            JSONObject fileInfoToken = new JSONObject();
            fileInfoToken.put("CreatedTime", json.getString("CreatedTime"));
            fileInfoToken.put("ID", json.getString("ID"));

            JSONArray fileInfoTokenArr = new JSONArray();
            fileInfoTokenArr.add(fileInfoToken);
            JSONObject fileJson = new JSONObject();
            fileJson.put("cis", fileInfoTokenArr);

            String fileResult = "";
            if ("2233".equals(System.getProperty("hey.local.dev"))) {
                fileResult = "{\"displayMode\":\"center\",\"docList\":[{\"title\":\"KD1001001-FYBX-20230818-0026_发票云文件\",\"category\":[{\"id\":\"638302131431925756-97d4b4c1-93c3-4007-8ab1-98e7bed8ad8b\",\"type\":\"1\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"5247b035-88ab-4283-a85e-8116b36238d3\",\"dt\":\"638279702910270000\"},{\"id\":\"638302131421925756-751639c9-b357-47da-88b6-1db5ef68606d\",\"type\":\"2\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"873a2e0e-3899-4a37-bbe8-313adfa2b7fa\",\"dt\":\"638279702901670000\"},{\"id\":\"638302131452081909-2d992938-e172-46b2-bb4d-ac8c7342ff7d\",\"type\":\"3\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"0dbc9cdf-ab79-490e-b420-14f0bb0a5656\",\"dt\":\"638279702919970000\"},{\"id\":\"638302131351300872-562e0569-931b-49b3-b7eb-79f2f0e5d9d4\",\"type\":\"4\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"8772f874-ed87-4515-ba5f-ad7940770806\",\"dt\":\"638279702858230000\"},{\"id\":\"638302131361300872-d2b9a879-31be-473e-923b-26c0146e4b24\",\"type\":\"5\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"83a68cca-3f50-489c-a2b7-4754b82c28f9\",\"dt\":\"638279702864330000\"},{\"id\":\"638302131381456975-8a2f3db0-bdf6-43f3-a360-bf8026463dc6\",\"type\":\"6\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"461fe7a9-7413-4d6e-a791-3a686cbc604c\",\"dt\":\"638279702877130000\"},{\"id\":\"638302131442081909-4bba5143-f3f0-48b2-8f8a-67bae6fc7ba2\",\"type\":\"7\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"3152b247-3627-4eb7-a32b-e64f9c500a32\",\"dt\":\"638279702915430000\"},{\"id\":\"638302131401613231-b76dddf0-4cf6-433f-997d-005a825b53fc\",\"type\":\"8\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"1140c451-245c-4554-ac1d-505c695f4767\",\"dt\":\"638279702889470000\"},{\"id\":\"638302131391613231-1ecc3684-44a1-4efb-b7e9-efd812c3a2fa\",\"type\":\"9\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"231052ef-ac80-42d0-9c63-6bd744335869\",\"dt\":\"638279702883230000\"},{\"id\":\"638302131371456975-2990da78-71de-40f7-af3a-dab4be93f9b8\",\"type\":\"10\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"77beaf2d-e776-43d0-9a4e-ac338dcb982f\",\"dt\":\"638279702870430000\"},{\"id\":\"638302131411769520-d41df35d-ce37-42ca-9152-4f4c141851c2\",\"type\":\"11\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"7dd2b3d0-c85f-4994-a1d4-4b6d03e651ac\",\"dt\":\"638279702895570000\"}]},{\"title\":\"KD1001001-FYBX-20230818-0026_苍穹附件\",\"category\":[{\"id\":\"638302131462238174-c30a3d17-a6ef-45ee-8be2-0f21f5f3f449\",\"type\":\"0811登记单\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"ad99e557-ddbc-4a9f-aaaf-a2d9d0be0da7\",\"dt\":\"638279705103770000\"},{\"id\":\"638302131472238174-6e2defb2-95c1-4b0a-9e6b-efa5ef77609a\",\"type\":\"0815登记单\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"296227c8-f23e-426a-9f3d-b5dedc238985\",\"dt\":\"638279705431130000\"},{\"id\":\"638302131482394541-f977b9f1-447c-4268-86ad-542205251791\",\"type\":\"0802登记单\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"693b0d62-c36b-4043-bc5f-a9d629640bad\",\"dt\":\"638279705690230000\"},{\"id\":\"638302131492394541-bfe64ac8-ee76-49fb-8f36-8e7782f25612\",\"type\":\"0814登记单\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"57083a13-7e6a-4acf-95b7-ba60418b3360\",\"dt\":\"638279705985100000\"},{\"id\":\"638302131502550792-4f55c501-7139-4412-be82-c9b0e5f85645\",\"type\":\"0731登记单\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"ee5fbdd0-c69f-4c03-9a38-6ace2713236f\",\"dt\":\"638279706249230000\"},{\"id\":\"638302131512706974-f60c6030-f837-4ec6-8876-c631417da9e2\",\"type\":\"0810登记单\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"29eab68b-0c3e-4cd5-a731-4ae3bf4b1f03\",\"dt\":\"638279706524070000\"},{\"id\":\"638302131522706974-ac519abe-16d7-470d-a758-9b2dc710fcc1\",\"type\":\"0726登记单\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"396ac00c-6ebc-43b1-bc7a-a05bac7e2f39\",\"dt\":\"638279706793300000\"},{\"id\":\"638302131532863204-26b6eb64-77eb-4ccd-91a3-ef25748183ac\",\"type\":\"0815登记单（晚）\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"89083799-4e87-49ee-b78d-8cffa52f6fd4\",\"dt\":\"638279707040830000\"},{\"id\":\"638302131543019543-1fad5d2c-dc12-4c72-ad56-f2f94aac70b5\",\"type\":\"0721登记单\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"a5874bc2-f03c-4483-acc0-99590d0b587b\",\"dt\":\"638279707328630000\"},{\"id\":\"638302131553019543-2bd17fde-1c0f-49a2-a29d-e93f9abc4f1b\",\"type\":\"0816登记单\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"b4763676-065a-45dc-a36f-11e7d5c66838\",\"dt\":\"638279707578670000\"},{\"id\":\"638302131563175867-135536ef-7e83-45a1-ac0d-e9af33142886\",\"type\":\"0725登记单\",\"pageCount\":1,\"fileType\":\"tif\",\"di\":\"08bc7217-8ec6-422f-b982-201c0dfce77e\",\"dt\":\"638279707827430000\"}]}],\"errorCode\":\"0000\",\"description\":\"\"}";
            } else {
                fileResult = getPost(fileInfoUrl, fileJson.toJSONString());
            }


            // A blank document-info reply leaves the list empty, so later steps download nothing
            // and the bill is saved with no file rows.
            if (StringUtils.isNotBlank(fileResult)) {
                fileInfoArr = convertFileInfo(fileResult);
            }


        } catch (Exception e) {
            logger.info("【数据迁移】获取文件数据报错：{}", e);
            mse = new MsgException("9999", "获取文件数据报错：" + e.getMessage());
        }

        if (mse != null) {
            throw mse;
        }

        return fileInfoArr;
    }

    /**
     * Flattens docList into one array: every category entry becomes one file object tagged with
     * its document title and an invoice/attachment flag. For example, a document titled "X_发票云文件"
     * with two categories yields two objects with file_type_image "1". Each entry also gets its
     * request URL and parameters from executeFileSrcUrl. A reply without docList or category fails
     * here with an exception.
     */
    private JSONArray convertFileInfo(String result) {

        JSONArray fileInfoArr = new JSONArray();

        JSONObject jsonObject = JSONObject.parseObject(result);

        JSONArray docList = jsonObject.getJSONArray("docList");
        for (int i = 0; i < docList.size(); i++) {
            JSONObject fileTypeColl = docList.getJSONObject(i);
            String title = fileTypeColl.getString("title");

            // 取发票或者附件
            String file_type_image = "";
            if (title.contains("发票")) {
                file_type_image = "1";
            } else if (title.contains("附件")) {
                file_type_image = "2";
            }

            JSONArray category = fileTypeColl.getJSONArray("category");

            for (int j = 0; j < category.size(); j++) {
                JSONObject fileInfo = category.getJSONObject(j);
                fileInfo.put("title", title);
                fileInfo.put("file_type_image", file_type_image);
                executeFileSrcUrl(fileInfo);
                fileInfoArr.add(fileInfo);
            }
        }

        return fileInfoArr;
    }

    /**
     * Chooses how a file is fetched from its page count, which fastjson reads as 0 when missing.
     * With more than one page, e.g. 3, the file is requested from the pdf path as a pdf export
     * with exportMode 5 and file_ext "pdf". With 1 page or 0 the image path is used with page 1,
     * limit 1 and file_ext "Jpeg". The fileType field falls back to the "type" field when blank.
     */
    private void executeFileSrcUrl(JSONObject fileInfo) {

        String url = getBaseUrl();

        String fileId = fileInfo.getString("id");
        String title = fileInfo.getString("title");
        String fileDI = fileInfo.getString("di");
        String fileDT = fileInfo.getString("dt");
        String fileFileType = fileInfo.getString("fileType");

        if (StringUtil.isBlank(fileFileType)) {
            fileFileType = fileInfo.getString("type");
        }

        JSONObject param = new JSONObject();

        MsgException mse = null;

        int pageCount;
        try {

            pageCount = fileInfo.getIntValue("pageCount");

            // 如果文件页数大于1页
            if (pageCount > 1) {
                url += MIDKWSConstant.FILE_PDF_PATH;
                JSONObject item = new JSONObject();
                item.put("title", title);
                item.put("di", fileDI);
                item.put("dt", fileDT);
                item.put("pageNum", 0);

                JSONArray exportItem = new JSONArray();
                exportItem.add(item);

                param.put("exportMode", 5);
                // The key is sent spelled "exprotItem" exactly as here; the request body depends
                // on this spelling.
                param.put("exprotItem", exportItem);

                fileInfo.put("pageCount", pageCount);
                fileInfo.put("file_info_url", url);
                fileInfo.put("file_info_param", param.toJSONString());
                fileInfo.put("file_ext", "pdf");
            }
            // 单页
            else {
                url += MIDKWSConstant.FILE_IMG_PATH;

                param.put("id", fileId);
                param.put("title", title);
                param.put("di", fileDI);
                param.put("dt", fileDT);
                param.put("page", 1);
                param.put("limit", 1);
                param.put("fileType", fileFileType);

                fileInfo.put("pageCount", pageCount);
                fileInfo.put("file_info_url", url);
                fileInfo.put("file_info_param", param.toJSONString());
                fileInfo.put("file_ext", "Jpeg");
            }

            logger.info("【数据迁移】获取文件地址请求，url：{}，param：{}", url, param.toJSONString());

        } catch (Exception e) {
            logger.info("【数据迁移】获取文件地址请求，报错信息：url：{}，param：{}，{}", url, param, e);
            mse = new MsgException("9999", "获取文件地址请求：" + e.getMessage());
        }

        if (mse != null) {
            throw mse;
        }
    }

    /**
     * Asks the imaging web service for a view URL for this scan number as the configured user,
     * with rescan disabled. It then turns that URL into the document-parameter URL that
     * getFileInfo calls. For example, ".../AuthenticationViewImage.ashx?DI=a&DT=b" becomes
     * ".../API/Support.ashx?DI=a&DT=b&Type=getdocumentparameter".
     */
    private String getTokenUrl() {
        MsgException mse = null;
        String url = getBaseUrl() + MIDKWSConstant.VIEW_PATH;
        // 1、获取查看图片的url
        // 调用查看图片接口
        try {
            IScanWebServiceImplServiceStub stub = new IScanWebServiceImplServiceStub(url);
            IScanWebServiceImplServiceStub.GetViewUrl2ReScan getViewUrl2ReScan = new IScanWebServiceImplServiceStub.GetViewUrl2ReScan();
            getViewUrl2ReScan.setViewUserID(config.getUserId());
            getViewUrl2ReScan.setViewUserName(config.getUserName());
            getViewUrl2ReScan.setImageNo(item.getScanBillNo());

            getViewUrl2ReScan.setAllowEditAnnotationMask(true);
            getViewUrl2ReScan.setAllowHideMask(true);
            getViewUrl2ReScan.setAllowShowAnnotation(true);
            getViewUrl2ReScan.setLanguage("zh-CN");
            getViewUrl2ReScan.setIsCanRescan(false);

            // When the system property hey.local.dev equals "2233", the literal URL below is used
            // instead of calling the service.
            if ("2233".equals(System.getProperty("hey.local.dev"))) {
                url = "http://203.0.113.10:8090/X-Smart.DocumentReader/AuthenticationViewImage.ashx?DI=26350a71-e292-4ec1-9b90-d45dc74acdcd&DT=638279702727770000all";
            } else {

                url = stub.getViewUrl2ReScan(getViewUrl2ReScan).getGetViewUrl2ReScanResult();
            }

            logger.info("【数据迁移】查看影像url：{}，result：{}", getViewUrl2ReScan.toString(), url);
            url = url.replace("AuthenticationViewImage.ashx", "API/Support.ashx");
            url += "&Type=getdocumentparameter";

            logger.info("【数据迁移】获取授权url：{}", url);
        } catch (Exception e) {
            logger.info("【数据迁移】获取授权信息报错：{}", e);
            mse = new MsgException("9999", "获取授权信息报错：" + e.getMessage());
        }

        if (mse != null) {
            throw mse;
        }

        return url;
    }

    /**
     * Both conditions must hold: a non-blank body whose errorCode field is exactly "0000". A
     * non-JSON body makes the parse throw, and callers handle that as a failure.
     */
    private boolean isSuccess(String result) {
        return !StringUtils.isBlank(result) && "0000".equals(JSONObject.parseObject(result).getString("errorCode"));
    }

    /**
     * Sends the JSON string as a raw POST body with a 2-minute connect and 5-minute read timeout,
     * and returns the response lines joined without line breaks. Any failure, including an error
     * HTTP status that makes getInputStream throw, becomes a MsgException with code 9999 after
     * both streams are closed.
     */
    private String getPost(String postUrl, String json) {

        OutputStream os = null;// 获取一个OutputStream
        BufferedReader in = null;
        String result = "";
        MsgException mse = null;

        try {
            URL url = new URL(postUrl);
            // 打开连接
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(120000);
            con.setReadTimeout(300000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            os = con.getOutputStream();
            // The body is encoded with the platform default charset, since getBytes is called
            // without one.
            os.write(json.getBytes());// 输入参数
            os.flush();
            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            result = response.toString();

            logger.info("【数据迁移】请求结果，url：{}，json：{}，result：{}", postUrl, json, result);
        } catch (Exception e) {
            logger.info("【数据迁移】请求报错，url：{}，json：{}，error：{}", postUrl, json, e);
            mse = new MsgException("9999", "下载文件报错：" + e.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    logger.info("【数据迁移】输出流关闭报错。{}", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.info("【数据迁移】输入流关闭报错。{}", e);
                }
            }
        }

        if (mse != null) {
            throw mse;
        }

        return result;

    }

    /**
     * Streams the file at srcUrl into the attachment file service under a random UUID name with
     * the file's extension, e.g. "<uuid>.pdf". The stored path and name are written back into the
     * JSON object for createBdsBill. For a pdf it also renders and uploads a jpg named
     * "<uuid>_s.jpg" and records it as the snapshot URL. All errors become a MsgException with
     * code 9999 once the input stream is closed.
     */
    private void downAndUpload(JSONObject fileInfo) {

        MsgException mse = null;
        InputStream inStream = null;
        String srcUrl = fileInfo.getString("srcUrl");
        try {
            String ext = fileInfo.getString("file_ext");
            URL url = new URL(srcUrl);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(120000);
            conn.setReadTimeout(300000);
            inStream = conn.getInputStream();

            FileService fileService = FileServiceFactory.getAttachmentFileService();

            String uuid = UUID.randomUUID() + "";
            String fileName = uuid + "." + ext;
            String storePath = FileUploadUtils.getBdsFileDir("copy") + fileName;

            FileItem fileItem = new FileItem(fileName, storePath, inStream);

            // The path returned by upload, not storePath, is what later rows and the hash read use
            // to reach the file.
            String path = fileService.upload(fileItem);

            logger.info("【数据迁移】文件上传，srcUrl：{}，fileName：{}，storePath：{}，path：{}，", srcUrl, fileName, storePath, path);

            fileInfo.put("file_cq_path", path);
            fileInfo.put("file_cq_name", fileName);

            // 如果是pdf，生成jpg文件
            if (StringUtils.equals(ext, "pdf")) {

                String sFileName = uuid + "_s.jpg";

                String sPath = FileUploadUtils.pdf2imageAndUpload(path, sFileName, FileUploadUtils.getBdsFileDir("copy") + sFileName);

                fileInfo.put("file_cq_snapshot_url", sPath);
            }


        } catch (FileNotFoundException e) {

            logger.info("【数据迁移】文件上传，url：{}，FileNotFoundException：{}", srcUrl, e);
            mse = new MsgException("9999", "文件上传报错：" + e.getMessage());
        } catch (IOException e) {

            logger.info("【数据迁移】文件上传，url：{}，IOException：{}", srcUrl, e);
            mse = new MsgException("9999", "文件上传报错：" + e.getMessage());
        } catch (Exception e) {

            logger.info("【数据迁移】文件上传，url：{}，Exception：{}", srcUrl, e);
            mse = new MsgException("9999", "文件上传报错：" + e.getMessage());
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    logger.info("【数据迁移】输入流关闭报错。{}", e);
                }
            }
        }

        if (mse != null) {
            throw mse;
        }

    }
}
