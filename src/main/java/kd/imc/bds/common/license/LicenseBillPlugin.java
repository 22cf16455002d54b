/*
 * Bill plugin that runs the shared license check just before its form opens; the check may cancel
 * opening and show a message.
 */
package kd.imc.bds.common.license;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * 影像许可限制单据
 *
 *
 */
public class LicenseBillPlugin extends AbstractBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseService.preOpenForm(e);
    }

}
