/*
 * Checks how the preview field list for an invoice type is chosen. With no saved configuration,
 * ORDINARY_ELECTRON gets its built-in list of 11 entries, starting with invoiceCode, and an
 * unknown code gets an empty list. Once a bds_file_type_config with entry rows is saved, only rows
 * whose view_show is "1" come back, in entry order. Setting closeInvoiceTypeConfig makes the
 * lookup ignore that configuration again. InvoiceTypeService caches configurations, so the cache
 * is cleared in setUp and again right after saving.
 */
package kd.imc.bds.common.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.service.InvoiceTypeService;

/** The preview fields of an invoice type, configured rows first, else the built-in lists. */
public class InvoiceCollectFieldTest {

    /**
     * One type code is used for both the built-in list and the saved configuration, so both phases
     * of the test read the same key.
     */
    private static final long ORDINARY_ELECTRON = InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode();

    @BeforeEach
    public void setUp() {
        // Reset comes before clearing the cache, so each test starts with no saved configuration
        // and nothing cached from an earlier test.
        TestHost.reset();
        InvoiceTypeService.clearCache();
    }

    /**
     * Builds an unsaved configuration header; the caller adds entry rows and saves it.
     */
    static DynamicObject typeConfig(long invoiceType, String number, String businessType) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bds_file_type_config");
        config.set("invoice_type", invoiceType);
        config.set("number", number);
        config.set("name", "type " + number);
        config.set("business_type", businessType);
        return config;
    }

    /**
     * Appends one entry row; view_show is stored as the string "1" or "0" while scan_show keeps
     * the boolean passed in.
     */
    static void field(DynamicObject config, String no, String name, String type, boolean viewShow, boolean scanShow) {
        DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
        row.set("filed_no", no);
        row.set("filed_name", name);
        row.set("filed_type", type);
        row.set("view_show", viewShow ? "1" : "0");
        row.set("scan_show", scanShow);
    }

    @Test
    public void configuredFieldsOrBuiltInList() {
        List<FileInfoBean> builtIn = InvoiceCollectField.getInvoiceField(ORDINARY_ELECTRON);
        assertEquals("invoiceCode", builtIn.get(0).getFieldKey());
        assertEquals(11, builtIn.size());
        // Code 1 has no built-in list, and the result is an empty list rather than null.
        assertTrue(InvoiceCollectField.getInvoiceField(1L).isEmpty());

        DynamicObject config = typeConfig(ORDINARY_ELECTRON, "10", "5");
        field(config, "invoiceNo", "号码", "1", true, true);
        field(config, "invoiceDate", "日期", "3", true, false);
        // This row has view_show off, so it is left out and the configured list below has two
        // entries, not three.
        field(config, "remark", "备注", "1", false, false);
        SaveServiceHelper.save(new DynamicObject[]{config});
        // Clearing the cache makes the next lookup read the rows just saved rather than any state
        // cached by the lookups above.
        InvoiceTypeService.clearCache();

        List<FileInfoBean> configured = InvoiceCollectField.getInvoiceField(ORDINARY_ELECTRON);
        assertEquals(2, configured.size());
        assertEquals("invoiceNo", configured.get(0).getFieldKey());
        assertEquals("号码", configured.get(0).getDisplayName());
        // a date row is built with the label first and its key third, shown as type 1
        assertEquals("invoiceDate", configured.get(1).getFieldKey());
        assertEquals("日期", configured.get(1).getDisplayName());
        assertEquals("1", configured.get(1).getValueType());

        // switched off, the configuration is not read
        TestHost.saveConfig("bds_config", "closeInvoiceTypeConfig", "1");
        assertEquals(11, InvoiceCollectField.getInvoiceField(ORDINARY_ELECTRON).size());
    }
}
