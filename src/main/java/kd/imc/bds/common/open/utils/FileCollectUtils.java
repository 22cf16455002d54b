/*
 * Derives a page id by hashing the scan bill number joined with the service code. The input can
 * come from a JSON request, from two strings or from an expense bean. Also loads a bill type by
 * its number.
 */
package kd.imc.bds.common.open.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.expense.bean.ExpenseBean;
import kd.imc.bds.common.open.constant.FileCollectConstant;
import kd.imc.bds.common.utils.MD5;

public class FileCollectUtils {


    public static String getPageId(JSONObject paramJson) {
        String scanBillNo = paramJson.getString(FileCollectConstant.PARAM_SCAN_BILL_NO);
        String resource = paramJson.getString(FileCollectConstant.PARAM_RESOURCE);
        // The two parts are joined with no separator, so "AB"+"C" and "A"+"BC" give the same hash.
        // A null part is joined as the text null.
        return MD5.SHA256Hex(scanBillNo + resource);
    }

    public static String getPageId(String imageNo, String resource) {
        return MD5.SHA256Hex(imageNo + resource);
    }

    public static String getPageId(ExpenseBean expenseBean) {
        return MD5.SHA256Hex(expenseBean.getBillImageNo() + expenseBean.getResource());
    }

    // 单据类型
    public static DynamicObject getBillType(String billType) {
        return BusinessDataServiceHelper.loadSingle("rim_expense_type", "id,number",
            new QFilter[] {new QFilter("number", "=", billType)});
    }
}
