/**
 * Stand-in for the rim app's image-file service ImageFileService, reached through
 * DispatchServiceHelper.invokeBizService("imc", "rim", "ImageFileService", ...). It answers from the
 * stored rim rows described in RimExpenseData (file fields stay file-service paths).
 * - queryCover({billId, needBillType, billType}): the covers, attachments and invoices rim holds for the
 *   expense bill billId (of bill type billType when needBillType is "1" and billType is given):
 *   {"errorCode": "0000", "description", "data": {"cover": [...], "attachment": [...], "invoice": [...]}};
 *   a bill rim does not hold answers "0000" with empty lists; no billId answers "1001".
 * - invoiceHisDataSyncBill({billId, syncInvoice, noCoverNeedSync}): rim syncs the bill's invoice
 *   history: stamps his_sync_time and counts his_sync_count on the rim_expense row and answers
 *   {"errcode": "0000", "data": {"invoice": [{serialNo}...]}} (no invoices when syncInvoice is "0");
 *   "1002" when rim holds no such bill, "1001" without billId.
 */
package standin.rim;

import java.util.Date;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImageFileService {

    private static final Function<String, String> PATH = s -> s == null ? "" : s;

    public Map<String, Object> queryCover(Map<String, Object> param) {
        JSONObject ret = new JSONObject(true);
        String billId = param == null ? null : str(param.get("billId"));
        if (billId == null || billId.isEmpty()) {
            ret.put("errorCode", "1001");
            ret.put("description", "billId is empty");
            return ret;
        }
        String billType = "1".equals(str(param.get("needBillType"))) ? str(param.get("billType")) : null;
        JSONObject data = new JSONObject(true);
        DynamicObject expense = RimExpenseData.expense(billId, billType);
        if (expense == null) {
            data.put("cover", new JSONArray());
            data.put("attachment", new JSONArray());
            data.put("invoice", new JSONArray());
        } else {
            data.put("billNo", expense.getString("expense_num"));
            data.put("cover", RimExpenseData.covers(billId, PATH));
            data.put("attachment", RimExpenseData.attachments(billId, PATH));
            data.put("invoice", RimExpenseData.invoices(RimExpenseData.serialNos(billId), PATH));
        }
        ret.put("errorCode", "0000");
        ret.put("description", "success");
        ret.put("data", data);
        return ret;
    }

    public Map<String, Object> invoiceHisDataSyncBill(Map<String, Object> param) {
        JSONObject ret = new JSONObject(true);
        String billId = param == null ? null : str(param.get("billId"));
        if (billId == null || billId.isEmpty()) {
            ret.put("errcode", "1001");
            ret.put("description", "billId is empty");
            return ret;
        }
        DynamicObject expense = RimExpenseData.expense(billId, null);
        if (expense == null) {
            ret.put("errcode", "1002");
            ret.put("description", "bill not found: " + billId);
            return ret;
        }
        expense.set("his_sync_time", new Date());
        expense.set("his_sync_count", expense.getInt("his_sync_count") + 1);
        SaveServiceHelper.save(new DynamicObject[]{expense});
        JSONArray invoice = new JSONArray();
        if (!"0".equals(str(param.get("syncInvoice")))) {
            for (String serialNo : RimExpenseData.serialNos(billId)) {
                JSONObject j = new JSONObject();
                j.put("serialNo", serialNo);
                invoice.add(j);
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("invoice", invoice);
        ret.put("errcode", "0000");
        ret.put("description", "success");
        ret.put("data", data);
        return ret;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }
}
