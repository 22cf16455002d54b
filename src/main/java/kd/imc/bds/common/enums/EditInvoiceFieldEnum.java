/*
 * Maps each input invoice type to the fields a user may edit on it, and describes each field by a
 * lookup key, a display label, a value class and a table column key. getEditFieldConfigs is the
 * entry point: it prefers the per-type field rows stored on the invoice type record and falls back
 * to the hard-coded lists in getInvoiceViewFields. In both paths each field becomes an
 * EditInvoiceFieldConfig that carries whether input is required. getByNumber resolves a key in two
 * passes, so the declaration order of the constants decides ties between constants that share a
 * key.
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
 * 不同类型发票 可能编辑字段
 */
public enum EditInvoiceFieldEnum {

    //发票代码
    INVOICE_CODE("invoiceCode", "发票代码", String.class, "invoice_code"),
    //发票号码
    INVOICE_NO("invoiceNo", "发票号码", String.class,"invoice_no"),
    //价税合计
    TOTAL_AMOUNT("totalAmount", "价税合计", BigDecimal.class,"total_amount"),
    //金额
    TOTAL_AMOUNT_1("totalAmount", "金额", BigDecimal.class,"total_amount_1"),
    //不含税金额
    INVOICE_AMOUNT("invoiceAmount", "不含税金额", BigDecimal.class,"invoice_amount"),
    //票价
    INVOICE_AMOUNT_1("invoiceAmount", "票价", BigDecimal.class,"invoice_amount_1"),
    //合计税额
    TOTAL_TAX_AMOUNT("totalTaxAmount", "合计税额", BigDecimal.class,"total_tax_amount"),
    //增值税额
    TAX_AMOUNT("taxAmount", "增值税税额", BigDecimal.class,"tax_amount"),
    //增值税税率
    TAX_RATE("taxRate", "增值税税率", String.class,"tax_rate"),
    //开票日期
    INVOICE_DATE("invoiceDate", "开票日期", Date.class,"invoice_date"),
    //乘车日期
    INVOICE_DATE_1("invoiceDate", "乘车日期", Date.class,"invoice_date_1"),
    //填发日期
    INVOICE_DATE_2("invoiceDate", "填发日期", Date.class,"invoice_date_2"),
    //乘船日期
    INVOICE_DATE_3("invoiceDate", "乘船日期", Date.class,"invoice_date_3"),
    //销方名称
    SALER_NAME("salerName", "销方名称", String.class,"saler_name"),
    //销方纳税识别号
    SALER_TAX_NO("salerTaxNo", "销方纳税识别号", String.class,"saler_tax_no"),
    //销方证件号
    SALER_TAX_NO_1("salerTaxNo", "销方证件号", String.class,"saler_tax_no_1"),
    //发票联数
    FORM_NAME("formName", "发票联数", String.class),
    //电子客票号
    ELE_TICKET_NUM("eleTicketNumber", "电子客票号", String.class,"ele_ticket_num"),
    //电子客票号
    ELECTRONIC_TICKET_NUM("electronicTicketNum", "电子客票号", String.class,"electronic_ticket_num"),
    //乘车日期
    ELE_TRAIN_TIME("trainTime", "乘车日期", Date.class,"train_time"),
    //购方名称
    PURCHASER_NAME("purchaserName", "购方名称", String.class,"purchaser_name"),
    //出发站
    DEPARTURE_STATION("departureStation", "出发站", String.class,"departure_station"),
    //目的站
    DESTINATION_STATION("destinationStation", "目的站", String.class,"destination_station"),
    //购方税号
    PURCHASER_CREDIT_CODE("purchaserUnifiedSocialCreditCode", "购方税号", String.class,"buyer_tax_no"),
    //上车时间
    TIME_GET_ON("timeGetOn", "上车时间", String.class,"time_get_on"),
    //下车时间
    TIME_GET_OFF("timeGetOff", "下车时间", String.class,"time_get_off"),
    //所在地
    PLACE("place", "所在地", String.class,"place"),
    //打车里程
    MILEAGE("mileage", "打车里程", BigDecimal.class,"mileage"),
    //姓名
    PASSENGER_NAME("passengerName", "姓名", String.class,"passenger_name"),
    //客户姓名
    CUSTOMER_NAME("customerName", "姓名", String.class,"customer_name"),
    //车次
    TRAIN_NUM("trainNum", "车次", String.class,"train_num"),
    //航班号
    FLIGHT_NUM("flightNum", "航班号", String.class,"flight_num"),
    //乘机日期
    ISSUE_DATE("issueDate", "乘机日期", Date.class,"issue_date"),
    //开始行程
    STATION_GET_ON("stationGetOn", "开始行程", String.class,"station_get_on"),
    //结束行程
    STATION_GET_OFF("stationGetOff", "结束行程", String.class,"station_get_off"),
    //身份证号
    CUSTOMER_ID_NO("customerIdNo", "身份证号", String.class,"customer_id_no"),
    //身份证号
    ID_NUMBER("idNumber", "身份证号", String.class,"id_number"),
    //业务类型
    BUSINESS_TYPE("businessType", "业务类型", String.class,"business_type"),
    //座位等级
    SEAT_GRADE("seatGrade", "座位等级", String.class,"seat_grade"),
    //舱位等级名称
    SEAT_GRADE_NAME("seatGradeName", "舱位等级名称", String.class,"seat_grade_name"),
    //席别
    SEAT_LEVEL("seatLevel", "席别", String.class,"seat_level"),
    //票号
    SEQUENCE_NO("sequenceNo", "票号", String.class,"sequence_no"),
    //印刷序列号
    PRINT_NO("printNum", "印刷序列号", String.class,"print_num"),
    //电子票号
    ETICKET_NO("eticketNo", "电子票号", String.class,"eticket_no"),
    //机场建设费
    AIRPORT_CONSTRUCTION_FEE("airportConstructionFee", "机场建设费", BigDecimal.class,"airport_construction_fee"),
    //民航发展基金
    AIRPORT_CONSTRUCTION_FEE_1("airportConstructionFee", "民航发展基金", BigDecimal.class,"airport_construction_fee1"),
    //燃油附加费
    FUEL_SURCHARGE("fuelSurcharge", "燃油附加费", BigDecimal.class,"fuel_surcharge"),
    //保险费
    INSURANCE_PREMIUM("insurancePremium", "保险费", BigDecimal.class,"insurance_premium"),
    //其他税费
    OTHER_TOTAL_TAX_AMOUNT("otherTotalTaxAmount", "其他税费", BigDecimal.class,"other_total_tax_amount"),
    //其他税费
    OTHER_AMOUNT("otherAmount", "其他税费", BigDecimal.class,"other_amount"),
    //开始行程
    PLACE_OF_DEPARTURE("placeOfDeparture", "开始行程", String.class,"place_of_departure"),
    //结束行程
    DESTINATION("destination", "结束行程", String.class,"destination"),
    //身份证号
    CUSTOMER_IDENTITY_NUM("customerIdentityNum", "身份证号", String.class,"customer_identity_num"),
    //时间
    TIME("time", "时间", String.class,"time"),
    //入口
    ENTRANCE("entrance", "入口", String.class,"entrance"),
    //出口
    EXIT("exit", "出口", String.class,"exit"),
    //完税证明号码
    TAXPAIDPROOF_NO("taxPaidProofNo", "完税证明号", String.class,"tax_paid_proof_no"),
    //购买方名称
    BUYER_NAME("buyerName", "购方名称", String.class,"buyer_name"),
    //购买方纳税人识别号
    BUYER_TAX_NO("buyerTaxNo", "纳税人识别号", String.class,"buyer_tax_no"),
    //购买方证件号
    BUYER_TAX_NO_1("buyerTaxNo", "购买方证件号", String.class,"buyer_tax_no_1"),
    //税务机关名称
    TAX_AUTHORITY_NAME("taxAuthorityName", "税务机关", String.class,"tax_authority_name"),
    //缴款书号码
    CUSTOM_DECLARATION_NO("customDeclarationNo", "缴款书号码", String.class,"custom_declaration_no"),
    //缴款单位一名称
    DEPT_NAME("deptName", "缴款单位一名称", String.class,"dept_name"),
    //缴款单位二名称
    SECOND_DEPT_NAME("secondDeptName", "缴款单位二名称", String.class,"second_dept_name"),
    //收据号码
    NUMBER("number", "收据号码", String.class,"number"),
    //开票单位代码
    INVOICING_PARTY_CODE("invoicingPartyCode", "开票单位代码", String.class,"invoicing_party_code"),
    //开票单位名称
    INVOICING_PARTY_NAME("invoicingPartyName", "开票单位名称", String.class,"invoicing_party_name"),
    //交款人代码
    PAYER_PARTY_CODE("payerPartyCode", "交款人代码", String.class,"payer_party_code"),
    //交款人名称
    PAYER_PARTY_NAME("payerPartyName", "交款人名称", String.class,"payer_party_name"),
    //付款到期日期
    DUE_DATE("dueDate", "付款到期日期", Date.class),
    //币别
    CURRENCY_NAME("currencyName", "币别", String.class),
    //币别
    CURRENCY("currency", "币别", String.class,"currency"),
    //填开单位
    FILLING_UNIT("fillingUnit", "填开单位", String.class,"filling_unit"),
    //附件名称
    ATTACH_NAME("attachName", "附件名称", String.class),
    //文件扩展名
    FILE_EXTENSION("fileExtension", "文件扩展名", String.class),
    //采集时间
    CREATE_TIME("createTime", "采集时间", String.class),
    // 备注
    REMARK("remark", "备注", String.class,"remark"),
    //封面编号
    COVER_NO("coverNo", "封面编号", String.class),
    //文件标签
    FILE_LABEL("fileLabel", "文件标签", String.class),
    //校验码后六位
    CHECK_CODE("checkCode", "校验码后六位", String.class, "check_code"),
    //国内国际标志
    INTERNATIONAL_FLAG("internationalFlag", "国内国际标志", String.class, "international_flag");

    /**
     * Lookup key, which several constants share, e.g. TOTAL_AMOUNT and TOTAL_AMOUNT_1 are both
     * "totalAmount"; isMustInputField and the second pass of getByNumber match on this value.
     */
    private String number;
    /**
     * Display label shown for the field; different constants with one key carry different labels,
     * such as 开票日期 versus 乘车日期 for "invoiceDate".
     */
    private String name;
    /**
     * Value type of the field (String, BigDecimal or Date here), handed unchanged into
     * EditInvoiceFieldConfig.
     */
    private Class clazz;
    /**
     * Column key of the field; stays null for constants built with the three-argument constructor,
     * and the first pass of getByNumber matches on it.
     */
    private String field;

    /**
     * Leaves field null; FORM_NAME, DUE_DATE, CURRENCY_NAME, ATTACH_NAME, FILE_EXTENSION,
     * CREATE_TIME, COVER_NO and FILE_LABEL use this form, so getFiled returns null for them.
     */
    EditInvoiceFieldEnum(String number, String name, Class clazz) {
        this.number = number;
        this.name = name;
        this.clazz = clazz;
    }
    /**
     * Full form used by most constants; field differs from number, e.g. "invoice_code" for key
     * "invoiceCode".
     */
    EditInvoiceFieldEnum(String number, String name, Class clazz,String field) {
        this.number = number;
        this.name = name;
        this.clazz = clazz;
        this.field = field;
    }

    /**
     * Returns a new array on every call, so callers may change it freely; branches are tested top
     * to bottom and the first code that equals invoiceType wins, and a type matching no branch
     * gets the six-field default at the end. Array order is the order later turned into configs.
     */
    public static EditInvoiceFieldEnum[] getInvoiceViewFields(Long invoiceType){
        // Comparing with code.equals(invoiceType) keeps a null invoiceType from reaching equals on
        // the argument; it just matches nothing here.
        if(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)){
            //增值税普通发票
            return new EditInvoiceFieldEnum[]{ INVOICE_CODE, INVOICE_NO,TOTAL_AMOUNT,INVOICE_DATE
                    ,SALER_NAME,SALER_TAX_NO,CHECK_CODE,INVOICE_AMOUNT,TOTAL_TAX_AMOUNT,BUYER_NAME,BUYER_TAX_NO};
        }else if(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
            //增值税专用发票
            return new EditInvoiceFieldEnum[]{ INVOICE_CODE, INVOICE_NO,TOTAL_AMOUNT,INVOICE_DATE
                    ,SALER_NAME,SALER_TAX_NO,INVOICE_AMOUNT,TOTAL_TAX_AMOUNT,BUYER_NAME,BUYER_TAX_NO};
        }else if(InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)) {
            //增值税普通发票（卷票）
            return new EditInvoiceFieldEnum[]{ INVOICE_CODE, INVOICE_NO,TOTAL_AMOUNT,INVOICE_DATE
                ,CHECK_CODE, SALER_NAME,SALER_TAX_NO,TOTAL_TAX_AMOUNT, BUYER_NAME,BUYER_TAX_NO};
        }else if(InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)) {
            //通用机打发票
            return new EditInvoiceFieldEnum[]{ INVOICE_CODE, INVOICE_NO,TOTAL_AMOUNT,INVOICE_DATE
                ,SALER_NAME,SALER_TAX_NO, BUYER_NAME,BUYER_TAX_NO};
        }else if(InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            //出租车票
            return new EditInvoiceFieldEnum[]{ INVOICE_CODE, INVOICE_NO,TOTAL_AMOUNT_1,INVOICE_DATE_1
                    ,TIME_GET_ON, TIME_GET_OFF,PLACE,MILEAGE};
        }else if(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            //火车票
            return new EditInvoiceFieldEnum[]{PASSENGER_NAME,TRAIN_NUM,TOTAL_AMOUNT,INVOICE_DATE
                    ,INVOICE_DATE_1,STATION_GET_ON,STATION_GET_OFF,CUSTOMER_ID_NO
                    ,BUSINESS_TYPE,SEAT_GRADE,SEQUENCE_NO};
        }else if(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            //电子客票
            return new EditInvoiceFieldEnum[]{INVOICE_NO,INVOICE_DATE,
                                BUSINESS_TYPE,DEPARTURE_STATION,DESTINATION_STATION,TRAIN_NUM,
                                ELE_TRAIN_TIME,SEAT_LEVEL, TOTAL_AMOUNT, INVOICE_AMOUNT_1, TAX_RATE,
                                TOTAL_TAX_AMOUNT,ELE_TICKET_NUM, ID_NUMBER, PASSENGER_NAME, PURCHASER_NAME, PURCHASER_CREDIT_CODE};
        }else if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            //航空运输电子客票行程单
            return new EditInvoiceFieldEnum[]{CUSTOMER_ID_NO,ETICKET_NO,PRINT_NO,
                                CUSTOMER_NAME,ISSUE_DATE, INVOICE_AMOUNT_1, TOTAL_AMOUNT, FILLING_UNIT, OTHER_AMOUNT,
                                PLACE_OF_DEPARTURE, DESTINATION, SEAT_GRADE,
                                SEAT_GRADE_NAME, AIRPORT_CONSTRUCTION_FEE, FUEL_SURCHARGE, INSURANCE_PREMIUM, FLIGHT_NUM, INTERNATIONAL_FLAG};
        }else if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            //电子发票（航空运输电子客票行程单）
            return new EditInvoiceFieldEnum[]{INTERNATIONAL_FLAG,INVOICE_NO,CUSTOMER_NAME, CUSTOMER_IDENTITY_NUM,INVOICE_DATE,
                                PLACE_OF_DEPARTURE, DESTINATION, FLIGHT_NUM, SEAT_GRADE,
                                TAX_RATE,TOTAL_AMOUNT, INVOICE_AMOUNT_1, TOTAL_TAX_AMOUNT, AIRPORT_CONSTRUCTION_FEE_1,
                                FUEL_SURCHARGE, INSURANCE_PREMIUM, OTHER_TOTAL_TAX_AMOUNT, FLIGHT_NUM, ISSUE_DATE,
                                ELECTRONIC_TICKET_NUM, PURCHASER_NAME, PURCHASER_CREDIT_CODE};
        }else if(InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            //其他发票
            return new EditInvoiceFieldEnum[]{INVOICE_CODE, INVOICE_NO,TOTAL_AMOUNT_1,REMARK};
        }else if(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
            //机动车销售统一发票
            return new EditInvoiceFieldEnum[]{INVOICE_CODE, INVOICE_NO,INVOICE_DATE,INVOICE_AMOUNT
                    ,TOTAL_TAX_AMOUNT,TOTAL_AMOUNT_1,BUYER_NAME,BUYER_TAX_NO,SALER_NAME,SALER_TAX_NO};
        }else if(InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            //二手车销售统一发票
            return new EditInvoiceFieldEnum[]{ INVOICE_CODE, INVOICE_NO,INVOICE_DATE,TOTAL_AMOUNT_1,BUYER_NAME
                    ,BUYER_TAX_NO_1,SALER_NAME,SALER_TAX_NO_1};
        }else if(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
            //境外电子发票
            return new EditInvoiceFieldEnum[]{ INVOICE_NO, INVOICE_DATE,TOTAL_AMOUNT,CURRENCY,BUYER_TAX_NO
                    ,BUYER_NAME,SALER_TAX_NO,SALER_NAME};
        }else if(InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
            //境外收款凭证
            return new EditInvoiceFieldEnum[]{ TOTAL_AMOUNT, CURRENCY,BUYER_TAX_NO
                    ,BUYER_NAME,SALER_TAX_NO,SALER_NAME};
        }else if(InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            //定额发票
            return new EditInvoiceFieldEnum[]{ TOTAL_AMOUNT,INVOICE_CODE, INVOICE_NO,PLACE};
        }else if(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
            //过路过桥费电子发票
            return new EditInvoiceFieldEnum[]{ TOTAL_AMOUNT, INVOICE_CODE,INVOICE_NO
                    ,CHECK_CODE,INVOICE_AMOUNT,INVOICE_DATE,TOTAL_TAX_AMOUNT,BUYER_NAME, BUYER_TAX_NO
                    ,SALER_NAME,SALER_TAX_NO};
        }else if(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
            //公路客运电子发票
            return new EditInvoiceFieldEnum[]{ TOTAL_AMOUNT, INVOICE_CODE,INVOICE_NO,INVOICE_DATE
                    ,STATION_GET_ON,STATION_GET_OFF, PASSENGER_NAME,CUSTOMER_ID_NO,CURRENCY, TIME };
        }else if(InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            //过路过桥费发票
            return new EditInvoiceFieldEnum[]{ TOTAL_AMOUNT_1, INVOICE_CODE,INVOICE_NO,INVOICE_DATE
                    ,TIME,PLACE,ENTRANCE,EXIT};
        }else if(InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            //电子完税证明
            return new EditInvoiceFieldEnum[]{ TOTAL_AMOUNT, INVOICE_DATE_2,TAXPAIDPROOF_NO,
                BUYER_TAX_NO,TAX_AUTHORITY_NAME};
        }else if(InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            //客运船票电子发票
            return new EditInvoiceFieldEnum[]{TOTAL_AMOUNT,INVOICE_CODE,INVOICE_NO,INVOICE_DATE_3
                    ,STATION_GET_ON,STATION_GET_OFF,PASSENGER_NAME,CURRENCY};
        }else if(InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            //海关缴款书
            return new EditInvoiceFieldEnum[]{TOTAL_AMOUNT_1,CUSTOM_DECLARATION_NO,INVOICE_DATE_2
                    ,DEPT_NAME,SECOND_DEPT_NAME};
        }else if(InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
            //通用电子发票
            return new EditInvoiceFieldEnum[]{INVOICE_CODE,INVOICE_NO,TOTAL_AMOUNT,
                    INVOICE_DATE,SALER_NAME,SALER_TAX_NO,TOTAL_TAX_AMOUNT,BUYER_NAME,BUYER_TAX_NO};
        }else if(InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            //铁路电子客票改退签注单
            return new EditInvoiceFieldEnum[]{TOTAL_AMOUNT,NUMBER};
        }else if(InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            //财政票据
            return new EditInvoiceFieldEnum[]{ TOTAL_AMOUNT, INVOICE_CODE,INVOICE_NO
                    ,INVOICE_DATE,INVOICING_PARTY_CODE,INVOICING_PARTY_NAME,PAYER_PARTY_CODE,PAYER_PARTY_NAME};
        }else if(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) ||InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            //电子发票（普通发票、专用发票）
            return new EditInvoiceFieldEnum[]{INVOICE_NO,TOTAL_AMOUNT,INVOICE_DATE,INVOICE_AMOUNT,TOTAL_TAX_AMOUNT,BUYER_NAME
                ,BUYER_TAX_NO,SALER_NAME,SALER_TAX_NO};
        }else if(InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)||InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)) {
            //二手车，机动车销售统一发票
            return new EditInvoiceFieldEnum[]{INVOICE_NO,TOTAL_AMOUNT,INVOICE_DATE,INVOICE_AMOUNT,TOTAL_TAX_AMOUNT,
                                            BUYER_NAME,BUYER_TAX_NO, SALER_NAME,SALER_TAX_NO};
        }else if(InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
            //过路过桥费票
            return new EditInvoiceFieldEnum[]{INVOICE_NO,TOTAL_AMOUNT,INVOICE_DATE,INVOICE_AMOUNT,TOTAL_TAX_AMOUNT};
        }else{
            //默认的编辑栏位
            return new EditInvoiceFieldEnum[]{INVOICE_CODE,INVOICE_NO,TOTAL_AMOUNT,INVOICE_DATE,SALER_NAME,SALER_TAX_NO};
        }
    }

    /**
     * Resolves the editable fields for one invoice type, with a per-type record taking precedence
     * over the built-in lists. If that record has at least one entry row, the result comes only
     * from those rows, so a record whose rows all lack can_edit yields an empty list and does not
     * fall back to the defaults.
     */
    public static List<EditInvoiceFieldConfig> getEditFieldConfigs(Long invoiceType) {
        // Loads the invoice type record by id; a missing record returns null and leads to the
        // built-in lists.
        DynamicObject obj = InvoiceTypeService.getById(invoiceType);
        if(obj!=null){
            DynamicObjectCollection entryFields = obj.getDynamicObjectCollection("entryentity");
            // A null or empty entry collection counts as not configured, and the enum defaults are
            // used instead.
            if(entryFields != null && !entryFields.isEmpty()){
                return parseEditFieldConfigs(entryFields);
            }
        }
        // Fallback path: required flags here come from isMustInputField rather than from stored
        // data.
        EditInvoiceFieldEnum[] enums = getInvoiceViewFields(invoiceType);
        return convertEnumsToConfigs(enums, invoiceType);
    }

    /**
     * Builds one config per editable row, keeping row order. The required flag is read straight
     * from edit_not_empty, so isMustInputField plays no part on this path.
     */
    private static List<EditInvoiceFieldConfig> parseEditFieldConfigs(DynamicObjectCollection entryFields){
        List<EditInvoiceFieldConfig> configs = new ArrayList<>();
        for (DynamicObject field : entryFields) {
            // Rows without can_edit set are skipped entirely and produce no config.
            boolean canEdit = InvoiceTypeService.getBoolField(field,"can_edit");
            if (!canEdit) {
                continue;
            }
            // filed_no is the field key; it feeds getByNumber when no column key is stored.
            String filedNo = field.getString("filed_no");
            String filedName = field.getString("filed_name");
            String filedType = field.getString("filed_type");
            boolean editNotEmpty = InvoiceTypeService.getBoolField(field, "edit_not_empty");
            String editField = field.getString("edit_field");
            String tableField;
            // A non-empty edit_field on the row overrides any column key the enum would give.
            if(editField != null && !editField.isEmpty()){
                tableField = editField;
            } else {
                // Example: filed_no "invoiceDate" with empty edit_field matches no column key in
                // the first pass, then the number pass returns INVOICE_DATE, giving column
                // "invoice_date".
                EditInvoiceFieldEnum matchEnum = getByNumber(filedNo);
                // Falls back to the raw filed_no only when no constant matches; a matched constant
                // without a column key, such as FORM_NAME for "formName", gives a null tableField.
                tableField = matchEnum != null ? matchEnum.getFiled() : filedNo;
            }
            // The stored type text is turned into a Class by ViewImageField.resolveClass; the row
            // itself carries no Class object.
            Class clazz = ViewImageField.resolveClass(filedType);
            configs.add(new EditInvoiceFieldConfig(filedNo, filedName, clazz, tableField, editNotEmpty));
        }
        return configs;
    }

    /**
     * Turns a built-in field list into configs in array order, one per element; a field that
     * appears twice in the array produces two configs.
     */
    private static List<EditInvoiceFieldConfig> convertEnumsToConfigs(EditInvoiceFieldEnum[] enums, Long invoiceType){
        // Initial capacity 8 is only a sizing hint; longer lists such as the air ticket ones
        // simply grow the list.
        List<EditInvoiceFieldConfig> configs = new ArrayList<>(8);
        for (EditInvoiceFieldEnum e : enums) {
            // Required is decided by the shared key, not the constant, so variants such as
            // TOTAL_AMOUNT_1 or INVOICE_DATE_1 are required exactly when their base key is.
            boolean mustInput = isMustInputField(e.getNumber(), invoiceType);
            configs.add(new EditInvoiceFieldConfig(e.getNumber(), e.getName(), e.getClazz(), e.getFiled(), mustInput));
        }
        return configs;
    }

    /**
     * Decides from the key and invoice type alone whether a built-in field must be filled. Example
     * for a taxi invoice: INVOICE_CODE, INVOICE_NO, TOTAL_AMOUNT_1 and INVOICE_DATE_1 come out
     * required, while TIME_GET_ON, TIME_GET_OFF, PLACE and MILEAGE do not.
     */
    private static boolean isMustInputField(String fieldNumber, Long invoiceType){
        // For the two overseas types only the amount is required; buyer name, invoice number and
        // date are optional there even though they are in the list.
        if(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType) ||
            InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)){
            return "totalAmount".equals(fieldNumber);
        }
        // For every other type any field whose key is listed below is required; a key not used by
        // the type's list has no effect.
        return "invoiceCode".equals(fieldNumber)
            || "invoiceNo".equals(fieldNumber)
            || "totalAmount".equals(fieldNumber)
            || "invoiceDate".equals(fieldNumber)
            || "taxPaidProofNo".equals(fieldNumber)
            || "electronicTicketNum".equals(fieldNumber)
            || "eleTicketNumber".equals(fieldNumber)
            || "customDeclarationNo".equals(fieldNumber)
            || "eticketNo".equals(fieldNumber)
            || "printNum".equals(fieldNumber)
            || "sequenceNo".equals(fieldNumber)
            || "buyerName".equals(fieldNumber)
            || "taxAuthorityName".equals(fieldNumber)
            || ("buyerTaxNo".equals(fieldNumber) && InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType));
    }

    /**
     * Finds a constant by column key first and by lookup key second, returning the first match in
     * declaration order, or null for a null or unknown key. Example: "buyer_tax_no" returns
     * PURCHASER_CREDIT_CODE, which is declared before BUYER_TAX_NO and has the same column key.
     */
    public static EditInvoiceFieldEnum getByNumber(String key){
        if(key == null){
            return null;
        }
        for (EditInvoiceFieldEnum e : EditInvoiceFieldEnum.values()) {
            // Constants with a null field cannot match here because the key is non-null, so they
            // are only reachable through the second pass.
            if(key.equals(e.field)){
                return e;
            }
        }
        // Number pass: "totalAmount" returns TOTAL_AMOUNT, never TOTAL_AMOUNT_1, since
        // TOTAL_AMOUNT is declared first; reordering constants changes these results.
        for (EditInvoiceFieldEnum e : EditInvoiceFieldEnum.values()) {
            if(e.number.equals(key)){
                return e;
            }
        }
        return null;
    }

    /**
     * Turns a comma-separated key list into constants, keeping input order and duplicates. The
     * argument must be non-null, since split is called on it directly.
     */
    private static EditInvoiceFieldEnum[] parseEditFields(String editFields){
        // String.split drops trailing empty tokens, and an inner empty token trims to "" and
        // matches no constant, so both vanish from the result.
        String[] parts = editFields.split(",");
        List<EditInvoiceFieldEnum> list = new ArrayList<>();
        for (String part : parts) {
            EditInvoiceFieldEnum e = EditInvoiceFieldEnum.getByNumber(part.trim());
            // Unknown keys are dropped silently rather than reported, so the result can be shorter
            // than the input, down to an empty array.
            if(e!=null){
                list.add(e);
            }
        }
        // Passing a zero-length array lets toArray allocate one of the exact size with the enum
        // component type.
        return list.toArray(new EditInvoiceFieldEnum[0]);
    }

    /**
     * Lookup key, not unique across constants.
     */
    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Class getClazz() {
        return clazz;
    }

    /**
     * Returns the column key, which is null for the constants built without one; callers using it
     * as a column must allow for that.
     */
    public String getFiled() {
        return field;
    }
}
