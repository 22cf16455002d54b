/*
 * queryBoxBill takes box numbers and returns one JSON object per saved box, holding its location,
 * its start date formatted as yyyy-MM-dd and its bill count. When receive bills reference the box,
 * their image numbers are added as bindBillNos. Unknown numbers are skipped. An empty list, null,
 * or 5001 numbers all give an empty array.
 */
package kd.imc.bds.common.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.expense.RimFixture;

/** 收单盒及其绑定的单据。 */
public class SdjQueryServiceTest {

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void queryBoxBillListsBoxesWithTheirBillsAndRefusesBadRequests() {
        Date start = new Date();
        // BOX1 gets a location, machine, start time and bind_bill_num 2; BOX2 gets only a status,
        // and no receive bill points at it.
        RimFixture.save("bds_receive_box", "receive_box_no", "BOX1", "receive_box_status", "1", "box_location", "A-01",
                "machine_serial_no", "M1", "start_time", start, "bind_bill_num", 2);
        RimFixture.save("bds_receive_box", "receive_box_no", "BOX2", "receive_box_status", "0");
        RimFixture.save("bds_receive_bill", "receive_box_no", "BOX1", "image_no", "FM1");
        RimFixture.save("bds_receive_bill", "receive_box_no", "BOX1", "image_no", "FM2");

        // BOX404 was never saved, so only two boxes come back.
        JSONArray boxes = SdjQueryService.queryBoxBill(Arrays.asList("BOX1", "BOX2", "BOX404"));
        assertEquals(2, boxes.size());
        // Result order is not assumed; BOX1 is picked out by boxNo and BOX2 is whichever object is
        // left.
        JSONObject box1 = "BOX1".equals(boxes.getJSONObject(0).getString("boxNo")) ? boxes.getJSONObject(0) : boxes.getJSONObject(1);
        JSONObject box2 = box1 == boxes.getJSONObject(0) ? boxes.getJSONObject(1) : boxes.getJSONObject(0);
        assertEquals("A-01", box1.getString("boxLocation"));
        // Only the day is compared, since startTime is formatted without a time of day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(start), box1.getString("startTime"));
        assertEquals(2, box1.getIntValue("billNum"));
        assertTrue(box1.getJSONArray("bindBillNos").containsAll(Arrays.asList("FM1", "FM2")));
        // A box with no receive bills has no bindBillNos key at all, not an empty array.
        assertFalse(box2.containsKey("bindBillNos"));

        assertTrue(SdjQueryService.queryBoxBill(Collections.emptyList()).isEmpty());
        assertTrue(SdjQueryService.queryBoxBill(null).isEmpty());
        // 5001 copies of a valid box number still yield nothing.
        List<String> tooMany = new ArrayList<>(Collections.nCopies(5001, "BOX1"));
        assertTrue(SdjQueryService.queryBoxBill(tooMany).isEmpty());
    }
}
