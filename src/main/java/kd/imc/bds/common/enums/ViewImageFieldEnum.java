/*
 * Catalogue of the fields that can be shown next to an invoice, attachment or cover image. Each
 * constant pairs a field key, a Chinese display label and the Java type of its value.
 * getInvoiceViewFields first looks up the invoice type through InvoiceTypeService and builds the
 * list from that type's "entryentity" rows. Only when there are no such rows does it pick a
 * hard-coded list of constants, by matching the type against InputInvoiceTypeEnum codes, with a
 * generic list as the last resort. Attachment and cover lists are fixed, and encryptField tells
 * whether a field key gets special treatment when the view is not in edit mode.
 */
package kd.imc.bds.common.enums;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.service.InvoiceTypeService;

/**
 * Some labels repeat under different keys, for example ELE_TICKET_NUM and ELECTRONIC_TICKET_NUM,
 * or SEAT_GRADE and SEAT_LEVEL. Each invoice-type list below uses just one key of such a pair, so
 * the key is what tells them apart.
 */
public enum ViewImageFieldEnum {
    INVOICE_CODE("invoiceCode", "发票代码", String.class),
    INVOICE_NO("invoiceNo", "发票号码", String.class),
    TOTAL_AMOUNT("totalAmount", "价税合计", BigDecimal.class),
    INVOICE_AMOUNT("invoiceAmount", "票价", BigDecimal.class),
    TOTAL_TAX_AMOUNT("totalTaxAmount", "合计税额", BigDecimal.class),
    TAX_AMOUNT("taxAmount", "增值税税额", BigDecimal.class),
    TAX_RATE("taxRate", "增值税税率", String.class),
    INVOICE_DATE("invoiceDate", "开票日期", Date.class),
    SALER_NAME("salerName", "开票方名称", String.class),
    SALER_TAX_NO("salerTaxNo", "开票方税号", String.class),
    FORM_NAME("formName", "发票联数", String.class),
    ELE_TICKET_NUM("eleTicketNumber", "电子客票号", String.class),
    ELECTRONIC_TICKET_NUM("electronicTicketNum", "电子客票号", String.class),
    ELE_TRAIN_TIME("trainTime", "乘车日期", Date.class),
    PURCHASER_NAME("purchaserName", "购方名称", String.class),
    DEPARTURE_STATION("departureStation", "出发站", String.class),
    DESTINATION_STATION("destinationStation", "目的站", String.class),
    PURCHASER_CREDIT_CODE("purchaserUnifiedSocialCreditCode", "购方税号", String.class),
    TIME_GET_ON("timeGetOn", "上车时间", String.class),
    TIME_GET_OFF("timeGetOff", "下车时间", String.class),
    PLACE("place", "所在地", String.class),
    MILEAGE("mileage", "打车里程", BigDecimal.class),
    PASSENGER_NAME("passengerName", "姓名", String.class),
    CUSTOMER_NAME("customerName", "姓名", String.class),
    TRAIN_NUM("trainNum", "车次", String.class),
    FLIGHT_NUM("flightNum", "航班号", String.class),
    CARRIER_DATE("carrierDate", "乘机日期", Date.class),
    STATION_GET_ON("stationGetOn", "开始行程", String.class),
    STATION_GET_OFF("stationGetOff", "结束行程", String.class),
    SEAT_GRADE("seat", "座位等级", String.class),
    SEAT_LEVEL("seatLevel", "座位等级", String.class),
    SEQUENCE_NO("printingSequenceNo", "打印序号", String.class),
    AIRPORT_CONSTRUCTION_FEE("airportConstructionFee", "机场建设费", BigDecimal.class),
    FUEL_SURCHARGE("fuelSurcharge", "燃油附加费", BigDecimal.class),
    INSURANCE_PREMIUM("insurancePremium", "保险费", BigDecimal.class),
    OTHER_TOTAL_TAX_AMOUNT("otherTotalTaxAmount", "其他税费", BigDecimal.class),
    PLACE_OF_DEPARTURE("placeOfDeparture", "开始行程", String.class),
    DESTINATION("destination", "结束行程", String.class),
    CUSTOMER_ID_NO("customerIdentityNum", "身份证号", String.class),
    TIME("time", "时间", String.class),
    ENTRANCE("entrance", "入口", String.class),
    EXIT("exit", "出口", String.class),
    TAXPAIDPROOF_NO("taxPaidProofNo", "完税证明号", String.class),
    BUYER_NAME("buyerName", "购方名称", String.class),
    BUYER_TAX_NO("buyerTaxNo", "纳税人识别号", String.class),
    TAX_AUTHORITY_NAME("taxAuthorityName", "税务机关", String.class),
    CUSTOM_DECLARATION_NO("customDeclarationNo", "缴款书号码", String.class),
    DEPT_NAME("deptName", "缴款单位一名称", String.class),
    SECOND_DEPT_NAME("secondDeptName", "缴款单位二名称", String.class),
    NUMBER("number", "收据号码", String.class),
    INVOICING_PARTY_CODE("invoicingPartyCode", "开票单位代码", String.class),
    INVOICING_PARTY_NAME("invoicingPartyName", "开票单位名称", String.class),
    PAYER_PARTY_CODE("payerPartyCode", "交款人代码", String.class),
    PAYER_PARTY_NAME("payerPartyName", "交款人名称", String.class),
    DUE_DATE("dueDate", "付款到期日期", Date.class),
    CURRENCY_NAME("currencyName", "币别", String.class),
    ATTACH_NAME("attachName", "附件名称", String.class),
    FILE_EXTENSION("fileExtension", "文件扩展名", String.class),
    CREATE_TIME("createTime", "采集时间", String.class),
    REMARK("remark", "备注", String.class),
    COVER_NO("coverNo", "封面编号", String.class),
    FILE_LABEL("fileLabel", "文件标签", String.class),
    ATTACH_TYPE("attachType", "文件类型", String.class),
    ;


    /**
     * Field key used to read the value, such as "invoiceNo"; it is also the string that
     * encryptField compares against.
     */
    private String number;
    private String name;
    /**
     * Raw Class naming the value's type: String, BigDecimal or Date in the constants above.
     */
    private Class clazz;


    ViewImageFieldEnum(String number, String name, Class clazz) {
        this.number = number;
        this.name = name;
        this.clazz = clazz;
    }

    /**
     * Returns TRUE only for the key "customerIdentityNum", and only when editFlag is false. A null
     * field returns FALSE without reading editFlag. A non-null field with a null editFlag throws
     * NullPointerException when the Boolean is unboxed.
     */
    public static final Boolean encryptField(String field, Boolean editFlag) {
        if (field != null && !editFlag) {
            switch (field) {
                case "customerIdentityNum":
                    return Boolean.TRUE;
                default:
                    return Boolean.FALSE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Fixed attachment columns in display order: name, extension, collection time.
     */
    public static ViewImageField[] getAttachViewFields() {
        return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{ATTACH_NAME, FILE_EXTENSION, CREATE_TIME});
    }

    /**
     * Cover view shows only the cover number and the collection time, the same CREATE_TIME key as
     * in the attachment list.
     */
    public static ViewImageField[] getCoverViewFields() {
        return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{COVER_NO, CREATE_TIME});
    }

    /**
     * Configured rows take priority over every hard-coded list. If the type has rows but none is
     * flagged view_show, parseViewFields returns an empty array, and the lists below are never
     * reached.
     */
    public static ViewImageField[] getInvoiceViewFields(Long invoiceType) {
        DynamicObject obj = InvoiceTypeService.getById(invoiceType);
        if (obj != null) {
            DynamicObjectCollection viewFields = obj.getDynamicObjectCollection("entryentity");
            if (viewFields != null && !viewFields.isEmpty()) {
                return parseViewFields(viewFields);
            }
        }
        // Each check calls equals on the enum code with the Long argument, so a null invoiceType
        // matches no branch and gets the default list at the end. The first matching branch wins,
        // so the order of these checks only matters if two codes are equal.
        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{INVOICE_CODE, INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, TIME_GET_ON, TIME_GET_OFF, PLACE, MILEAGE});
        }
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{PASSENGER_NAME, TRAIN_NUM, TOTAL_AMOUNT, INVOICE_DATE, STATION_GET_ON, STATION_GET_OFF, SEAT_GRADE, SEQUENCE_NO});
        }
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            // Electronic train tickets list ELE_TRAIN_TIME (travel date) apart from INVOICE_DATE,
            // and use the ELE_TICKET_NUM key. The electronic air list below uses
            // ELECTRONIC_TICKET_NUM instead.
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{INVOICE_NO, INVOICE_DATE, TRAIN_NUM, ELE_TRAIN_TIME, TOTAL_AMOUNT, INVOICE_AMOUNT, TAX_RATE, TOTAL_TAX_AMOUNT, ELE_TICKET_NUM, PURCHASER_NAME, PURCHASER_CREDIT_CODE});
        }
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{PASSENGER_NAME, TOTAL_AMOUNT, INVOICE_AMOUNT, AIRPORT_CONSTRUCTION_FEE, FUEL_SURCHARGE, INSURANCE_PREMIUM, OTHER_TOTAL_TAX_AMOUNT, INVOICE_DATE, PLACE_OF_DEPARTURE, DESTINATION, CUSTOMER_ID_NO});
        }
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{INVOICE_NO, INVOICE_DATE, TAX_RATE, TOTAL_AMOUNT, INVOICE_AMOUNT, TAX_AMOUNT, AIRPORT_CONSTRUCTION_FEE, FUEL_SURCHARGE, INSURANCE_PREMIUM, OTHER_TOTAL_TAX_AMOUNT, FLIGHT_NUM, CARRIER_DATE, ELECTRONIC_TICKET_NUM, PURCHASER_NAME, PURCHASER_CREDIT_CODE});
        }
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{TOTAL_AMOUNT});
        }
        if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{INVOICE_NO, INVOICE_DATE, DUE_DATE, CURRENCY_NAME, TOTAL_AMOUNT});
        }
        if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO, PLACE});
        }
        // Transport and boat invoices share one list, which reuses the station boarding and
        // alighting keys from the paper train ticket.
        if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO, INVOICE_DATE, STATION_GET_ON, STATION_GET_OFF});
        }
        if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO, INVOICE_DATE, TIME, PLACE, ENTRANCE, EXIT});
        }
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{TOTAL_AMOUNT, INVOICE_DATE, TAXPAIDPROOF_NO, BUYER_TAX_NO, TAX_AUTHORITY_NAME});
        }
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{TOTAL_TAX_AMOUNT, CUSTOM_DECLARATION_NO, INVOICE_DATE, DEPT_NAME, SECOND_DEPT_NAME});
        }
        if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{TOTAL_AMOUNT, NUMBER});
        }
        if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO, INVOICE_DATE, INVOICING_PARTY_CODE, INVOICING_PARTY_NAME, PAYER_PARTY_CODE, PAYER_PARTY_NAME});
        }
        // Both electric invoice types and the electronic toll invoice use the generic seller-based
        // list without INVOICE_CODE.
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, SALER_NAME, SALER_TAX_NO});
        }
        // Same as the electric list plus FORM_NAME (the invoice copy count).
        if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
            return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, SALER_NAME, SALER_TAX_NO, FORM_NAME});
        }
        // Fallback for any type not matched above: code, number, total, date and seller name and
        // tax number.
        return ViewImageField.fromEnumArray(new ViewImageFieldEnum[]{INVOICE_CODE, INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, SALER_NAME, SALER_TAX_NO});
    }

    /**
     * Turns configured rows into view fields, keeping the collection's order and skipping rows
     * whose "view_show" flag InvoiceTypeService.getBoolField reports as false.
     */
    private static ViewImageField[] parseViewFields(DynamicObjectCollection viewFields) {
        List<ViewImageField> result = new ArrayList<>();
        for (DynamicObject viewField : viewFields) {
            boolean isViewShow = InvoiceTypeService.getBoolField(viewField, "view_show");
            if (isViewShow) {
                // The key and label come from the row's "filed_no" and "filed_name" columns, and
                // the whole row is handed to ViewImageField with them.
                String fieldNo = viewField.getString("filed_no");
                String fieldName = viewField.getString("filed_name");
                result.add(new ViewImageField(fieldNo, fieldName, viewField));
            }
        }

        // Sizes the result to the kept rows, so three shown rows out of five give a three-element
        // array; no shown rows give a zero-length array rather than null.
        return result.toArray(new ViewImageField[]{});
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * Raw Class, matching the clazz field, so callers get no generic type checking on it.
     */
    public Class getClazz() {
        return clazz;
    }
}
