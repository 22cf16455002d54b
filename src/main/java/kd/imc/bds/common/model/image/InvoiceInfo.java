package kd.imc.bds.common.model.image;

/**
 * 单据发票
 */
public class InvoiceInfo {
}
