/*
 * Keys for scan machines' license allocation status and machine code, with "0" as the NO status
 * value and "1" as YES.
 */
package kd.imc.bds.common.constant;

public class BdsAccessMachineConstant {

    public static final String LICENSE_ALLOCATE_STATUS = "license_allocate_status";
    public static final String MACHINE_CODE = "machine_code";
    public static final String LICENSE_ALLOCATE_STATUS_NO = "0";
    public static final String LICENSE_ALLOCATE_STATUS_YES = "1";

}
