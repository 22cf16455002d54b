/*
 * Saves, queries, counts, unlinks and deletes access-machine rows through MachineLicenseUtil, and
 * checks that allocating a licence is refused while no stored licence decodes. machine() reads one
 * row back with the fields the assertions need and gives null once the row is gone. The second
 * test also expects the machine code to change with the tenant id.
 */
package kd.imc.bds.common.utils.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.TestHost;

/** Access machines and their licences; with no valid licence nothing is allocated. */
public class MachineLicenseUtilTest {

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    private static DynamicObject machine(long id) {
        return QueryServiceHelper.queryOne("bds_access_machine", "id,machine_code,site_name,license_allocate_status",
            new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    public void machinesAreSavedUnlinkedAndDeleted() {
        // A null id with a null status creates a new row whose allocate status is "0".
        long first = MachineLicenseUtil.saveAccessMachine(null, "MC-1", "front desk", null);
        DynamicObject row = machine(first);
        assertEquals("MC-1", row.getString("machine_code"));
        assertEquals("front desk", row.getString("site_name"));
        assertEquals("0", row.getString("license_allocate_status"));

        // the same machine code reuses its row; null arguments keep the stored values
        assertEquals(first, MachineLicenseUtil.saveAccessMachine(0L, "MC-1", null, "1"));
        assertEquals("front desk", machine(first).getString("site_name"));
        long second = MachineLicenseUtil.saveAccessMachine(null, "MC-2", "archive", null);
        assertNotEquals(first, second);
        // With two machines and only first at status "1", the null call counts 1. Passing first's
        // own id is expected to give 0.
        assertEquals(1, MachineLicenseUtil.countAccessOfAllocate(null));
        assertEquals(0, MachineLicenseUtil.countAccessOfAllocate(Collections.singletonList(first)));
        DynamicObjectCollection byCode = MachineLicenseUtil.queryAccessMachine(null, "MC-2", null);
        assertEquals(second, byCode.get(0).getLong("id"));

        MachineLicenseUtil.unlinkAccess(Collections.singletonList(first));
        assertEquals("0", machine(first).getString("license_allocate_status"));
        MachineLicenseUtil.delAccessMachine(Arrays.asList(first, second));
        assertNull(machine(first));
        // With every filter null the query returns all rows. After deleting both machines, that is
        // zero rows.
        assertEquals(0, MachineLicenseUtil.queryAccessMachine(null, null, null).size());
    }

    @Test
    public void refusedWithoutValidLicence() {
        long id = MachineLicenseUtil.saveAccessMachine(null, "MC-1", "front desk", null);
        KDBizException noLicence = assertThrows(KDBizException.class,
            () -> MachineLicenseUtil.allocateAccess(Collections.singletonList(id)));
        assertEquals("设备分配许可失败,许可不存在", noLicence.getMessage());

        // The true flag still does not store text that fails to parse, so the stored licence stays
        // null afterwards.
        KDBizException bad = assertThrows(KDBizException.class, () -> MachineLicenseUtil.saveLicenseSec("not-a-licence", true));
        assertEquals("许可文件解析失败~", bad.getMessage());
        assertNull(MachineLicenseUtil.getLicenseMachine());

        // a stored licence text that does not decode counts as no licence
        TestHost.saveConfig("bds_config", "machine_license", "not-a-licence");
        assertEquals("not-a-licence", MachineLicenseUtil.getLicenseMachine());
        assertNull(MachineLicenseUtil.getLicenseDetail());
        assertThrows(KDBizException.class, () -> MachineLicenseUtil.allocateAccess(Collections.singletonList(id)));
        assertEquals("0", machine(id).getString("license_allocate_status"));
        // the machine code is bound to the domain, account and tenant
        String code = MachineLicenseUtil.machineCode();
        // The length is fixed at 64 characters. Only the tenant id changes between the two calls.
        assertEquals(64, code.length());
        kd.bos.context.RequestContext.get().setTenantId("other");
        assertNotEquals(code, MachineLicenseUtil.machineCode());
    }
}
