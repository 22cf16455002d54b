/*
 * Overrides only needRecog, reading the basis_recog setting through the inherited getStringVal.
 */
package kd.imc.bds.common.mode.scheme;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bds.common.mode.AbstractScheme;

public class BasisScheme extends AbstractScheme {


    public BasisScheme(JSONObject schemeConfig, boolean isTempBill) {
        super(schemeConfig, isTempBill);
    }

    @Override
    public boolean needRecog() {
        // Anything other than the exact string "0", null included, makes this return true.
        String val = getStringVal("basis_recog");
        return !"0".equals(val);
    }

}
