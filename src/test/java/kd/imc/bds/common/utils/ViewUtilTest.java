/*
 * Drives ViewUtil against a FormView and reads back what it recorded: notices for confirms, tips
 * and messages, the list of shown form parameters, control data and states, and model values.
 * setUp gives every test a fresh host, plug-in and view, so the notice and shown-form lists start
 * empty and index 0 is the first entry. The last test saves linked bill, bill-file, invoice,
 * scan-file and scan-invoice rows, then checks the parameters of the match-detail dialog built
 * from them and the message for a missing bill.
 */
package kd.imc.bds.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.TestHost;

/** The forms, confirm boxes and controls ViewUtil opens and fills, read back from the view. */
public class ViewUtilTest {

    /**
     * ViewUtil is handed the plug-in, but every assertion reads from view. The two must stay bound
     * to each other, as setUp does.
     */
    private AbstractFormPlugin plugin;
    private FormView view;

    @BeforeEach
    public void setUp() {
        TestHost.reset();
        plugin = new AbstractFormPlugin();
        view = new FormView("bds_bill");
        plugin.setView(view);
    }

    /**
     * Returns the form shown most recently. Calling it before anything is shown makes get(-1)
     * throw IndexOutOfBoundsException.
     */
    private FormShowParameter lastShown() {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.get(shown.size() - 1);
    }

    @Test
    public void opensFormsListsAndConfirms() {
        ViewUtil.openNormalConfirm(plugin, "确定删除？", "delete_confirm");
        // Index 0 is this confirm, because setUp started the view with no notices.
        FormView.Notice confirm = view.getNotices().get(0);
        assertEquals("confirm", confirm.getKind());
        assertEquals("确定删除？", confirm.getMessage());
        assertEquals("delete_confirm", ((ConfirmCallBackListener) confirm.getData()).getCallBackId());
        assertEquals("确认", confirm.getButtonCaptions().get(MessageBoxResult.Yes.getValue()));

        Map<String, Object> params = new HashMap<>();
        params.put("billId", 7L);
        ViewUtil.openDialog(plugin, "标题", params, "bds_dialog", "dialog_back", false);
        FormShowParameter dialog = lastShown();
        assertEquals(ShowType.Modal, dialog.getOpenStyle().getShowType());
        assertEquals("标题", dialog.getCaption());
        assertEquals("dialog_back", dialog.getCloseCallBack().getActionId());
        assertFalse(dialog.isShowTitle());
        // The shorter overload with an empty callback id is expected to set no close callback at
        // all, rather than one with an empty action id.
        ViewUtil.openDialog(plugin, null, "bds_dialog", "");
        assertNull(lastShown().getCloseCallBack());

        ViewUtil.openMainNewTabPage(plugin, "page-1", params, "bds_tab", "tab_back", "页签", OperationStatus.EDIT);
        FormShowParameter tab = lastShown();
        assertEquals(ShowType.MainNewTabPage, tab.getOpenStyle().getShowType());
        assertEquals(OperationStatus.EDIT, tab.getStatus());


        QFilter filter = new QFilter("billid", "=", 7L);
        ViewUtil.openListPage(plugin, filter, "bds_file", "pick", true, true, new Object[]{3L}, params, "选择");
        ListShowParameter list = (ListShowParameter) lastShown();
        assertTrue(list.isLookUp() && list.isMultiSelect() && list.isShowTitle());
        assertTrue(list.getListFilterParameter().getQFilters().contains(filter));
        assertArrayEquals(new Object[]{3L}, list.getSelectedRows());
        assertEquals("pick", list.getCloseCallBack().getActionId());

        // A null callback is accepted here. The explicit ShowType.Modal is what comes back as the
        // open style.
        ViewUtil.openListPageByMainPage(plugin, filter, "bds_file", null, ShowType.Modal);
        assertEquals(ShowType.Modal, lastShown().getOpenStyle().getShowType());

    }

    @Test
    public void fillsControlsAndShowsMessages() {
        CustomControl html = view.addControl(new CustomControl("html"));
        Map<String, Object> data = new HashMap<>();
        // The caller's map is changed in place: a "time" entry is added to it. The control's data
        // map receives the page id.
        ViewUtil.bindDataToHtml(plugin, data, "html");
        assertEquals(view.getPageId(), ((Map<?, ?>) html.getData()).get("pageId"));
        assertTrue(data.containsKey("time"));


        ComboProp prop = new ComboProp("status", Arrays.asList(new ValueMapItem("A", new LocaleString("甲")),
            new ValueMapItem("B", new LocaleString("乙")), new ValueMapItem("C", new LocaleString("丙"))));
        ComboEdit status = view.addControl(new ComboEdit("status", prop));
        // Of the three items only A and C stay visible. The true flag with "C" also sets the model
        // value to C.
        ViewUtil.showComboEditByKey(view, "status", new HashSet<>(Arrays.asList("C", "A")), true, "C");
        List<ComboItem> shown = status.getComboItems();
        assertEquals(2, shown.size());
        assertEquals("A", shown.get(0).getValue());
        assertEquals("C", view.getModel().getValue("status"));
        ViewUtil.showComboEditAll(view, "status", false, null);
        assertEquals(3, status.getComboItems().size());
        // A key that is only a space is refused with KDBizException instead of being ignored.
        assertThrows(KDBizException.class, () -> ViewUtil.showComboEditAll(view, " ", false, null));

        EntryGrid grid = view.addControl(new EntryGrid("entryentity"));
        // Two rows with seq 1 and 2. No row is selected yet, so the first delete only adds the
        // notice checked next, with a 3000 duration.
        view.getModel().getEntryEntity("entryentity").addNew().set("seq", 1);
        view.getModel().getEntryEntity("entryentity").addNew().set("seq", 2);
        ViewUtil.deleteSelectedEntryRows("entryentity", view.getModel(), view);
        assertEquals("请选择需要删除的数据！", view.getNotices().get(0).getMessage());
        assertEquals(Integer.valueOf(3000), view.getNotices().get(0).getDuration());
        // Row 0 is selected and deleted, so the row with seq 2 moves to index 0.
        grid.selectRows(0);
        ViewUtil.deleteSelectedEntryRows("entryentity", view.getModel(), view);
        assertEquals(2, view.getModel().getEntryEntity("entryentity").get(0).getInt("seq"));


        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        bill.set("billno", "BX-1");
        bill.set("amount", 1);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // A bds_bill row with a billno is saved first. After the call, the billno control's state
        // has enable false.
        ViewUtil.setAllViewDisable(view, false, "bds_bill");
        assertEquals(Boolean.FALSE, view.getControlState("billno").get("enable"));

        // Four cases: counts 1 and 0 with an empty message give "提交:操作成功", and counts 0 and 1 give
        // a tip. Counts 3 and 2 with two lines joined by LINE_SEPARATOR give an OperationResult
        // with 2 errors, a bill count of 3 + 2 = 5, and success ids 0, 1, 2.
        ViewUtil.showMessage(plugin, "提交", "", 1, 0);
        assertEquals("提交:操作成功", last(view).getMessage());
        ViewUtil.showMessage(plugin, "提交", "单据已提交", 0, 1);
        assertEquals("tip", last(view).getKind());
        ViewUtil.showMessage(plugin, "提交", "第一张失败" + ViewUtil.LINE_SEPARATOR + "第二张失败", 3, 2);
        OperationResult result = (OperationResult) last(view).getData();
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals(5, result.getBillCount());
        assertEquals(Arrays.asList(0, 1, 2), result.getSuccessPkIds());
        // After the mixed result, the view's own show parameter is expected to open modally.
        assertEquals(ShowType.Modal, view.getFormShowParameter().getOpenStyle().getShowType());
    }

    private static FormView.Notice last(FormView view) {
        return view.getNotices().get(view.getNotices().size() - 1);
    }

    /**
     * Fields come as alternating name/value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException at fields[i + 1], and a non-String name throws
     * ClassCastException. The returned row carries the id that save assigned.
     */
    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    @Test
    public void matchDetailDialog() {
        String snapshot = FileUploadUtils.uploadBytes("/snap/f1.jpg", "f1.jpg", new byte[]{1});
        // The bill is the root row. Both bill files, the bill invoice and the scan file point to
        // it through billid.
        long billId = save("bds_bill", "image_no", "IMG-1", "image_status", "1", "expense_id", "E1", "data_source", "1").getLong("id");
        long billFile = save("bds_bill_file", "billid", billId, "file_type", "invoice", "snapshot_url", snapshot).getLong("id");
        save("bds_bill_file", "billid", billId, "file_type", "invoice");
        save("bds_bill_invoice", "billid", billId, "fileid", billFile, "serial_no", "S1", "match_status", "1",
            "bds_serial_no", "BS1", "invoice_json_tag", "{\"serialNo\":\"S1\",\"invoiceNo\":\"0001\"}");
        // This scan file has no snapshot_url. Its entry in matchImages is keyed noimage_1, and
        // currentMatchImage repeats that key.
        long scanFile = save("bds_file", "billid", billId, "delete_status", "0", "file_parentid", 0L, "file_type", "invoice").getLong("id");
        save("bds_invoice", "fileid", scanFile, "serial_no", "BS1", "delete_status", "0");

        ViewUtil.showMatchView(plugin, billId);
        FormShowParameter dialog = lastShown();
        assertEquals("bds_match_detail", dialog.getFormId());
        Map<String, Object> params = dialog.getCustomParams();
        String billImage = UrlServiceUtils.getDownloadUrl(snapshot);
        JSONArray billImages = JSONArray.parseArray((String) params.get("billImages"));
        assertEquals(1, billImages.size());
        // Each billImages entry maps a download URL, built by getDownloadUrl from the snapshot
        // path, to the list of serial numbers on that file.
        assertEquals(Collections.singletonList("S1"), billImages.getJSONObject(0).getJSONArray(billImage));
        assertEquals(Collections.singletonList("BS1"),
            JSONArray.parseArray((String) params.get("matchImages")).getJSONObject(0).getJSONArray("noimage_1"));
        assertEquals("S1", params.get("billSerialNo"));
        assertEquals("BS1", params.get("matchSerialNo"));
        assertEquals("1", params.get("isMatched"));
        assertEquals("0", params.get("isTempBillNo"));
        assertEquals(billImage, params.get("currentBillImage"));
        assertEquals("noimage_1", params.get("currentMatchImage"));

        // a matched bill is opened for viewing only; a temporary bill number counts as unmatched
        long matched = save("bds_bill", "image_no", "未签收影像-1", "image_status", "9", "data_source", "1").getLong("id");
        Map<String, Object> matchedDetail = ViewUtil.getMatchDetail(matched);
        assertEquals("1", matchedDetail.get("isView"));
        assertEquals("1", matchedDetail.get("isTempBillNo"));
        assertEquals("2", matchedDetail.get("isMatched"));

        // No bill row has id 404, so only a message notice is added.
        ViewUtil.showMatchView(plugin, 404L);
        assertEquals("找不到当前单据的影像匹配信息", last(view).getMessage());
    }
}
