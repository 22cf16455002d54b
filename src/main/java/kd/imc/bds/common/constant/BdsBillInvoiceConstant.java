/*
 * String keys for records that link a bill to its invoice files, covering match status, type, user
 * and key, serial numbers, region, invoice type and signing.
 */
package kd.imc.bds.common.constant;

public class BdsBillInvoiceConstant {
	public static final String BILLID = "billid";
	public static final String FILEID = "fileid";
	public static final String MATCH_STATUS = "match_status";
	public static final String MATCH_TYPE = "match_type";
	public static final String MATCH_USER = "match_user";
	public static final String SERIAL_NO = "serial_no";
	public static final String REGION = "region";
	public static final String CREATE_TIME = "create_time";
	public static final String BDS_SERIAL_NO = "bds_serial_no";
	public static final String INVOICE_TYPE = "invoice_type";
	public static final String MATCH_KEY = "match_key";
    public static final String CAN_INVOICE_SIGN = "can_invoice_sign";
}
