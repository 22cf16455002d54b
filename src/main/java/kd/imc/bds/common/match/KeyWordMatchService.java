/*
 * Checks one invoice JSON against the enabled keyword rules for its invoice type and returns
 * messages naming the keywords it contains. getKeyWordMatchResult loads the rule configs in level
 * order. For each config, getRule reloads it and groups its entry rows into a field-to-keywords
 * JSON object, and keyWordMatch tests that object against the invoice. The goods-name field is
 * tested on every row under "items", and all other fields on the invoice header. setMatchMsg skips
 * empty values and drops repeated messages, and getKeyWordMatchMsg does the substring test and
 * formats the text. The first config that yields any message wins, and null means no hit.
 */
package kd.imc.bds.common.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.constant.KeyWordMatchRuleEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 关键字检测结果查询
 */
public class KeyWordMatchService {
    private static Log LOGGER = LogFactory.getLog(KeyWordMatchService.class);
    private static final String FORM_ID = "bds_keyword_detec_config";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String INVOICE_TYPE = "invoicetype";
    private static final String BILL_STATUS = "billstatus";
    private static final String LEVEL = "level";
    private static final String ENTITY_FIELD = "invoicefield";
    private static final String ENTITY_VALUE = "textvalues";
    private static final String BILL_STATUS_A = "A";
    private static final String ITEMS = "items";

    /**
     * The first %s takes the field description from KeyWordMatchRuleEnum and the second takes the
     * JSONArray of hit keywords as its JSON text. For example, a description D with hits a and b
     * gives D包含关键字：["a","b"].
     */
    private static final String MATCH_MSG = "%s包含关键字：%s";

    /**
     * 查询发票是否命中关键字
     *
     * @param invoice 发票数据
     * @return 匹配结果信息List
     */
    public static List<String> getKeyWordMatchResult(JSONObject invoice) {
        LOGGER.info("keyword match param is {}", invoice.toJSONString());
        //获取发票类型
        Long invoiceType = invoice.getLong("invoice_type");
        // Without an invoice type no rule set can be chosen. Callers get null, not an empty list,
        // here and on every other no-hit path.
        if (invoiceType == null) {
            return null;
        }

        //可用的规则（billstatus=A）
        QFilter billStatusFilter = new QFilter(BILL_STATUS, "=", BILL_STATUS_A);
        //获取指定发票类型的规则
        QFilter invoiceTypeFilter = new QFilter(INVOICE_TYPE + ".FBasedataid", "=", invoiceType);
        //加载所有规则
        DynamicObject[] keyWordMatchConfigArray = BusinessDataServiceHelper.load(FORM_ID, "id", new QFilter[]{billStatusFilter, invoiceTypeFilter}, LEVEL);
        // The load above reads only "id", ordered by level, so getRule has to reload each config
        // in full.
        if (keyWordMatchConfigArray == null || keyWordMatchConfigArray.length <= 0) {
            return null;
        }

        //遍历所有规则：把规则是相同字段的，维护在一个JSONArray中{“字段1”:["字段值1","字段值2"],"字段2":["字段值1","字段值2"]}
        for (DynamicObject keyWordMatchConfig : keyWordMatchConfigArray) {
            //获取规则json对象(key： value为JSONArray )
            JSONObject rule = getRule(keyWordMatchConfig);
            //发票信息匹配
            List<String> matchResultList = keyWordMatch(rule, invoice);
            // Configs are tried in level order, and the first one with at least one message
            // decides the result. Later configs are never checked.
            if (matchResultList != null && !matchResultList.isEmpty()) {
                return matchResultList;
            }
        }

        return null;
    }

    /**
     * 根据具体的关键词监测配置得到规则JSON对象
     *
     * @param keyWordMatchConfig 具体的关键词配置
     * @return key：字段  value：规则值
     */
    private static JSONObject getRule(DynamicObject keyWordMatchConfig) {
        //加载具体的关键字检测配置
        keyWordMatchConfig = BusinessDataServiceHelper.loadSingle(keyWordMatchConfig.getPkValue(), FORM_ID);
        //查询规则明细
        DynamicObjectCollection ruleCollection = keyWordMatchConfig.getDynamicObjectCollection(ENTRY_ENTITY);
        // An entry-less config gives null, which keyWordMatch treats as no hit.
        if (ruleCollection == null || ruleCollection.isEmpty()) {
            return null;
        }
        JSONObject ruleJson = new JSONObject();
        //把同一字段规则提取到一个JSONArray中
        for (DynamicObject rule : ruleCollection) {
            String field = rule.getString(ENTITY_FIELD);
            String value = rule.getString(ENTITY_VALUE);

            // Rows with the same field share one array. For example, rows (A,"x"), (A,"y") and
            // (B,"z") give {"A":["x","y"],"B":["z"]}, and a repeated keyword is kept twice.
            JSONArray array = ruleJson.getJSONArray(field);
            if (array == null) {
                array = new JSONArray();
            }
            array.add(value);

            ruleJson.put(field, array);
        }

        return ruleJson;
    }


    /**
     * 解析发票数据，判断是否存在异常关键字
     *
     * @param rule    关键字监测配置
     * @param invoice 发票数据
     */
    private static List<String> keyWordMatch(JSONObject rule, JSONObject invoice) {
        // A null rule from getRule ends up here and counts as no hit.
        if (rule == null || rule.isEmpty()) {
            return null;
        }
        List<String> matchResultList = new ArrayList<>(8);

        for (String key : rule.keySet()) {
            //获取该字段拥有的关键字
            JSONArray ruleArray = rule.getJSONArray(key);
            //货物或应税劳务名称字段单独校验
            if (KeyWordMatchRuleEnum.FIELD_GOODS_NAME.getCode().equals(key)) {
                // The goods-name field is read from each item row, not the header.
                setItemMatchMsg(invoice, ruleArray, key, matchResultList);
                continue;
            }
            //获取发票实际字段值
            String invoiceValue = invoice.getString(key);
            // All other fields are read from the invoice's top level by the same key used in the
            // rule.
            setMatchMsg(key, invoiceValue, ruleArray, matchResultList);
        }

        return matchResultList;
    }

    /**
     * 明细行包含关键字，设置匹配信息
     */
    private static void setItemMatchMsg(JSONObject invoice, JSONArray ruleArray, String key, List<String> matchResultList) {
        JSONArray items = invoice.getJSONArray(ITEMS);
        // An invoice with no item rows adds no goods-name messages.
        if (items == null || items.isEmpty()) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String invoiceValue = item.getString(key);
            // Each item row is tested on its own, and identical messages from different rows
            // collapse into one in setMatchMsg.
            setMatchMsg(key, invoiceValue, ruleArray, matchResultList);
        }
    }

    /**
     * 包含关键字，设置匹配信息
     */
    private static void setMatchMsg(String key, String value, JSONArray ruleArray, List<String> matchResultList) {
        // A null or empty value is skipped, which also keeps contains from being called on null.
        if (StringUtils.isEmpty(value)) {
            return;
        }
        String matchMsg = getKeyWordMatchMsg(key, value, ruleArray);
        // Duplicates are found with List.contains, so each distinct message appears once, in
        // first-hit order.
        if (matchMsg != null && !matchResultList.contains(matchMsg)) {
            matchResultList.add(matchMsg);
        }
    }

    /**
     * 获取发票字段关键字匹配信息
     *
     * @param key          发票字段key
     * @param invoiceValue 发票实际字段
     * @param ruleArray    规则数组
     * @return 匹配信息，默认为null
     */
    private static String getKeyWordMatchMsg(String key, String invoiceValue, JSONArray ruleArray) {
        boolean existFlag = false;
        JSONArray matchRuleArray = new JSONArray();
        for (int i = 0; i < ruleArray.size(); i++) {
            //获取规则中的字段值
            String ruleValue = ruleArray.getString(i);
            // This is a case-sensitive substring test, so an empty keyword matches any non-empty
            // value.
            if (invoiceValue.contains(ruleValue)) {
                existFlag = true;
                matchRuleArray.add(ruleValue);
            }
        }

        String matchMsg = null;
        if (existFlag) {
            KeyWordMatchRuleEnum keyWordMatchRule = KeyWordMatchRuleEnum.getKeyWordMatchRule(key);
            // A field with no KeyWordMatchRuleEnum entry gives null even when keywords hit, so
            // that field produces no message.
            if (keyWordMatchRule != null) {
                matchMsg = String.format(MATCH_MSG, keyWordMatchRule.getDesc(), matchRuleArray);
            }
        }

        return matchMsg;

    }

}
