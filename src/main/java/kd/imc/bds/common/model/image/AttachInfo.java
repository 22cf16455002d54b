package kd.imc.bds.common.model.image;

/**
 * 单据附件
 */
public class AttachInfo {

}
