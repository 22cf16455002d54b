/*
 * Saves grant rows and permission-item rows, then checks that form and list plug-in button checks,
 * direct user checks and label checks each refuse until the matching grant exists and pass after
 * it. grant() and permItem() write the rows these checks read, and permItem() returns the id that
 * grant() then links. Inside each test the order is required: every assertFalse runs before the
 * grant that would make it pass. A config switch that lifts button checks and a list that checks
 * against its bill form are covered too.
 */
package kd.imc.bds.common.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.service.DataRuleCheckService;
import kd.imc.bds.common.utils.perm.PermEnum;

/** Button and label permissions, answered from the grant rows of the permission stand-in. */
public class PermissionUtilsTest {

    @BeforeEach
    public void setUp() {
        // Clears the rows saved by earlier tests, so no grant or config from another test turns an
        // expected false into true.
        TestHost.reset();
    }

    static void grant(String entity, String permItem) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(PermissionServiceHelper.GRANT_ENTITY);
        row.set("user", 10001L);
        row.set("entity", entity);
        row.set("permitem", permItem);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Returns the generated id rather than the number. grant() takes that id, which is how a
     * control key or label name is tied to a grant. The bizapp value is the same on every item
     * these tests save.
     */
    static String permItem(String number) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("perm_permitem");
        item.set("number", number);
        item.set("bizapp", "2I3WC01UAPX3");
        SaveServiceHelper.save(new DynamicObject[]{item});
        return item.getString("id");
    }

    @Test
    public void checkPremOfFormAndListPlugins() {
        LicenseFormPlugin form = new LicenseFormPlugin();
        FormView view = new FormView("bds_bill");
        form.setView(view);
        ItemClickEvent save = new ItemClickEvent(view, "save");
        // No grant exists yet, so save is refused. Granting PermEnum.SAVE's permission pk on
        // bds_bill is what makes the next check pass.
        assertFalse(form.checkPrem(save));
        grant("bds_bill", PermEnum.SAVE.getPermPk());
        assertTrue(form.checkPrem(save));

        // a control's key resolves through perm_permitem as bds_<key>; an unknown key is allowed
        String itemId = permItem("bds_scan");
        // The event source is a control with key scan, which maps to the bds_scan item created
        // just above. That item exists but has no grant yet, so the click is refused, unlike the
        // unknown key checked next.
        EventObject click = new EventObject(view.addControl(new Control("scan")));
        assertFalse(form.checkPrem(click));
        assertTrue(form.checkPrem(new ItemClickEvent(view, "unknown_button")));
        grant("bds_bill", itemId);
        assertTrue(form.checkPrem(click));

        // a list checks against its bill form
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("bds_file");
        LicenseListPlugin list = new LicenseListPlugin();
        list.setView(new ListView(parameter));
        // The event's source is the form view from above, yet the result follows the list
        // plug-in's own view and its bill form.
        ItemClickEvent delete = new ItemClickEvent(view, "delete");
        assertFalse(list.checkPrem(delete));
        grant("bds_file", PermEnum.DELETE.getPermPk());
        assertTrue(list.checkPrem(delete));

        // the switch turns button checks off
        assertFalse(form.checkPrem(new ItemClickEvent(view, "submit")));
        // No grant for submit is saved between the two checks, so the true result comes from this
        // config value of "1" alone.
        TestHost.saveConfig("bds_config", "close_button_check_permission", "1");
        assertTrue(form.checkPrem(new ItemClickEvent(view, "submit")));
    }

    @Test
    public void checkPermissionAndLabelRules() {
        FormView view = new FormView("bds_bill");
        // The second argument is always 100000L here. Only the user and the grant change the
        // outcome.
        assertFalse(PermissionUtils.checkPermission(10001L, 100000L, view, "p1"));
        grant("bds_bill", "p1");
        assertTrue(PermissionUtils.checkPermission(10001L, 100000L, view, "p1"));
        assertFalse(PermissionUtils.checkPermission(10002L, 100000L, view, "p1"));

        // An empty label list passes with no grants at all.
        assertTrue(DataRuleCheckService.checkLabelPermission(Collections.emptyList()));
        String secret = permItem("label_secret");
        String open = permItem("label_open");
        grant("bds_label_permit", open);
        // label_unknown has no permission item and does not block the check. label_open is granted
        // on bds_label_permit, so the list passes.
        assertTrue(DataRuleCheckService.checkLabelPermission(Arrays.asList("label_open", "label_unknown")));
        assertFalse(DataRuleCheckService.checkLabelPermission(Arrays.asList("label_open", "label_secret")));
        grant("bds_label_permit", secret);
        assertTrue(DataRuleCheckService.checkLabelPermission(Arrays.asList("label_open", "label_secret")));
    }
}
