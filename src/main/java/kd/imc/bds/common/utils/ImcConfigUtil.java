/*
 * Reads and writes key–value settings stored as rows of the invsm_param_configuration entity,
 * grouped by config_type. Reads go through CacheHelper, which holds each type's map as a JSON
 * string. On a miss, putCache loads the rows from the database and refills that cache. The
 * bds_config type gets an extra in-process layer, LOCAL_CACHE, whose entries expire after two
 * minutes and are reloaded under one lock. Writers must call removeCache after changing rows, as
 * setNewBdsConfig does, or both layers keep serving the old map.
 */
package kd.imc.bds.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImcConfigUtil {
    private static final String CONFIG_FIELD_TYPE = "config_type";
    private static final String CONFIG_FIELD_KEY = "config_key";
    private static final String CONFIG_FIELD_VALUE = "config_value";

    /**
     * Field list "config_type,config_key,config_value" that putCache selects for each row.
     */
    private static final String CONFIG_FIELDS = CONFIG_FIELD_TYPE + "," + CONFIG_FIELD_KEY + "," + CONFIG_FIELD_VALUE;

    public static final String INVSM_PARAM_CONFIGURATION = "invsm_param_configuration";

    public static final String BDS_CONFIG = "bds_config";
    private static Log logger = LogFactory.getLog(ImcConfigUtil.class);

    /**
     * 对config表的操作必须删除缓存，否则修改缓存无效
     *
     * @param configType
     */
    public static void removeCache(String configType) {
        CacheHelper.remove(configType);
        // After dropping the shared entry for this type, the whole local map is emptied, so local
        // entries of every type and cache prefix reload on their next read, not only configType.
        LOCAL_CACHE.clear();
    }

    /**
     * 获取config表里指定type的所有键值对
     *
     * @param configType
     * @return map<key, value>
     */
    public static Map<String, String> getValue(String configType) {
        // A hit is the JSON string written by putCache; an empty or missing string sends the call
        // to the database instead.
        String configCache = CacheHelper.get(configType);
        if (StringUtils.isNotEmpty(configCache)) {
            Map<String, String> map = new HashMap<>();
            // map.getClass() only supplies HashMap as the target class; the empty instance itself
            // is replaced by the parsed one.
            map = SerializationUtils.fromJsonString(configCache, map.getClass());
            if (logger.isInfoEnabled()) {
                logger.info(String.format("读取ImcConfig缓存：%s, 内容：%s", configType, configCache));
            }
            return map;
        }
        return putCache(configType);
    }

    /**
     * 获取config表里指定type和key的配置值
     *
     * @param configType
     * @param configKey
     * @return configValue
     */
    public static String getValue(String configType, String configKey) {
        Map<String, String> map;
        //默认规则一、config_key前缀为config_type
        if (BDS_CONFIG.equals(configType)) {
            map = getBdsConfigValueTryCache(configType);
        } else {
            map = getValue(configType);
        }
        String val = map.get(configKey);
        if (val != null) {
            return val;
        }
        // Falls back to the prefixed form: for type "bds_config" and key "x" this looks up
        // "bds_config_x".
        return map.get(configType + '_' + configKey);
    }

    /**
     * 获取config表里指定type的所有键值对 先查询再缓存
     *
     * @param configType
     * @return map<key, value>
     */
    public static Map<String, String> putCache(String configType) {
        Map<String, String> map;
        QFilter filter = new QFilter(CONFIG_FIELD_TYPE, QCP.equals, configType);
        DynamicObject[] collection = BusinessDataServiceHelper.load(INVSM_PARAM_CONFIGURATION, CONFIG_FIELDS, new QFilter[]{filter});
        map = new HashMap<>(collection.length);
        String start = configType + '_';
        String configKey;
        for (DynamicObject obj : collection) {
            configKey = obj.getString(CONFIG_FIELD_KEY);
            // Keys carrying the "type_" prefix are stored without it, e.g. row key
            // "bds_config_limit" under type "bds_config" becomes "limit"; replace removes every
            // occurrence of the prefix, not only the leading one.
            if (configKey.startsWith(start)) {
                map.put(configKey.replace(start, ""), obj.getString(CONFIG_FIELD_VALUE));
            } else {
                map.put(configKey, obj.getString(CONFIG_FIELD_VALUE));
            }
        }
        // An empty result is not cached, so a type with no rows queries the database on every
        // call; non-empty maps go to CacheHelper with an expiry argument of 86400.
        if (!map.isEmpty()) {
            String cacheStr = SerializationUtils.toJsonString(map);
            CacheHelper.put(configType, cacheStr, 86400);
        }
        return map;
    }

    /**
     * 配置表的配置大小转换
     *
     * @param defaultSize
     * @param configType
     * @param configKey
     * @return
     */
    public static int getSizeFromConfig(int defaultSize, String configType, String configKey) {
        String sizeStr = getValue(configType, configKey);
        // Example: a stored " 50 " is trimmed and parsed to 50, while a missing value, an empty
        // one or "abc" leaves defaultSize as passed in.
        if (StringUtils.isNotEmpty(sizeStr)) {
            try {
                defaultSize = Integer.parseInt(sizeStr.trim());
            } catch (NumberFormatException ignored) {
                // 格式错误时使用默认值
            }
        }
        return defaultSize;
    }

    /**
     * 指定type下的key有配置则返回对应值,没有配置时，返回defaultValue
     *
     * @param configKey
     * @param defaultValue
     * @return
     */
    public static String getBdsConfigValueIfEmpty(String configKey, String defaultValue) {
        String value = getBdsConfigValue(configKey);
        // A missing key and an empty stored value both yield defaultValue.
        if (StringUtils.isEmpty(value)) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * 指定type下的key有配置则返回对应值
     *
     * @param configKey
     * @return
     */
    public static String getBdsConfigValue(String configKey) {
        return getValue(BDS_CONFIG, configKey);
    }


    /**
     * 保存BDS_CONFIG类型的配置
     *
     * @param configKey
     * @param configValue
     */
    public static void setNewBdsConfig(String configKey, String configValue) {
        QFilter filter = new QFilter(CONFIG_FIELD_TYPE, QCP.equals, BDS_CONFIG);
        // Rows are written with the prefixed key, which putCache strips back to configKey on load;
        // the delete below matches type and this key, so only this setting's old rows go.
        String key = BDS_CONFIG + '_' + configKey;
        QFilter keyFilter = new QFilter(CONFIG_FIELD_KEY, QCP.equals, key);
        // 先删后加避免重复
        DeleteServiceHelper.delete(INVSM_PARAM_CONFIGURATION, new QFilter[]{filter, keyFilter});
        // 保存
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(INVSM_PARAM_CONFIGURATION);
        object.set(CONFIG_FIELD_TYPE, BDS_CONFIG);
        object.set(CONFIG_FIELD_KEY, key);
        object.set(CONFIG_FIELD_VALUE, configValue);
        // After the save, both cache layers are cleared so the next read reloads from the table.
        SaveServiceHelper.save(new DynamicObject[]{object});
        // 清理缓存
        removeCache(BDS_CONFIG);
    }


    /**
     * 本地缓存，key带缓存前缀
     */
    private static final Map<String, Object> LOCAL_CACHE = new ConcurrentHashMap<>(16);

    /**
     * Single lock for all reloads of LOCAL_CACHE; readers that find a fresh entry never take it.
     */
    private static final Object objLock = new Object();

    /**
     * 缓存过期时间，毫秒
     */
    private static final long OUT_TIME_GAP = 2 * 60 * 1000;


    /**
     * 获取config表里指定type的所有键值对 优先获取本地缓存，没有或过期则重新加载
     *
     * @param configType
     * @return map<key, value>
     */
    private static Map<String, String> getBdsConfigValueTryCache(String configType) {
        // Local keys join CacheHelper's prefix with the type: the data map sits under prefix+type
        // and its expiry time in milliseconds under prefix+type+"timeOut".
        String cachePrefix = CacheHelper.getCachePrefix();
        long currentTime = System.currentTimeMillis();
        String cacheConfigKey = cachePrefix + configType;
        String cacheTimeOutKey = cachePrefix + configType + "timeOut";
        Object configCache = LOCAL_CACHE.get(cacheConfigKey);
        Long timeOutCache = (Long) LOCAL_CACHE.get(cacheTimeOutKey);
        // Unlocked fast path: a present map whose expiry has not passed is returned without
        // locking.
        if (configCache == null || timeOutCache == null || timeOutCache < currentTime) {
            synchronized (objLock) {
                // Re-read under the lock so a thread that waited while another reloaded uses that
                // fresh map instead of loading again.
                configCache = LOCAL_CACHE.get(cacheConfigKey);
                timeOutCache = (Long) LOCAL_CACHE.get(cacheTimeOutKey);
                if (configCache == null || timeOutCache == null || timeOutCache < currentTime) {
                    configCache = getValue(configType);
                    // The entry lives for OUT_TIME_GAP, 120000 ms: a load at t=1000 expires once
                    // the clock passes 121000.
                    timeOutCache = currentTime + OUT_TIME_GAP;
                    LOCAL_CACHE.put(cacheConfigKey, configCache);
                    LOCAL_CACHE.put(cacheTimeOutKey, timeOutCache);
                    // 清理过期的缓存
                    List<String> needRemoveKeys = new ArrayList<>(LOCAL_CACHE.size());
                    // Sweep: every key containing "timeOut" whose stored time has passed is
                    // removed along with the same key minus "timeOut", i.e. its data map; the
                    // entry just written cannot match because its expiry lies ahead.
                    for (Map.Entry<String, Object> next : LOCAL_CACHE.entrySet()) {
                        Object nextValue = next.getValue();
                        String nextKey = next.getKey();
                        if (nextKey != null && nextKey.lastIndexOf("timeOut") > -1 && (nextValue == null || (long) nextValue < currentTime)) {
                            // 过期的长key
                            needRemoveKeys.add(nextKey);
                            // 过期的短key
                            needRemoveKeys.add(nextKey.replace("timeOut", ""));
                        }
                    }
                    // 清理过期的缓存
                    if (!needRemoveKeys.isEmpty()) {
                        needRemoveKeys.forEach(LOCAL_CACHE::remove);
                    }
                }
            }
        }
        // The cached map itself is returned, not a copy, so changes made through it, as in
        // setLocalCache, are seen by every later reader until the next reload.
        return (Map<String, String>) configCache;
    }


    public static void setLocalCache(String congifKey, String value) {
        // 确保本地缓存已加载
        ImcConfigUtil.getBdsConfigValueTryCache(BDS_CONFIG);
        String cachePrefix = CacheHelper.getCachePrefix();
        // This is the same map instance getBdsConfigValueTryCache stored, so the put below changes
        // what getBdsConfigValue returns in this process only; nothing is written to the table or
        // the shared cache.
        Map<String, String> configCache = (Map<String, String>) LOCAL_CACHE.get(cachePrefix + BDS_CONFIG);
        // The expiry key is then set to 5 × OUT_TIME_GAP, ten minutes ahead, so the edited map
        // outlives a normal two-minute refresh; a removeCache call still discards it.
        configCache.put(congifKey, value);
        // 延时10分钟
        LOCAL_CACHE.put(cachePrefix + "bds_configtimeOut", System.currentTimeMillis() + OUT_TIME_GAP * 5);
    }

}
