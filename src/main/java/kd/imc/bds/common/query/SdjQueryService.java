/*
 * Turns a list of receive box numbers into one JSON object per box found in bds_receive_box, each
 * carrying the box's status, location, machine, dates and bill count. It adds the image numbers of
 * the bills bound to the box, read from bds_receive_bill. An empty, null or oversized request is
 * logged and answered with an empty array.
 */
package kd.imc.bds.common.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class SdjQueryService {

    private static Log LOGGER = LogFactory.getLog(SdjQueryService.class);

    /**
     * 查询收单盒单据
     *
     * @param boxNos
     * @return
     */
    public static JSONArray queryBoxBill(List<String> boxNos) {
        JSONArray boxBillArray = new JSONArray();
        if (boxNos == null || boxNos.isEmpty()) {
            LOGGER.info("查询收单盒单据-请求参数为空");
            return boxBillArray;
        }
        // Requests of more than 5000 box numbers are rejected outright, with an empty result
        // rather than a partial one.
        if (boxNos.size() > 5000) {
            LOGGER.info("查询收单盒单据-请求数量不能超过5000个");
            return boxBillArray;
        }

        QFilter boxNoFilter = new QFilter("receive_box_no", "in", boxNos);
        DynamicObjectCollection boxInfos = QueryServiceHelper.query("bds_receive_box", "receive_box_no, receive_box_status, box_location, machine_serial_no, start_time, end_time, bind_bill_num", boxNoFilter.toArray());
        if (boxInfos == null || boxInfos.isEmpty()) {
            return boxBillArray;
        }
        // Null rows and rows with an empty box number are skipped, so the output can have fewer
        // entries than the rows found.
        for (DynamicObject boxInfo : boxInfos) {
            if (boxInfo == null) {
                continue;
            }
            String boxNo = boxInfo.getString("receive_box_no");
            if (StringUtils.isEmpty(boxNo)) {
                continue;
            }
            JSONObject boxJSON = new JSONObject();
            boxJSON.put("boxNo", boxNo);
            boxJSON.put("boxStatus", boxInfo.getString("receive_box_status"));
            boxJSON.put("boxLocation", boxInfo.getString("box_location"));
            boxJSON.put("machineSerialNo", boxInfo.getString("machine_serial_no"));
            // Start and end times are formatted to the day only, for example "2020-01-31".
            boxJSON.put("startTime", DateUtils.format(boxInfo.getDate("start_time"), "yyyy-MM-dd"));
            boxJSON.put("endTime", DateUtils.format(boxInfo.getDate("end_time"), "yyyy-MM-dd"));
            // billNum is the stored bind_bill_num value and is not counted from the bill query
            // below, so the two can differ.
            boxJSON.put("billNum", boxInfo.getInt("bind_bill_num"));
            // bds_receive_bill is queried once for each box, so a request for n boxes runs n more
            // queries.
            QFilter boxFilter = new QFilter("receive_box_no", "=", boxNo);
            DynamicObjectCollection boxBills = QueryServiceHelper.query("bds_receive_bill", "image_no", boxFilter.toArray());
            if (boxBills != null && !boxBills.isEmpty()) {
                // bindBillNos is present only when at least one bill row exists for the box.
                boxJSON.put("bindBillNos", new JSONArray(boxBills.stream().map(m -> m.getString("image_no")).collect(Collectors.toList())));
            }
            boxBillArray.add(boxJSON);
        }
        return boxBillArray;
    }
}
