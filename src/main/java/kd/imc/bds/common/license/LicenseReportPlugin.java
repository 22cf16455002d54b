/*
 * Report plugin that cancels opening through the shared license check when no valid license
 * exists. Its permission helper reads a key from an item click or a control event and asks the
 * permission lookup about it.
 */
package kd.imc.bds.common.license;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.imc.bds.common.utils.PermissionUtils;

/**
 * 影像许可限制报表
 *
 *
 */
public class LicenseReportPlugin extends AbstractReportFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseService.preOpenForm(e);
    }

    /**
     * True unless a non-empty key is found and the permission lookup by number on this view denies
     * it, so unrecognised events never block.
     */
    public boolean checkPrem(Object evt) {
        String key = null;
        if (evt instanceof ItemClickEvent) {
            key = ((ItemClickEvent)evt).getItemKey();
        } else if (evt instanceof EventObject) {
            // Non-click events must have a Control as their source.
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
