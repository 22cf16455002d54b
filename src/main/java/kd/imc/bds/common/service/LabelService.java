/*
 * Opens the label-related modal forms for a form plugin and answers lookups that link files,
 * labels, label groups and file type configurations. Each show method builds a show parameter with
 * a fixed size and its own close-callback key, and the calling plugin's close handler uses that
 * key to tell which dialog returned. The query methods read bds_file, bds_label, bds_label_group
 * and bds_file_type_config, and on null, zero or unmatched input return an empty collection, an
 * empty string or null rather than throwing. getBindedFileType walks group to labels to file type
 * configs by passing each label to getBindedFileTypeConfig, and getConfigTypeByClassName creates
 * and saves a file type config when none matches.
 */
package kd.imc.bds.common.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 标签相关
 */
public class LabelService {

    private static final Log logger = LogFactory.getLog(LabelService.class);

    /**
     * 展示标签列表
     */
    public static void showLabelList(AbstractFormPlugin plugin, boolean needCallBack) {
        // Opens the bds_label list in a 1000x650 modal and returns to the plugin under callback
        // key show_label_list; when needCallBack is false the custom parameter is left out
        // entirely rather than set to another value.
        final ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bds_label");
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "show_label_list"));
        if (needCallBack) {
            showParameter.setCustomParam("needCallBack", "1");
        }
        // 设置弹窗大小
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("650");
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 展示文件已配标签列表
     */
    public static void showFileLabelF7(AbstractFormPlugin plugin, Long fileId) {
        // Opens a multi-select lookup over bds_label that returns to the plugin under callback key
        // bds_label, and preselects the labels already on the file when fileId names an existing
        // file.
        final ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_templatetreelistf7");
        listShowParameter.setBillFormId("bds_label");
        listShowParameter.setCaption("配置文件标签");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        final StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // 设置多选
        listShowParameter.setMultiSelect(true);
        listShowParameter.setLookUp(true);
        // 显示已审核、已使用的单据
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        // 自定义过滤条件，设置为启用的
        ListFilterParameter filterParameter = new ListFilterParameter();
        // Limits the lookup to labels whose enable field is "1".
        filterParameter.setFilter(new QFilter("enable", "=", "1"));
        listShowParameter.setListFilterParameter(filterParameter);
        // 设置返回监听
        final CloseCallBack closeCallBack = new CloseCallBack(plugin, "bds_label");
        listShowParameter.setMustInput(false);
        listShowParameter.setCloseCallBack(closeCallBack);
        // 设置已选标签
        if (fileId != null && fileId != 0) {
            DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(fileId, "bds_file","label");
            if (fileObj != null) {
                DynamicObjectCollection labels = fileObj.getDynamicObjectCollection("label");
                // Each row of label is a relation whose fbasedataid holds the label itself; its id
                // becomes a preselected row, so a file tagged with labels 11 and 12 opens with
                // those two rows checked.
                Object[] baseIds = labels.stream().map(m -> m.getDynamicObject("fbasedataid").getLong("id")).toArray();
                listShowParameter.setSelectedRows(baseIds);
            }
        }
        plugin.getView().showForm(listShowParameter);
    }

    /**
     * 文件ID查询已选择的标签名称列表
     */
    public static Map<String, List<String>> getFileLabels(Long fileId) {
        // Both keys are present on every return path, so a null or 0 id, an unknown file or a file
        // without labels gives two empty lists rather than missing entries.
        Map<String, List<String>> result = new HashMap<>(2);
        result.put("names", new ArrayList<>(0));
        result.put("permissions", new ArrayList<>(0));
        if (fileId == null || fileId == 0) {
            return result;
        }
        // Only the label names are loaded with the file, so each permission has to be read from
        // its bds_label record inside the loop below.
        DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(fileId, "bds_file", "label.fbasedataid.name");
        if (fileObj == null) {
            return result;
        }
        final DynamicObjectCollection labels = fileObj.getDynamicObjectCollection("label");
        if (labels == null || labels.isEmpty()) {
            return result;
        }
        List<String> names = new ArrayList<>(labels.size());
        List<String> permissions = new ArrayList<>(labels.size());
        // names and permissions are filled independently: a label without a name can still add a
        // permission and the reverse, so the two lists need not line up by index.
        for (DynamicObject labelRelation : labels) {
            final DynamicObject labelObj = labelRelation.getDynamicObject("fbasedataid");
            if (labelObj == null) {
                continue;
            }
            final String name = labelObj.getString("name");
            if (name != null && !name.isEmpty()) {
                names.add(name);
            }

            // 从标签单据上查询权限
            long masterid = labelObj.getLong("id");
            QFilter idFilter = new QFilter("id", "=", masterid);
            // One extra bds_label load per attached label, so a file with five labels triggers
            // five separate loads.
            final DynamicObject bdsLabel = BusinessDataServiceHelper.loadSingle("bds_label", idFilter.toArray());
            if (bdsLabel == null) {
                continue;
            }
            final String permission = bdsLabel.getString("permission");
            if (permission != null && !permission.isEmpty()) {
                permissions.add(permission);
            }
        }
        result.put("names", names);
        result.put("permissions", permissions);
        return result;
    }

    /**
     * 弹窗显示添加标签页面
     */
    public static void showLabelAdd(AbstractFormPlugin plugin, Long groupId, Object pkValue) {
        // Opens the bds_label bill in a 600x300 modal under callback key show_label and passes
        // groupId as a custom parameter; a nonzero pkValue opens that label for editing, otherwise
        // a new label is created.
        final BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("bds_label");
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "show_label"));
        StyleCss style = new StyleCss();
        style.setWidth("600");
        style.setHeight("300");
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("groupId", groupId);
        // 编辑页面
        if (pkValue != null && (Long) pkValue != 0) {
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setPkId(pkValue);
            showParameter.setCaption("编辑标签");
        } else {
            showParameter.setCaption("新增标签");
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        plugin.getView().showForm(showParameter);
    }

    /**
     * 根据标签组编码查询绑定的文件类型编码集合
     */
    public static List<String> getBindedFileType(String labelGroupNo) {
        // Numbers from all labels of the group are appended in label order, and only each
        // per-label set is deduplicated, so a config bound to two labels of the group appears
        // twice.
        List<String> configTypeNos = new ArrayList<>(8);
        if (StringUtils.isEmpty(labelGroupNo)) {
            return configTypeNos;
        }
        // 根据标签组编码查询标签组
        QFilter labelGroupNoFilter = new QFilter("number", "=", labelGroupNo);
        // Only one group is taken for the given number.
        DynamicObject labelGroupObj = QueryServiceHelper.queryOne("bds_label_group", "id", labelGroupNoFilter.toArray());
        if (labelGroupObj == null) {
            return configTypeNos;
        }
        Long labelGroupId = labelGroupObj.getLong("id");
        // 根据标签组ID查询标签列表
        QFilter groupFilter = new QFilter("group", "=", labelGroupId);
        DynamicObjectCollection labelObjs = QueryServiceHelper.query("bds_label", "number", groupFilter.toArray());
        if (labelObjs == null || labelObjs.isEmpty()) {
            return configTypeNos;
        }
        // 根据标签列表查询文件配置类型列表
        for (final DynamicObject labelObj : labelObjs) {
            // Each label is passed on by number, and getBindedFileTypeConfig then looks it up
            // again by number to get its id.
            configTypeNos.addAll(getBindedFileTypeConfig(labelObj.getString("number")));
        }
        return configTypeNos;
    }

    /**
     * 根据标签编码查询绑定的文件类型编码集合
     */
    public static Set<String> getBindedFileTypeConfig(String labelNo) {
        // A set, so a config number that the query returns more than once is kept only once.
        Set<String> configTypeNos = new HashSet<>(8);
        if (StringUtils.isEmpty(labelNo)) {
            return configTypeNos;
        }
        // 根据标签编码查询标签ID
        QFilter labelNoFilter = new QFilter("number", "=", labelNo);
        DynamicObject labelInfo = QueryServiceHelper.queryOne("bds_label", "id", labelNoFilter.toArray());
        if (labelInfo == null) {
            return configTypeNos;
        }
        Long labelPkValue = labelInfo.getLong("id");
        // Matches configs whose file_label relation field contains this label id.
        QFilter baseDataIdFilter = new QFilter("file_label.fbasedataid", "=", labelPkValue);
        DynamicObjectCollection fileTypes = QueryServiceHelper.query("bds_file_type_config", "number", baseDataIdFilter.toArray());
        if (fileTypes == null || fileTypes.isEmpty()) {
            return configTypeNos;
        }
        for (final DynamicObject fileType : fileTypes) {
            if (fileType == null) {
                continue;
            }
            configTypeNos.add(fileType.getString("number"));
        }
        return configTypeNos;
    }

    /**
     * 展示添加标签分组页面
     */
    public static void showLabelGroup(AbstractFormPlugin plugin, Object pkValue) {
        // Same flow as showLabelAdd but for bds_label_group under callback key show_label_group,
        // and with no group parameter.
        final BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("bds_label_group");
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "show_label_group"));
        StyleCss style = new StyleCss();
        style.setWidth("600");
        style.setHeight("300");
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 编辑页面
        if (pkValue != null && (Long) pkValue != 0) {
            showParameter.setCaption("编辑标签分类");
            showParameter.setPkId(pkValue);
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setCaption("新增标签分类");
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        plugin.getView().showForm(showParameter);
    }

    /**
     * 获取文件配置类型名称
     */
    public static String getConfigTypeName(Object pkValue) {
        // Null, 0 and an id with no matching config each log and return an empty string, so
        // callers cannot tell them apart from a config whose name is empty; a non-null pkValue
        // must be a Long for the cast.
        if (pkValue == null || (Long) pkValue == 0) {
            logger.info("获取文件配置类型-请求参数为空");
            return "";
        }
        QFilter idFilter = new QFilter("id", "=", pkValue);
        DynamicObject configTypeObj = QueryServiceHelper.queryOne("bds_file_type_config", "name", idFilter.toArray());
        if (configTypeObj == null) {
            logger.info("获取文件配置类型-id【{}】对应的文件配置类型为空", pkValue);
            return "";
        }
        return configTypeObj.getString("name");
    }

    /**
     * 根据大类、小类名称获取文件配置类型，不存在则创建
     */
    public static JSONObject getConfigTypeByClassName(String largeClass, String subClassName) {
        // Returns null for an empty subclass name; otherwise a JSON object whose only key is id,
        // from either the found config or a newly saved one.
        logger.info("获取标签-获取文件配置类型请求参数,大类：{},小类:{}", largeClass, subClassName);
        if (StringUtils.isEmpty(subClassName)) {
            return null;
        }
        QFilter nameFilter = new QFilter("name", "=", subClassName);
        QFilter largeClassFilter = new QFilter("file_large_class", "=", largeClass);
        // A null or empty largeClass is matched as the empty string, so (null, "Contract") and
        // ("", "Contract") look up the same config.
        if (StringUtils.isEmpty(largeClass)) {
            largeClassFilter = new QFilter("file_large_class", "=", "");
        }
        DynamicObject fileTypeConfigObj = QueryServiceHelper.queryOne("bds_file_type_config","id", new QFilter[]{nameFilter, largeClassFilter});
        JSONObject result = new JSONObject();
        // 不存在，则创建
        if(fileTypeConfigObj == null){
            // The new config uses the subclass name as both name and number, stores largeClass
            // unchanged, sets fixed flag values with status C and enable "1", and records the
            // current request user and time as creator and create time.
            fileTypeConfigObj = BusinessDataServiceHelper.newDynamicObject("bds_file_type_config");
            fileTypeConfigObj.set("name", subClassName);
            fileTypeConfigObj.set("file_large_class", largeClass);
            fileTypeConfigObj.set("sys_recog_type", "2");
            fileTypeConfigObj.set("sys_support_recog", "0");
            fileTypeConfigObj.set("sys_support_sign", "0");
            fileTypeConfigObj.set("support_switch", "0");
            fileTypeConfigObj.set("business_type", "4");
            fileTypeConfigObj.set("business_sign", "1");
            fileTypeConfigObj.set("support_switch", "0");
            fileTypeConfigObj.set("status", "C");
            fileTypeConfigObj.set("creator", RequestContext.get().getCurrUserId());
            fileTypeConfigObj.set("createtime", new Date());
            fileTypeConfigObj.set("number", subClassName);
            fileTypeConfigObj.set("enable", "1");
            Object[] saveResult = SaveServiceHelper.save(new DynamicObject[]{fileTypeConfigObj});
            // save returns the stored objects, and the first one is taken so that the id assigned
            // on save is what ends up in the result.
            fileTypeConfigObj = (DynamicObject) saveResult[0];
        }
        result.put("id", fileTypeConfigObj.getLong("id"));
        return result;
    }

    /**
     * 获取文件类型配置对应的标签集合
     * @param fileTypeId  文件类型配置请求参数
     * @param needName 是否返回名称，true:返回名称，false:返回编码列表
     * @return List<String>  标签集合
     */
    public static List<String> getLabelInfos(Long fileTypeId, boolean needName){
        // A null or 0 id, or an id with no config, gives an empty list; otherwise only the
        // file_label field is loaded and handed to the private overload.
        if(fileTypeId == null || fileTypeId == 0){
            logger.info("获取标签-文件类型编号为空");
            return new ArrayList<>(0);
        }
        QFilter fileTypeFilter = new QFilter("id", "=", fileTypeId);
        DynamicObject fileTypeObj = BusinessDataServiceHelper.loadSingle("bds_file_type_config", "file_label",fileTypeFilter.toArray());
        if(fileTypeObj == null){
            logger.info("获取标签-文件类型id为" + fileTypeId + "的文件类型配置找不到");
            return new ArrayList<>(0);
        }

        return getLabelInfos(fileTypeObj, needName);
    }

    /**
     * 获取文件类型配置对应的标签集合
     * @param fileTypeObj  文件类型配置对象
     * @param needName 是否返回名称，true:返回名称，false:返回编码列表
     * @return List<String>  标签集合
     */
    private static List<String> getLabelInfos(DynamicObject fileTypeObj, boolean needName){
        // Relation rows that are null, or whose fbasedataid is null, are skipped; needName picks
        // name or number, so a config tagged with labels numbered A1 and B2 returns their names or
        // [A1, B2].
        DynamicObjectCollection fileLabelRelations = fileTypeObj.getDynamicObjectCollection("file_label");
        List<String> labelInfos = new ArrayList<>(fileLabelRelations.size());
        if (fileLabelRelations == null || fileLabelRelations.isEmpty()) {
            return new ArrayList<>(0);
        }

        for (final DynamicObject labelRelationObj : fileLabelRelations) {
            if (labelRelationObj == null) {
                continue;
            }
            final DynamicObject labelObj = labelRelationObj.getDynamicObject("fbasedataid");
            if (labelObj == null) {
                continue;
            }
            if (needName) {
                labelInfos.add(labelObj.getString("name"));
            } else {
                labelInfos.add(labelObj.getString("number"));
            }
        }
        return labelInfos;
    }

    /**
     * 根据标签编码获取标签名称
     * @param labelNumbers 标签编码
     * @return List<String> 标签名称
     */
    public static List<String> getLabelNameByNumber(List<String> labelNumbers){
        if(labelNumbers == null || labelNumbers.isEmpty()){
            logger.info("获取标签-标签编号为空");
            return new ArrayList<>(0);
        }

        // An in filter on number: the result order follows the query rather than labelNumbers, and
        // unknown numbers are simply absent, so the output can be shorter than the input.
        QFilter numberFilter = new QFilter("number", "in", labelNumbers);
        DynamicObjectCollection labels = QueryServiceHelper.query("bds_label", "name", numberFilter.toArray());
        if (labels == null || labels.isEmpty()) {
            logger.info("获取标签-标签编号为" + labelNumbers.toString() + "的文件类型配置找不到");
            return new ArrayList<>(0);
        }

        return labels.stream().map(m -> m.getString("name")).collect(Collectors.toList());
    }

    /**
     * Maps the invoice type through InputInvoiceTypeEnum.getAwsType and reads support_switch and
     * business_type from the config whose number equals the mapped type; it returns null when the
     * input is null or 0 or has no mapped type.
     */
    public static DynamicObject getFileTypeConfig(Long invoiceType) {
        if (invoiceType == null || invoiceType == 0) {
            return null;
        }
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        if (StringUtils.isEmpty(awsInvoiceType)) {
            return null;
        }
        QFilter numberFilter = new QFilter("number", "=", awsInvoiceType);
        return QueryServiceHelper.queryOne("bds_file_type_config", "support_switch, business_type", numberFilter.toArray());
    }
}
