/*
 * Builds platform forms from a form plugin and opens them: confirm boxes, modal dialogs, new main
 * tabs, list pages and image pages. Each opener fills a FormShowParameter or ListShowParameter and
 * attaches a CloseCallBack only when the callback key is non-blank, so the calling plugin gets the
 * close event under that key. Other helpers change controls on an open view: combo items, enable
 * states, labels and entry row deletion. getMatchDetail collects a bill, its invoices from
 * RimQueryService, and file and invoice records from several queries into a map of JSON strings
 * and flags. showMatchView passes that map to the bds_match_detail dialog. The class keeps no
 * mutable state apart from its logger.
 */
package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.query.RimQueryService;

public class ViewUtil {
    /**
     * Platform separator read once; showMessage splits on it, so on a system whose separator is
     * "\r\n", text joined with a bare "\n" stays a single message.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static Log LOGGER = LogFactory.getLog(ViewUtil.class);

    public static void openNormalConfirm(AbstractFormPlugin plugin, String showContent, String callBackKey) {
        // Uses the default cancel and confirm captions and an empty detail message.
        openConfirm(callBackKey, showContent, plugin, "取消", "确认", "");
    }

    public static void openConfirm(String callBackKey, String showContent, AbstractFormPlugin that, String cancekName, String okName) {
        openConfirm(callBackKey, showContent, that, cancekName, okName, "");
    }

    public static void openConfirm(String callBackKey, String showContent, AbstractFormPlugin that, String cancekName, String okName, String showMsg) {
        // The listener sends the user's choice back to the plugin under callBackKey. The captions
        // are keyed by MessageBoxResult values, with okName stored under the Yes value.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackKey, that);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), cancekName);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), okName);
        that.getView().showConfirm(showContent, showMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * 以弹出框方式打开页面
     *
     * @param plugin
     * @param customParams
     * @param formId
     */

    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId, String callBackKey) {

        // Passes a null title, so no caption is set and the form keeps its own.
        openDialog(plugin, null, customParams, formId, callBackKey);
    }

    public static void openDialog(AbstractFormPlugin plugin, String titleName, Map<String, Object> customParams, String formId, String callBackKey) {
        // Shows the title bar by default.
        openDialog(plugin, titleName, customParams, formId, callBackKey, true);
    }

    public static void openDialog(AbstractFormPlugin plugin, String titleName, Map<String, Object> customParams, String formId, String callBackKey, boolean isShowTitle) {

        // Every condition below only adds to the parameter. An empty title, null customParams or
        // blank callBackKey leaves the platform defaults, and with no callback the plugin is not
        // told when the dialog closes.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        if (!StringUtils.isEmpty(titleName)) {
            formShowParameter.setCaption(titleName);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null) {

            formShowParameter.setCustomParams(customParams);
        }
        if (StringUtils.isNotBlank(callBackKey)) {
            CloseCallBack closeCallBack = new CloseCallBack(plugin, callBackKey);
            formShowParameter.setCloseCallBack(closeCallBack);
        }

        formShowParameter.setShowTitle(isShowTitle);

        plugin.getView().showForm(formShowParameter);
    }

    public static void openMainNewTabPage(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId, String callBackKey) {
        // No pageId, caption or operation status, so the form opens with its defaults.
        openMainNewTabPage(plugin, null, customParams, formId, callBackKey, null, null);
    }

    /**
     * 设置成主页面新标签页打开
     *
     * @param plugin
     * @param pageId
     * @param customParams
     * @param formId
     * @param callBackKey
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams, String formId, String callBackKey) {
        openMainNewTabPage(plugin, pageId, customParams, formId, callBackKey, null, null);
    }

    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams, String formId, String callBackKey, String caption) {
        openMainNewTabPage(plugin, pageId, customParams, formId, callBackKey, caption, null);
    }

    /**
     * Each optional argument is applied only when non-blank or non-null. For example, a null
     * operationStatus leaves the form's default status, and a blank pageId lets the platform
     * assign one.
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams, String formId, String callBackKey, String caption, OperationStatus operationStatus) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);

        if (StringUtils.isNotBlank(pageId)) {
            formShowParameter.setPageId(pageId);
        }
        //主页面
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (customParams != null) {

            formShowParameter.setCustomParams(customParams);
        }
        if (operationStatus != null) {
            formShowParameter.setStatus(operationStatus);
        }
        if (StringUtils.isNotBlank(caption)) {
            formShowParameter.setCaption(caption);
        }
        if (StringUtils.isNotBlank(callBackKey)) {
            //新增处理回调
            CloseCallBack closeCallBack = new CloseCallBack(plugin, callBackKey);
            formShowParameter.setCloseCallBack(closeCallBack);
        }

        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 跟踪列表
     *
     * @param plugin
     * @param formId
     * @param pkValus
     */
    public static void openTrackListPage(AbstractFormPlugin plugin, String formId, Collection<Object> pkValus) {
        openTrackListPage(plugin, formId, pkValus, null);
    }

    /**
     * 跟踪列表
     *
     * @param plugin
     * @param formId
     * @param pkValus
     */
    public static void openTrackListPage(AbstractFormPlugin plugin, String formId, Collection<Object> pkValus, String capiton) {
        // Same list-creation arguments as openListPageByMainPage. This list is driven by linked
        // primary keys instead of a filter.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, true, 2, false);

        LinkQueryPkIdCollection link = new LinkQueryPkIdCollection();
        // The keys are added one by one to the link-query collection. A null pkValus throws
        // NullPointerException here, and an empty one opens the list with an empty link
        // collection.
        for (Object pk : pkValus) {
            link.addLinkQueryPkId(pk);
        }
        if (StringUtils.isNotBlank(capiton)) {
            parameter.setCaption(capiton);
        }
        parameter.setLinkQueryPkIdCollection(link);
        plugin.getView().showForm(parameter);
    }

    /**
     * 列表页面弹出列表
     *
     * @param plugin
     * @param qFilter
     * @param formId
     * @param callBackKey
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackKey) {

        // Lookup mode with single selection, no preselected rows, no custom params and no caption.
        openListPage(plugin, qFilter, formId, callBackKey, true);
    }

    public static void openListPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackKey, String caption) {

        // Lookup mode with single selection. The caption also switches the title bar on in the
        // full overload.
        openListPage(plugin, qFilter, formId, callBackKey, true, false, null, null, caption);
    }

    /**
     * 列表页面弹出列表
     *
     * @param plugin
     * @param qFilter
     * @param formId
     * @param callBackKey
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackKey, boolean lookUp) {

        // Multi-select off, and no preselected rows, custom params or caption.
        openListPage(plugin, qFilter, formId, callBackKey, lookUp, false, null, null, null);
    }

    /**
     * @param plugin
     * @param qFilter
     * @param formId
     * @param callBackKey
     * @param lookUp
     * @param isMultiSelect
     * @param pkIds
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackKey, boolean lookUp, boolean isMultiSelect, Object[] pkIds) {
        // Everything is passed through except custom params and caption.
        openListPage(plugin, qFilter, formId, callBackKey, lookUp, isMultiSelect, pkIds, null, null);
    }

    /**
     * @param plugin
     * @param qFilter
     * @param formId
     * @param callBackKey
     * @param lookUp
     * @param isMultiSelect
     * @param pkIds
     * @param customParams
     * @param caption       标题
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackKey, boolean lookUp, boolean isMultiSelect, Object[] pkIds, Map<String, Object> customParams, String caption) {
        // Rows are preselected only for a non-empty pkIds array. The filter is appended to the
        // list's existing QFilters rather than replacing them. A non-blank caption also turns the
        // title bar on.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, isMultiSelect);
        parameter.setLookUp(lookUp);
        if (pkIds != null && pkIds.length > 0) {

            parameter.setSelectedRows(pkIds);
        }
        if (qFilter != null) {
            // The returned list is changed in place, so the filter becomes part of the parameter
            // without a setter call.
            List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
            filters.add(qFilter);
        }
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (StringUtils.isNotBlank(caption)) {
            parameter.setShowTitle(true);
            parameter.setCaption(caption);
        }
        if (StringUtils.isNotBlank(callBackKey)) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackKey));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * 列表页面作为新页面打开
     *
     * @param plugin
     * @param qFilter
     * @param formId
     * @param callBackKey
     * @param showType
     */
    public static void openListPageByMainPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackKey, ShowType showType) {
        openListPageByMainPage(plugin, qFilter, null, formId, callBackKey, showType);
    }

    /**
     * 列表页面作为新页面打开
     *
     * @param plugin
     * @param qFilter
     * @param customParams
     * @param formId
     * @param callBackKey
     * @param showType
     */
    public static void openListPageByMainPage(AbstractFormPlugin plugin, QFilter qFilter, Map<String, Object> customParams, String formId, String callBackKey, ShowType showType) {
        // Unlike openListPage, no lookup flag is set, and the caller picks the show type. A null
        // showType keeps whatever createShowListForm chose.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, true, 2, false);

        if (qFilter != null) {
            List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
            filters.add(qFilter);
        }
        if (customParams != null) {

            parameter.setCustomParams(customParams);
        }
        if (showType != null) {

            parameter.getOpenStyle().setShowType(showType);
        }
        if (StringUtils.isNotBlank(callBackKey)) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackKey));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * 数据绑定到Html cutsomControl
     */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String key) {
        // Uses the plugin's own page id, so the control receives the id of the page it sits on.
        bindDataToHtml(plugin, data, key, plugin.getView().getPageId());
    }

    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String key, String pageId) {

        // Writes into the caller's map, so data must be mutable; an unmodifiable map throws
        // UnsupportedOperationException. The millisecond timestamp makes each binding carry a new
        // value, even when the rest of the data is the same.
        data.put("time", System.currentTimeMillis());

        data.put("pageId", pageId);

        // A missing control is skipped silently, and the map still keeps the added keys.
        CustomControl control = plugin.getControl(key);
        if (control != null) {
            control.setData(data);
        }
    }

    /**
     * 设置下拉下拉类型
     **/

    public static void setDropDownViewData(AbstractFormPlugin formPlugin, String controlId, Map<String, String> itemMap) {
        // Map keys become item captions and values become item values. Item order follows the
        // map's iteration order, so a LinkedHashMap keeps insertion order. The control is enabled
        // before its items are replaced.
        ComboEdit comboEdit = formPlugin.getControl(controlId);
        List<ComboItem> items = Lists.newArrayListWithCapacity(itemMap.size());
        for (Map.Entry<String, String> entry : itemMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            ComboItem comboItem = new ComboItem(new LocaleString(key), value);
            items.add(comboItem);
        }
        formPlugin.getView().setEnable(Boolean.TRUE, controlId);
        comboEdit.setComboItems(items);

    }


    /**
     * 删除单据的分录行
     **/
    public static void deleteSelectedEntryRows(String entryEntityKey, IDataModel model, IFormView view) {

        // With no selected rows, a tip is shown for 3000 ms and the model is left unchanged.
        // Otherwise all selected row indexes are deleted in one call.
        EntryGrid entryGrid = view.getControl(entryEntityKey);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            view.showTipNotification("请选择需要删除的数据！", 3000);
            return;
        }
        model.deleteEntryRows(entryEntityKey, rows);
    }

    /**
     * 设置单据的分录是否可用
     **/
    public static void setEntryRowEnable(IFormView view, String key, boolean b, int index) {

        // Only TextEdit and ComboEdit controls are handled. Any other control type, or a missing
        // one, is ignored without error.
        Object te = view.getControl(key);

        if (te instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) te;
            textEdit.setEnable(key, b, index);
        } else if (te instanceof ComboEdit) {
            ((ComboEdit) te).setEnable(key, b, index);
        }

    }

    /**
     * 设置文本控件
     **/
    public static void setLabelViewData(IFormView view, String key, String content) {
        // No null check, so a key with no Label control fails on setText.
        Label label = view.getControl(key);

        label.setText(content);
    }

    /**
     * 设置所有控件是否可用
     **/
    public static void setAllViewDisable(IFormView view, boolean enable, String formId) {
        // The new object is only used to reach the entity type's properties. Each property name is
        // passed as a control key with the given flag, so true enables every field and false
        // disables them.
        DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(formId);
        IDataEntityType entityType = invoiceDynamicObject.getDataEntityType();
        DataEntityPropertyCollection collect = entityType.getProperties();
        for (IDataEntityProperty property : collect) {
            String field = property.getName();
            view.setEnable(enable, field);
        }
    }


    public static void showComboEditAll(IFormView view, String comboEditName, boolean setDefault, String defaultValue) {
        // A null key set means every combo item is shown.
        showComboEditByKey(view, comboEditName, null, setDefault, defaultValue);
    }

    /**
     * 设置下拉项
     *
     * @param view
     * @param comboEditName
     * @param visibleKey
     * @param setDefault
     * @param defaultValue
     */
    public static void showComboEditByKey(IFormView view, String comboEditName, Set<String> visibleKey, boolean setDefault, String defaultValue) {

        // A blank control name is rejected before any lookup, so the cast below always works on a
        // named control.
        if (StringUtils.isBlank(comboEditName)) {
            throw new KDBizException("控件名称不能为空");
        }

        ComboEdit comboEdit = view.getControl(comboEditName);
        ComboProp property = (ComboProp) comboEdit.getProperty();
        List<ComboItem> items = Lists.newArrayList();
        List<ValueMapItem> comboItems = property.getComboItems();
        // With a non-empty visibleKey, only items whose value it contains are kept; with a null or
        // empty set, all are kept. Order follows the property's metadata. Example: visibleKey
        // {"A"} over items A, B, C gives just A.
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            if (!CollectionUtils.isEmpty(visibleKey) && visibleKey.contains(value)) {
                addItem(items, comboItem);
            } else if (CollectionUtils.isEmpty(visibleKey)) {
                //默认全部显示
                addItem(items, comboItem);
            }
        }
        comboEdit.setComboItems(items);
        // The default is written to the model even if it is not among the visible items.
        if (setDefault) {
            view.getModel().setValue(comboEditName, defaultValue);
        }

    }

    /**
     * Copies a metadata value item into a visible ComboItem, with the item name as caption and the
     * item value as value.
     */
    private static void addItem(List<ComboItem> items, ValueMapItem comboItem) {
        ComboItem item = new ComboItem();
        item.setCaption(comboItem.getName());
        item.setValue(comboItem.getValue());
        item.setItemVisible(true);
        items.add(item);
    }

    /**
     * 获得匹配详情
     *
     * @param billId
     * @return
     */
    public static Map<String, Object> getMatchDetail(Object billId) {
        // Returns null when the bill does not exist; showMatchView turns that into an error
        // notice.
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));
        if (billInfo == null) {
            return null;
        }
        // billId must be a Long here, or this cast throws ClassCastException.
        JSONArray invoiceDatas = RimQueryService.queryInvoices((Long) billId);
        String currentBillImage = "";
        String currentMatchImage = "";
        JSONArray billImages = new JSONArray();
        JSONArray matchImages = new JSONArray();

        String isView = "";
        String imageStatus = billInfo.getString("image_status");
        // scanMatchStatus ends as "3" only when isMatchSuccess accepts the image status; both
        // other branches give "1", whatever expense_id holds.
        String scanMatchStatus = "3";
        String expenseid = billInfo.getString("expense_id");
        if (BdsBillStatusEnum.isMatchSuccess(imageStatus)) {
            scanMatchStatus = "3";
        } else if (StringUtils.isEmpty(expenseid)) {
            scanMatchStatus = "1";
        } else {
            scanMatchStatus = "1";
        }
        JSONObject firstUnMatchInvoice = null;
        JSONObject firstInvoice = null;
        boolean notNeedSignInvoice = true;
        // With "3", isView becomes "1" and invoices are not scanned. Both candidates stay null and
        // notNeedSignInvoice stays true, so matchStatus below is forced to "2".
        if ("3".equals(scanMatchStatus)) {
            isView = "1";
        } else if (!invoiceDatas.isEmpty()) {

            firstInvoice = invoiceDatas.getJSONObject(0);
            // The scan stops at the first invoice with status "1" or "2". Only invoices visited
            // before the break can clear notNeedSignInvoice. Example: statuses "4", "1", "3" clear
            // the flag at index 1 and pick that invoice; index 2 is never read. Statuses "4", "4"
            // keep the flag true and fall back to the first invoice.
            for (int i = 0; i < invoiceDatas.size(); i++) {
                JSONObject invoiceData = invoiceDatas.getJSONObject(i);
                String matchStatus = invoiceData.getString("matchStatus");
                if (!"4".equals(matchStatus)) {
                    //发票状态不为无需影像状态
                    notNeedSignInvoice = false;
                }
                if ("1".equals(matchStatus) || "2".equals(matchStatus)) {
                    //优先展示首个状态为1或2的发票，否则展示第一个
                    firstUnMatchInvoice = invoiceData;
                    break;
                }

            }
        }
        JSONObject showInvoiceData = CommonUtils.getFirstNotNull(JSONObject::new, firstUnMatchInvoice, firstInvoice);

        // The RIM serial and the scan serial of the shown invoice. They choose currentBillImage
        // and currentMatchImage below.
        String rimSerialNo = showInvoiceData.getString("serialNo");
        String scanSerialNo = showInvoiceData.getString("bdsSerialNo");
        String matchStatus = showInvoiceData.getString("matchStatus");
        // An invoice with no status, or a set of invoices that all had status "4", reports "2".
        if (StringUtils.isEmpty(matchStatus) || notNeedSignInvoice) {

            matchStatus = "2";
        }

        //哪些附件匹配哪些发票
        QFilter billidFilter = new QFilter("billid", "=", billId);
        QFilter fileTypeFilter = new QFilter("file_type", "=", "invoice");
        QFilter delStatusqf = new QFilter("delete_status", "=", "0");

        //bds单据-发票
        DynamicObjectCollection bdsBillFiles = QueryServiceHelper.query("bds_bill_file", "id,snapshot_url", new QFilter[]{billidFilter, fileTypeFilter});
        // One counter serves both image loops, so placeholder names "noimage_1", "noimage_2" and
        // so on stay distinct across billImages and matchImages, where they are used as JSON keys.
        int index = 1;

        for (DynamicObject bdsBillFile : bdsBillFiles) {

            // Runs one bds_bill_invoice query per file.
            List<String> serialNos = getSerialNoByFileId(billId, bdsBillFile.getLong("id"));

            // Files with no linked serial numbers are left out of billImages and use no
            // placeholder number.
            if (CollectionUtils.isEmpty(serialNos)) {
                //过滤
                continue;
            }


            String snapshotUrl = bdsBillFile.getString("snapshot_url");
            if (StringUtils.isEmpty(snapshotUrl)) {
                snapshotUrl = "noimage_" + index;
                index++;
            } else {
                snapshotUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl);
            }

            // If several files hold the serial, the last one in query order becomes the current
            // image.
            if (serialNos.contains(rimSerialNo)) {
                currentBillImage = snapshotUrl;
            }

            JSONObject imageObject = new JSONObject();
            // Each entry is a one-key object that maps the download URL, or a placeholder, to that
            // file's serial numbers.
            imageObject.put(snapshotUrl, serialNos);
            billImages.add(imageObject);
        }
        //匹配影像、发票序列号

        QFilter bdsParentIdFilter = new QFilter("file_parentid", "=", 0L);
        //bds影像-发票
        DynamicObjectCollection bdsFiles = QueryServiceHelper.query("bds_file", "id,snapshot_url",
                new QFilter[]{billidFilter, delStatusqf, bdsParentIdFilter, fileTypeFilter});
        // Maps file id to its raw snapshot URL; it also supplies the ids for the invoice filter
        // below.
        Map<Long, String> bdsFileMap = new HashMap<>(bdsFiles.size());
        for (DynamicObject bdsFile : bdsFiles) {

            bdsFileMap.put(bdsFile.getLong("id"), bdsFile.getString("snapshot_url"));
        }
        QFilter fileidQf = new QFilter("fileid", "in", bdsFileMap.keySet());
        DynamicObjectCollection bdsInvoices = QueryServiceHelper.query("bds_invoice", "fileid,serial_no", new QFilter[]{fileidQf, delStatusqf});
        // Grouping into a LinkedHashMap keeps the groups in the order each fileid first appears in
        // the query result.
        LinkedHashMap<Long, List<DynamicObject>> bdsInvoiceGroupMap = bdsInvoices.stream().collect(Collectors.groupingBy(s -> s.getLong("fileid"), LinkedHashMap::new, Collectors.toList()));

        //移除影像文件已不存在的分组
        removeNotExist(bdsInvoiceGroupMap, bdsFiles);


        for (Map.Entry<Long, List<DynamicObject>> longListEntry : bdsInvoiceGroupMap.entrySet()) {
            Long key = longListEntry.getKey();
            List<DynamicObject> value = longListEntry.getValue();
            // After removeNotExist, every remaining key is a bds_file id, but its URL may still be
            // empty. An empty URL gets the next placeholder number.
            String snapshotUrl = bdsFileMap.get(key);
            if (StringUtils.isEmpty(snapshotUrl)) {
                snapshotUrl = "noimage_" + index;
                index++;
            } else {
                snapshotUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl);
            }

            List<String> serialNos = value.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
            // As with bill images, the last group containing the scan serial wins.
            if (serialNos.contains(scanSerialNo)) {

                currentMatchImage = snapshotUrl;
            }

            JSONObject matchImageObject = new JSONObject();
            matchImageObject.put(snapshotUrl, serialNos);
            matchImages.add(matchImageObject);
        }

        // Example: isTempBillNo "1" forces matchStatus to "2" no matter what the invoices gave.
        // The check here relies on billId being a Long, as the earlier cast did.
        String isTempBillNo = "0";
        if (billId != null) {
            boolean tempBillNo = BillNoUtils.isTempBillNo((Long) billId);
            if (tempBillNo) {
                //临时单据号已匹配也为未匹配
                matchStatus = "2";

                isTempBillNo = "1";
            }
        }

        // The image lists go in as JSON strings; the serials, flags and current image URLs are
        // plain values.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("billImages", billImages.toJSONString());
        customParams.put("matchImages", matchImages.toJSONString());
        customParams.put("billSerialNo", rimSerialNo);
        customParams.put("matchSerialNo", scanSerialNo);
        customParams.put("billId", billId);
        customParams.put("isMatched", matchStatus);
        customParams.put("isTempBillNo", isTempBillNo);
        //1 为查看，不允许再匹配
        customParams.put("isView", isView);

        customParams.put("currentBillImage", currentBillImage);

        customParams.put("currentMatchImage", currentMatchImage);
        return customParams;
    }

    public static void showMatchView(AbstractFormPlugin plugin, Object billId) {
        // A null map means the bill was not found; an error notice is shown and no dialog opens.
        Map<String, Object> customParams = getMatchDetail(billId);
        if (customParams == null) {
            plugin.getView().showErrorNotification("找不到当前单据的影像匹配信息");
            return;
        }
        // Logs the whole parameter map at info level.
        LOGGER.info("【星瀚影像】匹配详情{} {}", billId, customParams.toString());

        // "bds_match_detail" is both the form id and the callback key, so the plugin's close
        // handler sees that key.
        openDialog(plugin, customParams, "bds_match_detail", "bds_match_detail");

    }


    /**
     * Removes, in place, every group whose key is not an id in bdsFiles. The iterator's remove
     * avoids ConcurrentModificationException while walking the entry set.
     */
    public static void removeNotExist(LinkedHashMap<Long, List<DynamicObject>> bdsInvoiceGroupMap, DynamicObjectCollection bdsFiles) {
        Set<Long> exits = bdsFiles.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = bdsInvoiceGroupMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<DynamicObject>> next = iterator.next();
            if (!exits.contains(next.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * 获取流水号
     *
     * @param billid
     * @param fileid
     * @return
     */
    public static List<String> getSerialNoByFileId(Object billid, Long fileid) {

        // Returns the serial_no values for one bill and file in query order. The result is an
        // empty list when nothing matches, which getMatchDetail then skips.
        QFilter bilidFilter = new QFilter("billid", "=", billid);

        QFilter fileidFilter = new QFilter("fileid", "=", fileid);

        DynamicObjectCollection query = QueryServiceHelper.query("bds_bill_invoice", "serial_no,invoice_type.id AS invoice_type",
                new QFilter[]{bilidFilter, fileidFilter});

        return query.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
    }

    /**
     * 展示影像查看页面
     *
     * @param view
     * @param billIds 单据Id
     */
    public static void showViewImage(IFormView view, List<Object> billIds) {

        // Opens the viewer without the manual-sign flag.
        showViewImage(view, billIds, Boolean.FALSE);
    }

    /**
     * manualSign is unboxed, so a null value throws NullPointerException. When true, the target
     * form also receives manualSign "1".
     */
    public static void showViewImage(IFormView view, List<Object> billIds, Boolean manualSign) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> customParam = new HashMap<>(8);
        // The caller's list is placed in the params as given, next to a marker saying the viewer
        // was opened from here.
        customParam.put("billIds", billIds);
        customParam.put("isBdsViewImage", "1");
        if (manualSign) {
            customParam.put("manualSign", "1");
        }

        param.setFormId("bds_view_image");
        param.setCustomParams(customParam);
        view.showForm(param);
    }

    /**
     * 星瀚影像查看发票
     *
     * @param expenseId
     * @param view
     */
    public static void showRimViewImage(IFormView view, String expenseId, String entityId, String resource) {
        // The three arguments go to rim_view_invoice as custom params, null values included, and
        // the form opens in a new main tab.
        FormShowParameter param = new FormShowParameter();

        Map<String, Object> customParams = new HashMap<>(8);

        customParams.put("expenseId", expenseId);
        customParams.put("entityId", entityId);
        customParams.put("resource", resource);

        param.setCustomParams(customParams);

        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("rim_view_invoice");
        view.showForm(param);
    }

    /**
     * 弹窗提示
     **/
    public static void showMessage(AbstractFormPlugin plugin, String title, String message, int successNum, int failNum) {
        // A null or empty message means success; the notice reads the title followed by the
        // success text.
        if (StringUtils.isEmpty(message)) {
            plugin.getView().showSuccessNotification(String.format("%s:操作成功", title));
            return;
        }
        // The split is a regular-expression split on the platform separator. One line gives a tip
        // notice; two or more lines give an operation result with one Warning entry per line.
        // Example: "a" + separator + "b" gives two warnings under the same title.
        String[] messages = message.split(LINE_SEPARATOR);
        if (messages.length == 1) {
            plugin.getView().showTipNotification(message);
        } else {

            // Changes the show type on the current view's own show parameter.
            plugin.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage("");
            for (String msg : messages) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Warning);
                errorInfo.setMessage(msg);
                errorInfo.setTitle(title);
                operationResult.addErrorInfo(errorInfo);
            }
            // The result is marked as failed and its own message box is switched off; the errors
            // appear through showOperationResult instead.
            operationResult.setShowMessage(false);
            // The bill count is successNum + failNum. Success ids are just the integers 0 to
            // successNum − 1, so only their count matters. Example: successNum 3 and failNum 2
            // give a count of 5 and ids 0, 1, 2. A negative successNum makes the ArrayList
            // constructor throw IllegalArgumentException.
            operationResult.setBillCount(successNum + failNum);
            List<Object> successPkIds = new ArrayList<>(successNum);
            for (int i = 0; i < successNum; i++) {
                successPkIds.add(i);
            }
            operationResult.setSuccessPkIds(successPkIds);
            plugin.getView().showOperationResult(operationResult, title);

        }
    }

}
