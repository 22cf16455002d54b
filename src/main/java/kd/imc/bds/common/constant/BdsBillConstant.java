/*
 * Collects string keys for bill records and runs a per-bill scan lock kept in the shared cache. A
 * lock is a JSON object with pageId and userName, stored under a key built from the bill id.
 * tryLockOfScanBill takes the lock when it is free, and freshLockOfScanBill renews it only for the
 * page that holds it. forceLockOfScanBill overwrites any holder. The two release methods delete it
 * either only for the holding page or whoever holds it. A lock lapses after the cache timeout
 * unless it is renewed.
 */
package kd.imc.bds.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.utils.CacheHelper;

public class BdsBillConstant {
	private static final Log logger = LogFactory.getLog(BdsBillConstant.class);
	public static final String BILLNO = "billno";
	public static final String BILLSTATUS = "billstatus";
	public static final String CREATOR = "creator";
	public static final String MODIFIER = "modifier";
	public static final String AUDITOR = "auditor";
	public static final String AUDITDATE = "auditdate";
	public static final String MODIFYTIME = "modifytime";
	public static final String CREATETIME = "createtime";
	public static final String ENTITYID = "entityid";
	public static final String INVOICE_COUNT = "invoice_count";
	public static final String ATTACH_COUNT = "attach_count";
	public static final String IMAGE_NO = "image_no";
	public static final String IMAGE_STATUS = "image_status";
	public static final String ORG = "org";
	public static final String BACKSCAN_USER = "backscan_user";
	public static final String BACKSCAN_REMARK = "backscan_remark";
	public static final String BACKSCAN_TIME = "backscan_time";
	public static final String RESCAN_USER = "rescan_user";
	public static final String RESCAN_TIME = "rescan_time";
	public static final String BILL_TYPE = "bill_type";
	public static final String SIGN_FLAG = "sign_flag";
	public static final String EXPENSE_ID = "expense_id";
	public static final String HANDLE_STATUS = "handle_status";
	public static final String SCAN_USER = "scan_user";
	public static final String SCAN_TIME = "scan_time";
	public static final String RESCAN_STATUS = "rescan_status";
	public static final String ALL_E_FLAG = "all_e_flag";
	public static final String IMAGE_COUNT = "image_count";
	public static final String IMAGE_PAGE = "image_page";
	public static final String RESOURCE = "resource";
	public static final String PUSH_NUM = "push_num";
	public static final String IMAGE_MODE = "image_mode";
	public static final String NEEDUPLOADINVOICE = "needuploadinvoice";
	public static final String ATTACH_SIGN_STATUS = "attach_sign_status";
	public static final String FINISH_SYNC_RESOURCE = "finish_sync_resource";
	public static final String ATTACH_NEED_SIGN = "attach_need_sign";
    public static final String MIGRATION = "migration";
    public static final String COLLECT_FROM = "collect_from";
    public static final String DATA_SOURCE = "data_source";
    public static final String SCHEME_CONFIG_TAG = "scheme_config_tag";
    public static final String APPLY_RULE = "apply_rule";
    public static final String SCHEME_NAME = "scheme_name";
    public static final String DATA_SOURCE_BDS = "1";

    /**
     * 单据附件扫描锁
     *
     * @param billid   单据id
     * @param pageId   页面id
     * @param userName 用户名
     * @return null 锁成功或单据id为0，否则返回已存在的锁信息
     */
    public static JSONObject tryLockOfScanBill(long billid, String pageId, String userName) {
        // Bill id 0 means no bill, so nothing is locked, and the caller gets the same null it gets
        // on success.
        if (billid == 0) {
            return null;
        }

        String lock = CacheHelper.get(BdsBillConstant.getLockOfScanKey(billid));
        // The lock counts as free when the entry is missing or empty; it is then written for this
        // page, and null signals success.
        if(StringUtils.isEmpty(lock)) {
            BdsBillConstant.lockOfScanBill(billid, pageId, userName);
            return null;
        }

        // Otherwise the stored holder is returned, even when that holder is this same page, so a
        // repeat call from the holding page sees itself as the existing lock.
        return JSONObject.parseObject(lock);
    }

    public static void releaseCurrPageOfScanBill(long billid, String pageId) {
        // Deletes only when lockIsCurrPage agrees, which also covers the case where no entry
        // exists; a lock held by another page stays.
        if(BdsBillConstant.lockIsCurrPage(billid, pageId)) {
            CacheHelper.remove(getLockOfScanKey(billid));
        }
    }

    public static void releaseOfScanBill(long billid) {
        // Unlike releaseCurrPageOfScanBill, this removes the lock whoever holds it.
        if (billid == 0) {
            return;
        }
        CacheHelper.remove(getLockOfScanKey(billid));
    }

    public static void freshLockOfScanBill(Long billid, String pageId, String userName) {
        // 只给自己刷新锁
        if(BdsBillConstant.lockIsCurrPage(billid, pageId)) {
            lockOfScanBill(billid, pageId, userName);
        }
    }

    public static void forceLockOfScanBill(Long billid, String pageId, String userName) {
        // Makes no holder or id check, so it overwrites another page's lock, and a null id writes
        // the key "bds_scan_bill_lock_null".
        lockOfScanBill(billid, pageId, userName);
    }

    public static boolean lockIsCurrPage(Long billid ,String pageId) {
        if(billid == null || billid == 0 || StringUtils.isEmpty(pageId)) {
            return false;
        }
        String lock = CacheHelper.get(getLockOfScanKey(billid));
        logger.info("lockIsCurrPage{}", lock);
        // A missing entry counts as the current page.
        if(lock == null) {
            return true;
        }
        JSONObject jsonObject = JSONObject.parseObject(lock);
        // Ownership is decided by pageId alone; userName plays no part.
        return StringUtils.equals(jsonObject.getString("pageId"), pageId);
    }

    private static void lockOfScanBill(Long billid, String pageId, String userName) {
        // 75 (60 + 15), in CacheHelper.put's time unit; renewals must come sooner or the lock
        // lapses.
        int timeout = 60 + 15;
        JSONObject contentJson = new JSONObject();
        contentJson.put("pageId", pageId);
        contentJson.put("userName", userName);
        CacheHelper.put(getLockOfScanKey(billid), contentJson.toJSONString(), timeout);
    }

    /**
     * 获取锁的key
     *
     * @param billid 单据ID
     * @return 锁的key
     */
    private static String getLockOfScanKey(Long billid) {
        // Bill id 123 gives "bds_scan_bill_lock_123"; every lock method builds its key here, so
        // all of them address the same entry.
        return "bds_scan_bill_lock_" + billid;
    }
}
