/*
 * Builds simplified invoice and attachment lists for an image bill. queryInvoices takes the full
 * invoices from ExpenseQueryService.getExpenseInvoice, which also decides between the local and
 * RIM sources, and copies a fixed set of fields into each entry, with electronic invoice types
 * placed after all the others. queryAttachs reads the bill's attach rows from bds_bill_file and
 * turns each file's sign status into an invoice-style match status.
 */
package kd.imc.bds.common.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.DynamicObjectUtil;

public class RimQueryService {
    public static JSONArray queryInvoices(Long billid) {
        JSONArray invoices = new JSONArray();
        JSONArray expenseArr = ExpenseQueryService.getExpenseInvoice(billid);
        if (CollUtils.isNotEmpty(expenseArr)) {
            JSONArray eleInvoices = new JSONArray();
            for (int i = 0; i < expenseArr.size(); i++) {
                JSONObject expenseInvoice = expenseArr.getJSONObject(i);
                JSONObject invoice = new JSONObject();
                // The source invoiceType is mapped to this system's type id through
                // getInvoiceTypeByAwsType, and the result decides the electronic grouping below.
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(expenseInvoice.getString("invoiceType"));
                invoice.put("invoiceType", invoiceType);
                String serialNo = expenseInvoice.getString("serialNo");
                invoice.put("serialNo", serialNo);
                invoice.put("invoiceCode", expenseInvoice.getString("invoiceCode"));
                invoice.put("invoiceNo", expenseInvoice.getString("invoiceNo"));
                invoice.put("totalAmount", expenseInvoice.getString("totalAmount"));
                invoice.put("invoiceDate", expenseInvoice.getDate("invoiceDate"));
                invoice.put("matchStatus", expenseInvoice.getString("matchStatus"));
                invoice.put("bdsSerialNo", expenseInvoice.getString("bdsSerialNo"));
                invoice.put("fileid", expenseInvoice.getString("fileid"));
                // Electronic invoices are held back in a separate list while the other invoices go
                // straight into the result.
                if (InputInvoiceTypeEnum.isElectricInvoice(invoiceType)) {
                    eleInvoices.add(invoice);
                } else {
                    invoices.add(invoice);
                }
            }
            // Order is kept within each group, so the source order [E1, P1, E2] comes out as [P1,
            // E1, E2].
            invoices.addAll(eleInvoices);
        }
        return invoices;
    }

    public static JSONArray queryAttachs(Long billid) {
        JSONArray attachs = new JSONArray();
        QFilter bilidFilter = new QFilter("billid", "=", billid);
        // Only attach rows are read, and each row's id is used as its id, fileid and serialNo.
        QFilter typeFilter = new QFilter("file_type", "=", "attach");
        DynamicObjectCollection querySerials = QueryServiceHelper.query("bds_bill_file",
                "file_name,id,sign_status,ele_image,attach_type",
                new QFilter[]{bilidFilter, typeFilter});
        for (DynamicObject dynamicObject : querySerials) {
            JSONObject attach = new JSONObject();
            attach.put("id", dynamicObject.get("id"));
            attach.put("fileid", dynamicObject.get("id"));
            attach.put("serialNo", dynamicObject.get("id"));
            attach.put("fileName", DynamicObjectUtil.fieldToString(dynamicObject.get("file_name")));
            attach.put("matchStatus", attachSignStatusToMatchStatus(dynamicObject.get("sign_status")));
            attachs.add(attach);
        }
        return attachs;
    }

    /**
     * 附件的signstatus转为发票的matchStatus
     * @param signStatusObj
     * @return
     */
    private static String attachSignStatusToMatchStatus(Object signStatusObj) {
        // Only String values are mapped: "0" gives "4", "1" gives "2" and "2" gives "3", while
        // null, non-string or unknown values fall through to "4".
        if (signStatusObj instanceof String) {
            String signStatus = signStatusObj.toString();
            //0非签章>>4未查询
            if ("0".equals(signStatus)) {
                return "4";
            } else if ("1".equals(signStatus)) {
                //1签章成功>>2成功
                return "2";
            } else if ("2".equals(signStatus)) {
                //2签章失败>>3失败
                return "3";
            }
        }
       return "4";
    }
}
