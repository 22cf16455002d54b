/*
 * Keeps an in-process cache of invoice-type configuration records whose business_type is "5". The
 * records are held in two maps, one keyed by the invoice_type id and one by number, and are
 * reloaded under a lock at most once per 120-second window. getById and getByCode return null
 * while the bds_config switch is on; otherwise they refresh the cache if needed and then read from
 * it. setScanDetail resolves each recognized invoice's type and attaches a fileInfo display list,
 * with each value rendered by getValByConfig according to its entry row's field type.
 */
package kd.imc.bds.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * 发票类型配置（bds_file_type_config）的服务类。
 *
 * <p>进程内缓存，120s 刷新。调用方通过此类查询发票类型配置。
 */
public class InvoiceTypeService {

    private static final Log logger = LogFactory.getLog(InvoiceTypeService.class);

    private static final String ENTITY_NAME = "bds_file_type_config";

    public static final String FIELD_ID = "invoice_type";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_IS_ELECTRIC = "sys_recog_type";
    public static final String FIELD_NEED_CHECK = "need_check";
    public static final String FIELD_CONTAIN_CODE_NO = "contain_code_no";
    public static final String FIELD_CAN_GENERATE_PDF = "can_generate_pdf";
    public static final String FIELD_ICON_URL = "icon_url";
    public static final String MATCH_LEVEL = "match_level";

    // 从表
    public static final String ENTRYENTITY = "entryentity";
    public static final String EDIT_NOT_EMPTY = "edit_not_empty";
    public static final String CAN_EDIT = "can_edit";
    public static final String EDIT_FIELD = "edit_field";
    public static final String TYPE_ENUM = "type_enum";
    public static final String MAKE_MATCH = "make_match";
    public static final String SCAN_SHOW = "scan_show";
    public static final String VIEW_SHOW = "view_show";
    public static final String FILED_NO = "filed_no";
    public static final String FILED_NAME = "filed_name";
    public static final String FILED_TYPE = "filed_type";
    public static final String FILED_TYPE_1 = "1";
    public static final String FILED_TYPE_2 = "2";
    public static final String FILED_TYPE_3 = "3";
    public static final String FILED_TYPE_4 = "4";
    public static final String FILED_TYPE_5 = "5";

    /**
     * Entry columns carry the entryentity. prefix so that each loaded record comes back with its
     * child rows, which setScanDetail iterates through getDynamicObjectCollection.
     */
    private static final String SELECT_FIELDS =
            "invoice_type,number,name,sys_recog_type,need_check,contain_code_no,can_generate_pdf,icon_url,match_level,entryentity.view_show,"
                    + "entryentity.filed_no,entryentity.filed_name,entryentity.filed_type,entryentity.scan_show,entryentity.make_match,"
                    + "entryentity.edit_not_empty,entryentity.can_edit,entryentity.edit_field,entryentity.type_enum";

    /** 全量缓存：key=invoice_type(value)、key=number */
    private static volatile Map<Long, DynamicObject> cacheById = null;

    /**
     * Records with a null or empty number are left out of this map but are still reachable through
     * the id map.
     */
    private static volatile Map<String, DynamicObject> cacheByCode = null;
    /**
     * Zero, as set at startup and by clearCache, forces the next lookup to reload.
     */
    private static volatile long cacheExpireTime = 0L;
    private static final long CACHE_TTL = 120_000L; // 120秒

    private static final Object lock = new Object();

    /**
     * The first check runs without the lock, and the volatile fields make the swapped-in maps
     * visible to it. The check inside the lock reuses the same now, so a thread that waited while
     * another thread reloaded sees the new expiry and returns without loading again.
     */
    private static void ensureCache() {
        long now = System.currentTimeMillis();
        if (cacheById != null && now < cacheExpireTime) {
            return;
        }
        synchronized (lock) {
            // double-check
            if (cacheById != null && now < cacheExpireTime) {
                return;
            }
            reload();
        }
    }

    /**
     * New maps are filled completely before the references are swapped, so readers never see a
     * half-built map. Duplicate ids or numbers keep the last record loaded.
     */
    private static void reload() {
        try {
            QFilter qFilter = new QFilter("business_type", "=", "5");
            DynamicObject[] objects =
                    BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_FIELDS, new QFilter[] {qFilter});
            Map<Long, DynamicObject> byId = new ConcurrentHashMap<>(64);
            Map<String, DynamicObject> byCode = new ConcurrentHashMap<>(64);
            if (objects != null) {
                for (DynamicObject obj : objects) {
                    Long id = obj.getLong(FIELD_ID);
                    String number = obj.getString(FIELD_NUMBER);
                    byId.put(id, obj);
                    if (number != null && !number.isEmpty()) {
                        byCode.put(number, obj);
                    }
                }
            }
            cacheById = byId;
            cacheByCode = byCode;
            cacheExpireTime = System.currentTimeMillis() + CACHE_TTL;
            logger.info("InvoiceTypeService 缓存刷新完成，共加载 {} 条", byId.size());
        } catch (Exception e) {
            logger.error("InvoiceTypeService 加载发票类型失败", e);
            // On failure the expiry is left unchanged, so every later lookup retries the load.
            // Earlier maps stay in use, and empty maps are installed only when none existed, so
            // lookups return null instead of failing.
            if (cacheById == null) {
                cacheById = new ConcurrentHashMap<>();
            }
            if (cacheByCode == null) {
                cacheByCode = new ConcurrentHashMap<>();
            }
        }
    }

    /** 清除本地缓存 */
    public static void clearCache() {
        // Nulling the maps and zeroing the expiry makes the next getById or getByCode reload from
        // the database.
        synchronized (lock) {
            cacheById = null;
            cacheByCode = null;
            cacheExpireTime = 0;
        }
    }

    /** 根据主键 id 查询 */
    public static DynamicObject getById(Long id) {
        // The switch is checked before the cache, so turning it on takes effect at the next call
        // without a reload.
        if (id == null || closeInvoiceTypeConfig()) return null;
        ensureCache();
        return cacheById != null ? cacheById.get(id) : null;
    }

    /** 根据编码查询 */
    public static DynamicObject getByCode(String code) {
        if (code == null || code.isEmpty() || closeInvoiceTypeConfig()) return null;
        ensureCache();
        return cacheByCode != null ? cacheByCode.get(code) : null;
    }

    /** 读取布尔字段（Boolean、数值 1、字符串 "1"/"true" 视为是） */
    public static boolean getBoolField(DynamicObject obj, String fieldName) {
        if (obj == null) return false;
        try {
            Object val = obj.get(fieldName);
            if (val instanceof Boolean) return (Boolean) val;
            if (val instanceof Number) return ((Number) val).intValue() == 1;
            return "1".equals(String.valueOf(val)) || "true".equalsIgnoreCase(String.valueOf(val));
        } catch (Exception e) {
            return false;
        }
    }

    /** 为识别结果列表中的每张发票按类型配置填充 fileInfo 展示信息。 */
    public static void setScanDetail(JSONArray detail) {
        if (detail == null) {
            return;
        }
        // Each element must be a JSON object, because its invoiceType and fields are read by key.
        for (int i = 0; i < detail.size(); i++) {
            JSONObject invJson = detail.getJSONObject(i);
            String invoiceType = invJson.getString("invoiceType");
            DynamicObject invoiceTypeObj = getByCode(invoiceType);
            // The lookup tries the number first and falls back to the id only for digit-only text;
            // for example, "12" with no record numbered "12" is looked up as id 12.
            if (invoiceTypeObj == null && StringUtils.isNumeric(invoiceType)) {
                invoiceTypeObj = getById(Long.parseLong(invoiceType));
            }
            // Invoices whose type is unknown are left untouched and get no fileInfo.
            if (invoiceTypeObj == null) {
                continue;
            }
            // The list always starts with the type's name, and then one item per entry row whose
            // scan_show flag is true, in row order.
            JSONArray arr = new JSONArray();
            JSONObject fileInfoJson = new JSONObject();
            fileInfoJson.put("type", "1");
            fileInfoJson.put("title", "发票类型");
            fileInfoJson.put("info", invoiceTypeObj.getString(FIELD_NAME));
            arr.add(fileInfoJson);
            DynamicObjectCollection coll = invoiceTypeObj.getDynamicObjectCollection(ENTRYENTITY);
            if (coll != null && !coll.isEmpty()) {
                for (DynamicObject dynamicObject : coll) {
                    if (!getBoolField(dynamicObject, SCAN_SHOW)) {
                        continue;
                    }
                    fileInfoJson = new JSONObject();
                    fileInfoJson.put("type", "1");
                    fileInfoJson.put("title", dynamicObject.getString(FILED_NAME));
                    fileInfoJson.put("info", getValByConfig(invJson, dynamicObject));
                    arr.add(fileInfoJson);
                }
            }
            // This writes into the same object as invJson and replaces any fileInfo already
            // present.
            detail.getJSONObject(i).put("fileInfo", arr);
        }
    }

    /**
     * The row's filed_no names the key to read from the invoice JSON. An empty string is returned
     * when either argument is null or that key is absent, and a null filed_type falls through to
     * the default plain-text case.
     */
    public static String getValByConfig(JSONObject fileDetail, DynamicObject fileTypeConfigEntity) {
        String val = "";
        if (fileTypeConfigEntity == null || fileDetail == null) {
            return val;
        }
        String filed_no = fileTypeConfigEntity.getString(FILED_NO);
        String filed_type = fileTypeConfigEntity.getString(FILED_TYPE);
        String type_enum = fileTypeConfigEntity.getString(TYPE_ENUM);
        Object rawVal = fileDetail.get(filed_no);
        if (rawVal == null) {
            return val;
        }
        switch (filed_type == null ? "" : filed_type) {
            case FILED_TYPE_1:
                val = rawVal.toString();
                break;
            case FILED_TYPE_2:
                val = rawVal.toString();
                // type_enum holds a JSON object that maps raw values to display text; for example,
                // {"1":"Yes"} turns a raw 1 into "Yes". Unmapped values, empty mappings and
                // unparsable JSON all keep the raw text.
                if (StringUtils.isNotEmpty(type_enum)) {
                    try {
                        JSONObject enumMap = JSONObject.parseObject(type_enum);
                        String mapped = enumMap.getString(val);
                        if (StringUtils.isNotEmpty(mapped)) {
                            val = mapped;
                        }
                    } catch (Exception e) {
                        // 枚举映射解析失败，保持原始值
                    }
                }
                break;
            case FILED_TYPE_3:
                try {
                    // 兼容时间字段
                    Object dateVal = fileDetail.get(filed_no);
                    // Only a Long is treated as epoch milliseconds and formatted as a date;
                    // strings and other number types pass through as text.
                    if (dateVal instanceof Long) {
                        val = DateUtils.format(new Date((Long) dateVal), "yyyy-MM-dd");
                    } else {
                        val = rawVal.toString();
                    }
                } catch (Exception e) {
                    val = rawVal.toString();
                }
                break;
            case FILED_TYPE_4:
                val = rawVal.toString();
                break;
            case FILED_TYPE_5:
                // The shown value is the row's own field name rather than the invoice value, but
                // only when the invoice actually has that key.
                val = fileTypeConfigEntity.getString(FILED_NAME);
                break;
            default:
                val = rawVal.toString();
        }
        return val;
    }

    /**
     * The switch counts as on only when the value equals "1" exactly. It is read on every lookup,
     * before the cache is used.
     */
    public static boolean closeInvoiceTypeConfig() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "closeInvoiceTypeConfig"));
    }
}
