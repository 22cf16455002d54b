/*
 * getByCode and getById look up saved bds_file_type_config rows. Config 27, saved with
 * business_type "4" and no name, is not found by its code. setScanDetail adds a fileInfo array to
 * each invoice JSON whose invoiceType has a configuration: the type name first, then one formatted
 * value per row whose scan_show counts as on. Invoices of unknown types are left untouched.
 * getValByConfig formats one value by field type, and getBoolField reads loosely typed flags.
 */
package kd.imc.bds.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.TestHost;

/** Invoice type configurations and the scan detail built from them. */
public class InvoiceTypeServiceTest {

    @BeforeEach
    public void setUp() {
        TestHost.reset();
        InvoiceTypeService.clearCache();
    }

    /**
     * scanShow is an Object so tests can store an int, string, Boolean or null and see how each is
     * read as a flag.
     */
    private static DynamicObject row(DynamicObject config, String no, String name, String type, String typeEnum, Object scanShow) {
        DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
        row.set("filed_no", no);
        row.set("filed_name", name);
        row.set("filed_type", type);
        row.set("type_enum", typeEnum);
        row.set("scan_show", scanShow);
        return row;
    }

    @Test
    public void scanDetailFromConfiguration() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bds_file_type_config");
        config.set("invoice_type", 26L);
        config.set("number", "26");
        config.set("name", "数电普票");
        config.set("business_type", "5");
        // scan_show is given as 1, "true" and Boolean.TRUE for the shown rows and "0" for the
        // hidden one, so fileInfo ends up with the type name plus three values.
        row(config, "invoiceNo", "号码", "1", null, 1);
        row(config, "status", "状态", "2", "{\"0\":\"正常\"}", "true");
        row(config, "invoiceDate", "日期", "3", null, Boolean.TRUE);
        row(config, "hidden", "隐藏", "1", null, "0");
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("bds_file_type_config");
        other.set("invoice_type", 27L);
        other.set("number", "27");
        other.set("business_type", "4");
        SaveServiceHelper.save(new DynamicObject[]{config, other});

        assertEquals("数电普票", InvoiceTypeService.getByCode("26").getString("name"));
        assertEquals("26", InvoiceTypeService.getById(26L).getString("number"));
        assertNull(InvoiceTypeService.getByCode("27"));

        JSONArray detail = new JSONArray();
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", "26");
        invoice.put("invoiceNo", "0001");
        invoice.put("status", "0");
        // An epoch-millisecond timestamp; the date row formats it, and only its first ten
        // characters, the day, are compared.
        invoice.put("invoiceDate", 1735689600000L + 8 * 3600 * 1000L);
        invoice.put("hidden", "x");
        detail.add(invoice);
        JSONObject unknown = new JSONObject();
        unknown.put("invoiceType", "99");
        detail.add(unknown);
        InvoiceTypeService.setScanDetail(detail);

        JSONArray info = detail.getJSONObject(0).getJSONArray("fileInfo");
        assertEquals(4, info.size());
        assertEquals("数电普票", info.getJSONObject(0).getString("info"));
        assertEquals("0001", info.getJSONObject(1).getString("info"));
        // The row's type_enum JSON maps the stored "0" to its label.
        assertEquals("正常", info.getJSONObject(2).getString("info"));
        assertEquals("2025-01-01", info.getJSONObject(3).getString("info").substring(0, 10));
        // Type 99 has no configuration, so no fileInfo key is added.
        assertFalse(detail.getJSONObject(1).containsKey("fileInfo"));
    }

    @Test
    public void valuesByFieldType() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bds_file_type_config");
        JSONObject detail = new JSONObject();
        detail.put("a", "7");
        // For type "2", an enum that isn't JSON, or a map without the value, falls back to the raw
        // value "7".
        assertEquals("7", InvoiceTypeService.getValByConfig(detail, row(config, "a", "A", "2", "not json", 1)));
        assertEquals("7", InvoiceTypeService.getValByConfig(detail, row(config, "a", "A", "2", "{\"1\":\"one\"}", 1)));
        // Type "5" returns the row's display name when the detail has the key and "" when it
        // doesn't.
        assertEquals("Flag", InvoiceTypeService.getValByConfig(detail, row(config, "a", "Flag", "5", null, 1)));
        assertEquals("", InvoiceTypeService.getValByConfig(detail, row(config, "b", "B", "5", null, 1)));
        // A null detail gives "" rather than failing.
        assertEquals("", InvoiceTypeService.getValByConfig(null, row(config, "a", "A", "1", null, 1)));

        // "true" counts as on, while 2 and null count as off; 1 and Boolean.TRUE count as on in
        // the scan detail test above.
        assertTrue(InvoiceTypeService.getBoolField(row(config, "x", "X", "1", null, "true"), "scan_show"));
        assertFalse(InvoiceTypeService.getBoolField(row(config, "x", "X", "1", null, 2), "scan_show"));
        assertFalse(InvoiceTypeService.getBoolField(row(config, "x", "X", "1", null, null), "scan_show"));
    }
}
