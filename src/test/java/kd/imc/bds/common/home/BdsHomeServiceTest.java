/*
 * Tests the home page queries getBdsBill and getBdsFile against five bills saved in setUp. The
 * bills differ in creator, org, modify time, image status and handle status, and each has one or
 * two bds_file rows named after it. numbers sorts the chosen field and joins the values with
 * commas, so results compare as strings whatever order the query returns.
 */
package kd.imc.bds.common.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.utils.DateUtils;

public class BdsHomeServiceTest {

    @BeforeEach
    void setUp() {
        TestHost.reset();
        // The expectations imply the range is taken by whole days. B1 is earlier than the from
        // time on its day yet included. B3, at the very start of the last day, is excluded
        // although it is before the to time. B4 differs from the others by creator and B5 by org,
        // so both are filtered out.
        bill("B1", 10001L, 100L, "2026-05-10 08:00:00", "1", "7", 2);
        bill("B2", 10001L, 100L, "2026-05-20 23:00:00", "2", "7", 1);
        bill("B3", 10001L, 100L, "2026-05-21 00:00:00", "1", "7", 1);
        bill("B4", 10002L, 100L, "2026-05-12 08:00:00", "1", "7", 1);
        bill("B5", 10001L, 200L, "2026-05-12 08:00:00", "1", "7", 1);
    }

    /** The home page's bills and files of the current user in an org and a date range. */
    @Test
    void billsAndFilesOfCurrentUser() {
        Date from = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", "2026-05-10 15:00:00");
        Date to = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", "2026-05-21 18:00:00");
        assertEquals("B1,B2", numbers(BdsHomeService.getBdsBill(100L, from, to, null, null), "image_no"));
        // Image status "1" and handle status "7" drop B2, whose image status is "2".
        assertEquals("B1", numbers(BdsHomeService.getBdsBill(100L, from, to, Collections.singleton("1"), Collections.singleton("7")), "image_no"));
        // No bill has handle status "8", so the joined result is the empty string.
        assertEquals("", numbers(BdsHomeService.getBdsBill(100L, from, to, null, Collections.singleton("8")), "image_no"));
        // Files follow their bills' filtering: B1's two files and B2's one.
        assertEquals("B1-0,B1-1,B2-0", numbers(BdsHomeService.getBdsFile(100L, from, to, null, null), "file_name"));
    }

    /**
     * Saves one bill, then saves the given number of file rows linked through billid to the id
     * read from the array SaveServiceHelper.save returns.
     */
    private static void bill(String no, long creator, long org, String modified, String imageStatus, String handleStatus, int files) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        bill.set("image_no", no);
        bill.set("creator", creator);
        bill.set("org", org);
        bill.set("modifytime", DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", modified));
        bill.set("image_status", imageStatus);
        bill.set("handle_status", handleStatus);
        long id = SaveServiceHelper.save(new DynamicObject[]{bill})[0].getLong("id");
        for (int i = 0; i < files; i++) {
            DynamicObject file = BusinessDataServiceHelper.newDynamicObject("bds_file");
            file.set("billid", id);
            file.set("file_name", no + "-" + i);
            SaveServiceHelper.save(new DynamicObject[]{file});
        }
    }

    private static String numbers(List<DynamicObject> rows, String field) {
        return rows.stream().map(v -> v.getString(field)).sorted().collect(Collectors.joining(","));
    }
}
