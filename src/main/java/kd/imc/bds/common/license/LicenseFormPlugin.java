/*
 * Form plugin that runs the shared license check before the form opens. It also offers a
 * permission check keyed by the clicked item or by the control that raised an event.
 */
package kd.imc.bds.common.license;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bds.common.utils.PermissionUtils;

/**
 * 影像许可限制基础资料
 *
 *
 */
public class LicenseFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseService.preOpenForm(e);
    }

    /**
     * Returns false only when a key was found and the permission lookup for that number on this
     * view rejects it. With no key, or an event of neither type, it returns true.
     */
    public boolean checkPrem(Object evt) {
        String key = null;
        if (evt instanceof ItemClickEvent) {
            key = ((ItemClickEvent)evt).getItemKey();
        } else if (evt instanceof EventObject) {
            // Any other event must come from a Control, whose key is used as the permission
            // number.
            key = ((Control)((EventObject)evt).getSource()).getKey();
        }
        if (StringUtils.isNotEmpty(key)) {
            if (!PermissionUtils.checkPermissionByNumber(this.getView(), key)) {
                return false;
            }
        }
        return true;
    }
}
