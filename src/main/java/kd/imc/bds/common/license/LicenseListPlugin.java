/*
 * List plugin that applies the shared license check before the list opens. It also answers whether
 * the current user holds the permission named by a clicked toolbar item or an event's source
 * control.
 */
package kd.imc.bds.common.license;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.bds.common.utils.PermissionUtils;

/**
 * 影像许可限制列表
 *
 *
 */
public class LicenseListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseService.preOpenForm(e);
    }

    /**
     * An empty or missing key counts as allowed. Otherwise the result is whatever the permission
     * lookup by that number returns for this view.
     */
    public boolean checkPrem(Object evt) {
        String key = null;
        if (evt instanceof ItemClickEvent) {
            key = ((ItemClickEvent)evt).getItemKey();
        } else if (evt instanceof EventObject) {
            // The event source is cast to Control to read its key.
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
