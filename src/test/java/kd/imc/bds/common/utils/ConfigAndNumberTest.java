/*
 * Covers ImcConfigUtil reads and caching, BillNoUtils temporary bill numbers, and the running
 * numbers of UUID.getNumber, each on data cleared by TestHost.reset().
 */
package kd.imc.bds.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.TestHost;

/** 配置读取与编号生成。 */
public class ConfigAndNumberTest {

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void configValueWithPrefixFallbackAndCacheRemoval() {
        // In bds_config the stored key carries the table name as a prefix, and getValue finds
        // "image_size" through it. rim_config's key has no prefix and is read as stored. A missing
        // key returns the default passed in, here 300.
        DynamicObject row = TestHost.saveConfig("bds_config", "bds_config_image_size", "200");
        TestHost.saveConfig("rim_config", "plain_key", "v1");
        assertEquals("200", ImcConfigUtil.getValue("bds_config", "image_size"));
        assertEquals("v1", ImcConfigUtil.getValue("rim_config", "plain_key"));
        assertEquals(300, ImcConfigUtil.getSizeFromConfig(300, "rim_config", "missing"));

        // Values are cached per table: after the row changes to "500", the old "200" is still
        // returned until removeCache drops that table's cache.
        row.set("config_value", "500");
        SaveServiceHelper.save(new DynamicObject[]{row});
        assertEquals("200", ImcConfigUtil.getValue("bds_config", "image_size"));
        ImcConfigUtil.removeCache("bds_config");
        assertEquals("500", ImcConfigUtil.getValue("bds_config", "image_size"));
    }

    @Test
    public void tempBillNoFollowsDefaultOrConfiguredRule() {
        // The default rule is today's date as yyyyMMdd plus a fixed suffix. isTempBillNo accepts
        // that string, and also a bill id whose image_no holds it.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String tempNo = BillNoUtils.getTempBillNo();
        assertEquals(today + "-未签收影像", tempNo);
        assertTrue(BillNoUtils.isTempBillNo(tempNo));

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        bill.set("image_no", tempNo);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertTrue(BillNoUtils.isTempBillNo(bill.getLong("id")));

        // A configured rule replaces ${date:yyyy} with the current year, giving "TMP" + year +
        // "X". isTempBillNo does not accept that value.
        TestHost.saveConfig("bds_config", "temp_bill_no_genera_rule", "TMP${date:yyyy}X");
        String configured = BillNoUtils.getTempBillNo();
        assertEquals("TMP" + today.substring(0, 4) + "X", configured);
        assertFalse(BillNoUtils.isTempBillNo(configured));
    }

    @Test
    public void numberContinuesFromEachPrefixStoredMaximum() {
        // Each prefix continues from its own stored maximum at the same four-digit width: HZ0108
        // gives HZ0109, then HZ0110; SZ0050 gives SZ0051. A prefix with no stored rows starts at
        // NEW0001.
        for (String number : new String[]{"HZ0108", "SZ0050"}) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
            bill.set("number", number);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        assertEquals("NEW0001", UUID.getNumber("NEW", "20261215", "bds_bill"));
        assertEquals("HZ0109", UUID.getNumber("HZ", "20261215", "bds_bill"));
        assertEquals("HZ0110", UUID.getNumber("HZ", "20261215", "bds_bill"));
        assertEquals("SZ0051", UUID.getNumber("SZ", "20261215", "bds_bill"));
    }
}
