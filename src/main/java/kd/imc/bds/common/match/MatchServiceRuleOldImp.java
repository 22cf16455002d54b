/*
 * Pairs input invoices with scanned image records for one bill and records each outcome through
 * MatchService.updateMatchStatus. matchByC42Rult does full matching. It removes handled invoices
 * and the scans they used from the caller's arrays and returns how many invoices were counted and
 * how many matched. matchByC41Rult does partial matching and does not remove anything. Instead it
 * writes rimSerialNo onto the scan it pairs, so later invoices skip that scan. Both methods skip
 * any scan whose rimSerialNo is already set.
 */
package kd.imc.bds.common.match;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.mode.ModeUtils;

import org.apache.commons.lang3.tuple.Pair;

public class MatchServiceRuleOldImp {
    private static final Log LOGGER = LogFactory.getLog(MatchServiceRuleOldImp.class);

    /**
     * Returns (total, matchCount), where total counts only invoices that went through full
     * matching and were not exempted. For example, with 3 invoices where 1 is exempt and 1
     * matches, the result is (2, 1).
     */
    public static Pair<Integer, Integer> matchByC42Rult(Long billId, JSONArray inputInvoices, JSONArray scanInvoices, String imageno, boolean isC41, String imageMode) {
        //是否启用电子发票免识
        boolean unMatchForEleInvoice = BdsConfigContant.unMatchForEleInvoice();
        int matchCount = 0;
        int total = 0;
        // If either list is empty, no status is written and the result is (0, 0).
        if (CollectionUtils.isEmpty(inputInvoices) || CollectionUtils.isEmpty(scanInvoices)) {
            return Pair.of(total, matchCount);
        }
        Iterator<Object> iteratorInputInvoice = inputInvoices.iterator();
        while (iteratorInputInvoice.hasNext()) {
            // The JSON round trip gives a separate copy, so the later puts on object and
            // imageObject do not reach the arrays; only the iterator removals change them.
            JSONObject object = JSON.parseObject(JSON.toJSONString(iteratorInputInvoice.next()));
            String serialNo = object.getString("serialNo");
            String invoiceType = object.getString("invoiceType");
            Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            LOGGER.info("matchByC42Rult invoiceTypeLong：{},imageMode：{}",invoiceTypeLong,imageMode);
            boolean isElectricInvoice = InputInvoiceTypeEnum.isElectricInvoice(invoiceTypeLong);
            boolean electricNotMatch = !ModeUtils.electricNeedMatch(imageMode);
            // True only for an electric invoice when ModeUtils reports that electric invoices in
            // this image mode need no matching.
            boolean needUpdate = (electricNotMatch && isElectricInvoice);
            //不走复核 直接走免识匹配 更新匹配状态为4 免识
            if(unMatchForEleInvoice&&("0".equals(imageMode) || needUpdate)){
                MatchService.updateMatchStatus(billId, serialNo, null, "4", "2", "1",false,null);
                iteratorInputInvoice.remove();
                continue;
            }
            total++;
            //复核状态
            String isCheckInvoice = "";
            Iterator<Object> iteratorScanInvoice = scanInvoices.iterator();
            while (iteratorScanInvoice.hasNext()) {
                JSONObject imageObject = JSON.parseObject(JSON.toJSONString(iteratorScanInvoice.next()));
                String rimSerialNo = imageObject.getString("rimSerialNo");
                // A non-empty rimSerialNo means the scan is already linked to an invoice.
                if (StringUtils.isNotEmpty(rimSerialNo)) {
                    continue;
                }
                String scanSerialNo = imageObject.getString("serialNo");
                isCheckInvoice = InvoiceRuleUtil.checkInvoiceDataIsSame(imageObject, object, isC41);
                // Only result "3" counts as a match, and the invoice takes the first unlinked scan
                // that produces it.
                if ("3".equals(isCheckInvoice)) {
                    LOGGER.info("更新匹配状态:影像={},发票流水号={},影像流水号={},匹配结果={}",
                            imageno, serialNo, scanSerialNo, isCheckInvoice);
                    MatchService.updateMatchStatus(billId, serialNo, scanSerialNo, isCheckInvoice, "2", "1",false,null);
                    object.put("scanSerialNo", scanSerialNo);
                    object.put("matchType", "2");
                    imageObject.put("rimSerialNo", serialNo);
                    imageObject.put("matchStatus", isCheckInvoice);
                    matchCount++;
                    iteratorInputInvoice.remove();
                    // Removing the scan stops later invoices in this call from pairing with it.
                    iteratorScanInvoice.remove();
                    break;
                }
            }
            //未匹配成功时 直接走免识匹配 更新匹配状态为4 免识
            if(!unMatchForEleInvoice && ("0".equals(imageMode) || needUpdate)&& !"3".equals(isCheckInvoice)){
                MatchService.updateMatchStatus(billId, serialNo, null, "4", "2", "1",false,null);
                iteratorInputInvoice.remove();
                total--;
            }
        }
        return Pair.of(total, matchCount);
    }

    /**
     * Each invoice takes the first unlinked scan for which checkInvoiceDataPartialIsSame returns
     * "1". Nothing is removed or counted.
     */
    public static void matchByC41Rult(Long billId, JSONArray inputInvoices, JSONArray scanInvoices, String imageNo) {
        //若是发票勾稽完成后匹配影像结果存储的是部分一致，<1&2匹配结果为1>
        if (CollectionUtils.isEmpty(inputInvoices) || CollectionUtils.isEmpty(scanInvoices)) {
            return;
        }
        for (int i = 0; i < inputInvoices.size(); i++) {
            JSONObject jsonObject = inputInvoices.getJSONObject(i);
            // 发票流水号
            String inputInvoiceSerialNo = jsonObject.getString("serialNo");
            for (int j = 0; j < scanInvoices.size(); j++) {
                JSONObject scanObject = scanInvoices.getJSONObject(j);
                String scanSerialNo = scanObject.getString("serialNo");
                String rimSerialNo = scanObject.getString("rimSerialNo");
                if (StringUtils.isNotEmpty(rimSerialNo)) {
                    continue;
                }
                String str = InvoiceRuleUtil.checkInvoiceDataPartialIsSame(scanObject, jsonObject);
                if ("1".equals(str)) {
                    LOGGER.info("更新匹配状态:影像={},发票流水号={},影像流水号={},匹配结果={}",
                            imageNo, inputInvoiceSerialNo, scanSerialNo, str);
                    MatchService.updateMatchStatus(billId, inputInvoiceSerialNo, scanSerialNo, str, "2", "1",false,null);
                    jsonObject.put("scanSerialNo", scanSerialNo);
                    jsonObject.put("matchType", "2");
                    // Setting rimSerialNo here is what makes the check above skip this scan for
                    // the remaining invoices.
                    scanObject.put("rimSerialNo", inputInvoiceSerialNo);
                    scanObject.put("matchStatus", str);
                    break;
                }
            }
        }

    }
}
