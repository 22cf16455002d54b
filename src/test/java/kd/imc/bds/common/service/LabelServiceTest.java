/*
 * Exercises LabelService on data saved through SaveServiceHelper: label groups, labels, files and
 * file-type configs are written first, then the service's look-ups, dialog launchers and
 * find-or-create are checked against them. TestHost.reset() runs before each test, so rows from
 * one test never reach the other. The plugin and view are also rebuilt each time, so the view's
 * list of shown forms starts empty and indices 0, 1 and 2 follow the order of the show calls. A
 * label is linked to a file or config by adding an entry to a collection whose "fbasedataid" holds
 * the label.
 */
package kd.imc.bds.common.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;

/** Label dialogs, a file's labels and their permissions, label and file-type look-ups. */
public class LabelServiceTest {

    /**
     * Form plugin handed to the show methods, which open their dialogs through its view.
     */
    private AbstractFormPlugin plugin;
    private FormView view;

    /**
     * Clears stored data and config, then binds a new view named "bds_label_manage" to a new
     * plugin so the shown-forms list is empty.
     */
    @BeforeEach
    public void setUp() {
        TestHost.reset();
        plugin = new AbstractFormPlugin();
        view = new FormView("bds_label_manage");
        plugin.setView(view);
    }

    /**
     * Saves one row and returns the same object, so the id the save assigns can be read from it
     * afterwards, as in group.getLong("id").
     */
    private static DynamicObject save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Builds and saves an enabled label ("enable" = "1") in the given group. The permission may be
     * null, which the first test uses to check that null permissions are left out of the result.
     */
    private static DynamicObject label(String number, String name, Long groupId, String permission) {
        DynamicObject label = BusinessDataServiceHelper.newDynamicObject("bds_label");
        label.set("number", number);
        label.set("name", name);
        label.set("group", groupId);
        label.set("permission", permission);
        label.set("enable", "1");
        return save(label);
    }

    /**
     * Each label becomes a new entry in the named collection, in the order passed; the name and
     * number look-ups below return labels in that same order.
     */
    private static void addLabels(DynamicObject row, String field, DynamicObject... labels) {
        for (DynamicObject label : labels) {
            row.getDynamicObjectCollection(field).addNew().set("fbasedataid", label);
        }
    }

    @Test
    public void labelDialogsAndFileLabels() {
        DynamicObject group = save(withNumber(BusinessDataServiceHelper.newDynamicObject("bds_label_group"), "G1"));
        // urgent has a permission and paper has none, so "names" gets two entries while
        // "permissions" gets only one.
        DynamicObject urgent = label("L1", "urgent", group.getLong("id"), "label_secret");
        DynamicObject paper = label("L2", "paper", group.getLong("id"), null);
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("bds_file");
        addLabels(file, "label", urgent, paper);
        save(file);
        long fileId = file.getLong("id");

        // getFileLabels returns a map keyed "names" and "permissions". Id 0 matches no file but
        // still yields an empty names list rather than null.
        Map<String, List<String>> labels = LabelService.getFileLabels(fileId);
        assertEquals(Arrays.asList("urgent", "paper"), labels.get("names"));
        assertEquals(Collections.singletonList("label_secret"), labels.get("permissions"));
        assertTrue(LabelService.getFileLabels(0L).get("names").isEmpty());

        // The first shown form is a multi-select look-up list whose preselected rows are the
        // file's label ids, in entry order.
        LabelService.showFileLabelF7(plugin, fileId);
        ListShowParameter f7 = (ListShowParameter) view.getShownForms().get(0);
        assertTrue(f7.isLookUp() && f7.isMultiSelect());
        assertArrayEquals(new Object[]{urgent.getLong("id"), paper.getLong("id")}, f7.getSelectedRows());

        // With a label id the dialog opens in EDIT on that label and passes groupId as a custom
        // parameter; with null it opens in ADDNEW. These are forms 1 and 2 because the list opened
        // above is form 0.
        LabelService.showLabelAdd(plugin, group.getLong("id"), urgent.getLong("id"));
        LabelService.showLabelAdd(plugin, group.getLong("id"), null);
        BillShowParameter edit = (BillShowParameter) view.getShownForms().get(1);
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        assertEquals(urgent.getLong("id"), edit.getPkId());
        assertEquals(group.getLong("id"), (Long) edit.getCustomParam("groupId"));
        assertEquals(OperationStatus.ADDNEW, view.getShownForms().get(2).getStatus());
    }

    /**
     * Sets "number" and returns the same row so the call can be nested inside save.
     */
    private static DynamicObject withNumber(DynamicObject row, String number) {
        row.set("number", number);
        return row;
    }

    @Test
    public void fileTypeLookupsAndFindOrCreate() {
        DynamicObject group = save(withNumber(BusinessDataServiceHelper.newDynamicObject("bds_label_group"), "G1"));
        DynamicObject urgent = label("L1", "urgent", group.getLong("id"), null);
        DynamicObject paper = label("L2", "paper", group.getLong("id"), null);
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("bds_file_type_config");
        contract.set("number", "contract");
        contract.set("name", "Contract");
        // contract links both labels and receipt links only paper, so L1 is bound to one config
        // and L2 to two.
        addLabels(contract, "file_label", urgent, paper);
        save(contract);
        DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject("bds_file_type_config");
        receipt.set("number", "receipt");
        addLabels(receipt, "file_label", paper);
        save(receipt);

        assertEquals(Collections.singleton("contract"), LabelService.getBindedFileTypeConfig("L1"));
        assertEquals(new HashSet<>(Arrays.asList("contract", "receipt")), LabelService.getBindedFileTypeConfig("L2"));
        // getBindedFileType gives one entry per label-to-config link in the group, duplicates
        // kept: contract appears twice because both of its labels are in G1. Sorting makes the
        // check independent of query order, and an unknown group gives an empty list.
        List<String> byGroup = LabelService.getBindedFileType("G1");
        Collections.sort(byGroup);
        assertEquals(Arrays.asList("contract", "contract", "receipt"), byGroup);
        assertTrue(LabelService.getBindedFileType("G9").isEmpty());

        // The boolean picks names (true) or numbers (false). getLabelNameByNumber skips numbers
        // with no label, so L9 adds nothing.
        assertEquals(Arrays.asList("urgent", "paper"), LabelService.getLabelInfos(contract.getLong("id"), true));
        assertEquals(Arrays.asList("L1", "L2"), LabelService.getLabelInfos(contract.getLong("id"), false));
        assertEquals(Collections.singletonList("paper"), LabelService.getLabelNameByNumber(Arrays.asList("L2", "L9")));
        assertEquals("Contract", LabelService.getConfigTypeName(contract.getLong("id")));

        // find-or-create: a new config is created once, then found by name and large class
        assertNull(LabelService.getConfigTypeByClassName("bill", ""));
        // An empty name gives null. A new name creates a config numbered with that name, and the
        // second call returns the same id instead of creating another.
        long created = LabelService.getConfigTypeByClassName("bill", "Hotel").getLongValue("id");
        assertTrue(created != 0);
        assertEquals(created, LabelService.getConfigTypeByClassName("bill", "Hotel").getLongValue("id"));
        DynamicObject row = QueryServiceHelper.queryOne("bds_file_type_config", "number,sys_recog_type,enable",
            new QFilter[]{new QFilter("id", "=", created)});
        assertEquals("Hotel", row.getString("number"));
        // The same name under another class yields a different config, so the look-up matches on
        // both arguments.
        assertTrue(created != LabelService.getConfigTypeByClassName("other", "Hotel").getLongValue("id"));

        // an invoice type maps to the file-type config of its invoice-cloud type
        DynamicObject ordinary = BusinessDataServiceHelper.newDynamicObject("bds_file_type_config");
        // The config's number is the cloud type that InputInvoiceTypeEnum maps the invoice code
        // to, and getFileTypeConfig reaches it from the code. Code 0 matches no config and gives
        // null.
        ordinary.set("number", InputInvoiceTypeEnum.getAwsType(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode()));
        ordinary.set("support_switch", "1");
        ordinary.set("business_type", "5");
        save(ordinary);
        assertEquals("1", LabelService.getFileTypeConfig(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode()).getString("support_switch"));
        assertNull(LabelService.getFileTypeConfig(0L));
    }
}
