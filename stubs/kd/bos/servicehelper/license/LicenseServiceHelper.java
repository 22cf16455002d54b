package kd.bos.servicehelper.license;

import java.util.Date;

/**
 * Stand-in for the platform's licence server. It grants nothing: every group has no licence
 * (count 0, no expiry date).
 */
public class LicenseServiceHelper {

    /** Always 0: no licence is held here. */
    public static int getTotalNumber(Long groupId) {
        return 0;
    }

    /** Always null: no licence, so no expiry date. */
    public static Date getExpireDateByGroup(Long groupId) {
        return null;
    }
}
