/*
 * Checks that the form, bill, list and report licence plugins each cancel opening a page when no
 * licence is stored, all with one fixed message. It also checks that a stored licence string that
 * fails to decode makes preOpenForm throw instead of cancelling. open() builds the event for form
 * bds_bill and hands it to one plugin. TestHost.reset() runs before each test, so no licence saved
 * in one test is seen by the next.
 */
package kd.imc.bds.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.imc.bds.common.TestHost;

/** 无许可时四个许可插件打开页面均被取消。 */
public class LicenseGateTest {

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    /**
     * Returns the same event the plugin received, so the caller reads the cancel flag and message
     * that the plugin set on it.
     */
    private static PreOpenFormEventArgs open(Consumer<PreOpenFormEventArgs> plugin) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bds_bill");
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(param);
        plugin.accept(e);
        return e;
    }

    @Test
    public void everyPluginIsCancelledWithoutLicence() {
        // Java allows generic array creation only as a raw Consumer array; the casts give each
        // lambda its target type inside it.
        Consumer<PreOpenFormEventArgs>[] plugins = new Consumer[]{
            (Consumer<PreOpenFormEventArgs>) e -> new LicenseFormPlugin().preOpenForm(e),
            (Consumer<PreOpenFormEventArgs>) e -> new LicenseBillPlugin().preOpenForm(e),
            (Consumer<PreOpenFormEventArgs>) e -> new LicenseListPlugin().preOpenForm(e),
            (Consumer<PreOpenFormEventArgs>) e -> new LicenseReportPlugin().preOpenForm(e)};
        for (Consumer<PreOpenFormEventArgs> plugin : plugins) {
            PreOpenFormEventArgs e = open(plugin);
            assertTrue(e.isCancel());
            assertEquals("无影像许可，请购买许可或联系管理员。", e.getCancelMessage());
        }
    }

    @Test
    public void localLicenceThatDoesNotDecodeIsRefused() {
        TestHost.saveConfig("bds_config", "sys_license", "not-a-licence");
        // An undecodable sys_license escapes preOpenForm as a KDBizException, so the plugin
        // neither cancels nor opens.
        KDBizException refused = assertThrows(KDBizException.class, () -> open(ev -> new LicenseFormPlugin().preOpenForm(ev)));
        assertEquals("许可文件解析失败~", refused.getMessage());
    }
}
