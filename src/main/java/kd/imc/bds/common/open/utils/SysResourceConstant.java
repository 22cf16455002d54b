/*
 * Holds the service code for the image cloud, REG_SDJ.
 */
package kd.imc.bds.common.open.utils;

public class SysResourceConstant {

    // 服务编码-影像云
    public static final String RESOURCE_SDJ = "REG_SDJ";

}
