/*
 * Models the invoice types as a fixed set of instances that works like an enum. Each instance
 * pairs a Long code, a Chinese display name and a string awsCode. Lookups and flag checks first
 * ask InvoiceTypeService for a base-data record, by awsCode through getByCode or by code through
 * getById. They fall back to the built-in constants only when no record exists. A record is turned
 * into a fresh instance by inputInvoiceTypeEnum, so a returned object may not be one of the
 * constants: compare by getCode, not by identity.
 */
package kd.imc.bds.common.constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.service.InvoiceTypeService;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * The constructor is private, so the only instances are the constants below and those that
 * inputInvoiceTypeEnum builds; equals is not overridden, so two instances with the same code are
 * still different objects.
 */
public final class InputInvoiceTypeEnum {
    /**
     * Empty or unmatched awsCodes map to code 0, so with no base data getInvoiceType("xyz") goes
     * through getInvoiceTypeByAwsType to 0L and ends on this constant.
     */
    public static final InputInvoiceTypeEnum ALL_INVOICE = new InputInvoiceTypeEnum(0L, "全部", "");
    public static final InputInvoiceTypeEnum ORDINARY_ELECTRON = new InputInvoiceTypeEnum(961634333825754112L, "电子普通发票", "1");
    public static final InputInvoiceTypeEnum SPECIAL_ELECTRON = new InputInvoiceTypeEnum(961639304377984000L, "电子专用发票", "2");
    public static final InputInvoiceTypeEnum ELECTRIC_ORDINARY = new InputInvoiceTypeEnum(1376129501813207040L, "全电普票", "26");
    public static final InputInvoiceTypeEnum ELECTRIC_SPECIAL = new InputInvoiceTypeEnum(1376129725579325440L, "全电专票", "27");
    public static final InputInvoiceTypeEnum AIR_ELE_INVOICE = new InputInvoiceTypeEnum(1715266493832248320L, "数电票（航空运输电子客票)", "28");
    public static final InputInvoiceTypeEnum TRAIN_ELE_INVOICE = new InputInvoiceTypeEnum(1715267177252499456L, "数电票（铁路电子客票)", "29");
    public static final InputInvoiceTypeEnum MOTOR_ELE_INVOICE = new InputInvoiceTypeEnum(2236268408490588160L, "数电发票（机动车销售统一发票）", "83");
    public static final InputInvoiceTypeEnum USEDCAR_ELE_INVOICE = new InputInvoiceTypeEnum(2244330301583007744L, "数电发票（二手车销售统一发票）", "84");
    public static final InputInvoiceTypeEnum TOLL_ELE_INVOICE = new InputInvoiceTypeEnum(2329887806995941376L, "数电发票（通行费发票）", "72");
    public static final InputInvoiceTypeEnum ORDINARY_PAPER = new InputInvoiceTypeEnum(961639799666521088L, "纸质普通发票", "3");
    public static final InputInvoiceTypeEnum SPECIAL_PAPER = new InputInvoiceTypeEnum(961640097369875456L, "纸质专用发票", "4");
    public static final InputInvoiceTypeEnum ORDINARY_ROLL = new InputInvoiceTypeEnum(961640365939504128L, "普通纸质卷票", "5");
    public static final InputInvoiceTypeEnum TOLL_ELECTRON = new InputInvoiceTypeEnum(961642468384760832L, "通行费电子发票", "15");
    public static final InputInvoiceTypeEnum GENERAL_PAPER = new InputInvoiceTypeEnum(961640584051745792L, "通用机打纸质发票", "7");
    public static final InputInvoiceTypeEnum GENERAL_ELECTRON = new InputInvoiceTypeEnum(1064297140039193600L, "通用机打电子发票", "23");
    public static final InputInvoiceTypeEnum MOTOR_INVOICE = new InputInvoiceTypeEnum(961641829533496320L, "机动车销售发票", "12");
    public static final InputInvoiceTypeEnum USEDCAR_INVOICE = new InputInvoiceTypeEnum(961641980209718272L, "二手车销售发票", "13");
    public static final InputInvoiceTypeEnum TRAIN_INVOICE = new InputInvoiceTypeEnum(961640926684439552L, "火车/高铁票", "9");
    public static final InputInvoiceTypeEnum AIR_INVOICE = new InputInvoiceTypeEnum(961641064953820160L, "飞机行程单", "10");
    public static final InputInvoiceTypeEnum TRANSPORT_INVOICE = new InputInvoiceTypeEnum(961642651029877760L, "公路汽车票", "16");
    public static final InputInvoiceTypeEnum BOAT_INVOICE = new InputInvoiceTypeEnum(961642939052733440L, "轮船票", "20");
    public static final InputInvoiceTypeEnum TAXI_INVOICE = new InputInvoiceTypeEnum(961640786812744704L, "出租车票", "8");
    public static final InputInvoiceTypeEnum QUOTA_INVOICE = new InputInvoiceTypeEnum(961642274356212736L, "定额发票", "14");
    public static final InputInvoiceTypeEnum ROAD_BRIDGE = new InputInvoiceTypeEnum(961642798694589440L, "过路桥费发票", "17");
    public static final InputInvoiceTypeEnum TAX_PROOF = new InputInvoiceTypeEnum(1153677132925255680L, "完税证明", "19");
    public static final InputInvoiceTypeEnum HGJKS = new InputInvoiceTypeEnum(961643098478273536L, "海关缴款书", "21");
    public static final InputInvoiceTypeEnum TRAIN_REFUND = new InputInvoiceTypeEnum(1289853151331127296L, "火车票退票凭证", "24");
    public static final InputInvoiceTypeEnum FINANCIAL_INVOICE = new InputInvoiceTypeEnum(1289853364628262912L, "财政电子票据", "25");
    public static final InputInvoiceTypeEnum OVERSEA_INVOICE = new InputInvoiceTypeEnum(1508663424216008704L, "海外发票", "30");
    public static final InputInvoiceTypeEnum OVERSEA_RECEIPT = new InputInvoiceTypeEnum(2168285752805485568L, "海外收据", "31");
    public static final InputInvoiceTypeEnum WITHHOLDING = new InputInvoiceTypeEnum(1976201167029761024L, "增值税代扣代缴完税凭证", "47");
    public static final InputInvoiceTypeEnum OTHER_INVOICE = new InputInvoiceTypeEnum(961641254855173120L, "其他票", "11");
    /**
     * code is the value passed to getById and compared in every fallback scan; awsCode is the
     * string matched by getByCode and by the scan in getInvoiceTypeByAwsType.
     */
    private final Long code;
    private final String name;
    private final String awsCode;
    /**
     * Scans over this list return the first match in insertion order, so an earlier entry wins
     * over a later one with the same code or awsCode.
     */
    private static final List<InputInvoiceTypeEnum> ALL_VALUES;

    static {
        // The static block relies on every constant above already being initialised in textual
        // order; adding a new type needs both a declaration and an add call here, or the scans
        // will not see it.
        List<InputInvoiceTypeEnum> list = new ArrayList<>(32);
        list.add(ALL_INVOICE);
        list.add(ORDINARY_ELECTRON);
        list.add(SPECIAL_ELECTRON);
        list.add(ELECTRIC_ORDINARY);
        list.add(ELECTRIC_SPECIAL);
        list.add(AIR_ELE_INVOICE);
        list.add(TRAIN_ELE_INVOICE);
        list.add(MOTOR_ELE_INVOICE);
        list.add(USEDCAR_ELE_INVOICE);
        list.add(TOLL_ELE_INVOICE);
        list.add(ORDINARY_PAPER);
        list.add(SPECIAL_PAPER);
        list.add(ORDINARY_ROLL);
        list.add(TOLL_ELECTRON);
        list.add(GENERAL_PAPER);
        list.add(GENERAL_ELECTRON);
        list.add(MOTOR_INVOICE);
        list.add(USEDCAR_INVOICE);
        list.add(TRAIN_INVOICE);
        list.add(AIR_INVOICE);
        list.add(TRANSPORT_INVOICE);
        list.add(BOAT_INVOICE);
        list.add(TAXI_INVOICE);
        list.add(QUOTA_INVOICE);
        list.add(ROAD_BRIDGE);
        list.add(TAX_PROOF);
        list.add(HGJKS);
        list.add(TRAIN_REFUND);
        list.add(FINANCIAL_INVOICE);
        list.add(OVERSEA_INVOICE);
        list.add(OVERSEA_RECEIPT);
        list.add(WITHHOLDING);
        list.add(OTHER_INVOICE);
        // Wrapped so callers of values() cannot change the shared list that every lookup scans.
        ALL_VALUES = Collections.unmodifiableList(list);
    }
    
    private InputInvoiceTypeEnum(Long code, String name, String awsCode) {
        this.code = code;
        this.name = name;
        this.awsCode = awsCode;
    }
    
    /**
     * Stands in for an enum's values(); it returns the same shared read-only list on every call.
     */
    public static List<InputInvoiceTypeEnum> values() {
        return ALL_VALUES;
    }
    
    public Long getCode() {
        return this.code;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getAwsCode() {
        return this.awsCode;
    }
    
    /**
     * Resolution order: a record found by awsCode; then, for a digit string, a record found by id;
     * then getInvoiceTypeByAwsType followed by getInvoiceType(Long). With no records, "26" skips
     * both lookups, maps to ELECTRIC_ORDINARY's code and returns that constant.
     */
    public static InputInvoiceTypeEnum getInvoiceType(String awsType) {
        DynamicObject obj = InvoiceTypeService.getByCode(awsType);
        if(obj != null){
            return inputInvoiceTypeEnum(obj);
        }
        //判断是否number能直接转换成long
        if(StringUtils.isNumeric(awsType)){
            long type = Long.parseLong(awsType);
            obj = InvoiceTypeService.getById(type);
            if(obj!=null){
                return inputInvoiceTypeEnum(obj);
            }
        }
        //基础资料中没有数据时按枚举映射
        Long invoiceType = getInvoiceTypeByAwsType(awsType);
        return getInvoiceType(invoiceType);
    }
    
    /**
     * A record found by id wins and comes back as a new instance; otherwise the constants are
     * scanned, and null is returned when none has this code.
     */
    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        DynamicObject obj = InvoiceTypeService.getById(code);
        if(obj != null){
            return inputInvoiceTypeEnum(obj);
        }
        for(InputInvoiceTypeEnum invoiceType : values()) {
            if(invoiceType.getCode().equals(code)) {
                return invoiceType;
            }
        }
        return null;
    }
    
    /**
     * Three tiers decide. A non-empty bds_config value isElectricInvoice alone decides, via
     * BdsConfigContant.containKey on the code as text (a null code becomes "null"). Otherwise the
     * record's sys_recog_type flag decides, and only then the hard-coded list.
     */
    public static boolean isElectricInvoice(Long code){
        String electricType = ImcConfigUtil.getValue("bds_config", "isElectricInvoice");
        if (StringUtils.isNotEmpty(electricType)) {
            return BdsConfigContant.containKey(code + "", electricType);
        }
        DynamicObject obj = InvoiceTypeService.getById(code);
        if(obj != null){
            return InvoiceTypeService.getBoolField(obj,"sys_recog_type");
        }
        // The fallback counts 13 types as electronic, including OTHER_INVOICE and
        // FINANCIAL_INVOICE; code 0 and the paper, roll and ticket types give false.
        return ORDINARY_ELECTRON.code.equals(code) || SPECIAL_ELECTRON.code.equals(code) || GENERAL_ELECTRON.code
                .equals(code) || FINANCIAL_INVOICE.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code)
                || ELECTRIC_SPECIAL.code.equals(code)|| AIR_ELE_INVOICE.code.equals(code)
                || TRAIN_ELE_INVOICE.code.equals(code)|| TOLL_ELECTRON.code.equals(code)
                || OTHER_INVOICE.code.equals(code) || MOTOR_ELE_INVOICE.code.equals(code)
                || USEDCAR_ELE_INVOICE.code.equals(code) || TOLL_ELE_INVOICE.code.equals(code);
    }

    /**
     * 是否需要校验
     */
    public static Boolean needCheck(Long code) {
        // The record's need_check flag wins; only types without a record use the fixed list below.
        DynamicObject obj = InvoiceTypeService.getById(code);
        if(obj != null){
            return InvoiceTypeService.getBoolField(obj,"need_check");
        }
        // The fallback list leaves out MOTOR_ELE_INVOICE, USEDCAR_ELE_INVOICE and
        // TOLL_ELE_INVOICE.
        return SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code)
                || MOTOR_INVOICE.code.equals(code) ||  TOLL_ELECTRON.code.equals(code)
                || USEDCAR_INVOICE.code.equals(code) || (ORDINARY_ELECTRON.code
                .equals(code)) || (ORDINARY_PAPER.code.equals(code)) || (ORDINARY_ROLL.code.equals(code))
                || ELECTRIC_SPECIAL.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code)
                || AIR_ELE_INVOICE.code.equals(code) || TRAIN_ELE_INVOICE.code.equals(code);
    }

    /**
     * 是否需要校验发票代码和号码
     */
    public static Boolean containCodeAndNo(Long code) {
        // Unlike the other checks, there is no base-data lookup here, so the answer comes only
        // from this list and any code outside it gives false.
        return SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code)
                || MOTOR_INVOICE.code.equals(code) ||  TOLL_ELECTRON.code.equals(code)
                || USEDCAR_INVOICE.code.equals(code) || (ORDINARY_ELECTRON.code
                .equals(code)) || (ORDINARY_PAPER.code.equals(code)) || (ORDINARY_ROLL.code.equals(code))
                || ELECTRIC_SPECIAL.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code)
                || TAXI_INVOICE.code.equals(code) || AIR_ELE_INVOICE.code.equals(code)
                || GENERAL_ELECTRON.code.equals(code) || TRAIN_ELE_INVOICE.code.equals(code)
                || GENERAL_PAPER.code.equals(code) || TRANSPORT_INVOICE.code.equals(code)
                || QUOTA_INVOICE.code.equals(code) || ROAD_BRIDGE.code.equals(code)
                || BOAT_INVOICE.code.equals(code);
    }

    /**
     * 是否可以生成pdf的发票类型
     */
    public static Boolean canGeneratePdf(Long code) {
        // The record's can_generate_pdf flag wins; the fallback allows only paper and electronic
        // ordinary and special invoices and TOLL_ELECTRON.
        DynamicObject obj = InvoiceTypeService.getById(code);
        if(obj != null){
            return InvoiceTypeService.getBoolField(obj,"can_generate_pdf");
        }
        return ORDINARY_PAPER.getCode().equals(code) || ORDINARY_ELECTRON.getCode().equals(code)
                || TOLL_ELECTRON.getCode().equals(code) || SPECIAL_PAPER.getCode().equals(code) || SPECIAL_ELECTRON.getCode().equals(code);
    }
    
    /**
     * Reverse of getInvoiceTypeByAwsType: it takes any object whose text parses as a Long. Null or
     * blank input gives "", and non-numeric text makes parseLong throw NumberFormatException. The
     * record's non-empty number is preferred, then the constant's awsCode. With no records,
     * ALL_INVOICE's code gives "" because its awsCode is empty.
     */
    public static String getAwsType(Object invoiceType) {
        if(invoiceType != null && !StringUtils.isBlank(invoiceType.toString())) {
            Long type = Long.parseLong(invoiceType.toString());
            //先查基础资料
            DynamicObject obj = InvoiceTypeService.getById(type);
            if(obj!=null){
                String number = obj.getString("number");
                if(StringUtils.isNotEmpty(number)){
                    return number;
                }
            }
            for(InputInvoiceTypeEnum typeEnum : values()) {
                if(typeEnum.code.equals(type)) {
                    return typeEnum.awsCode;
                }
            }
            // An unknown id comes back as its own text rather than as an error or an empty string.
            return invoiceType.toString();
        }else {
            return "";
        }
    }
    
    /**
     * Order: empty gives 0; a record found by awsCode gives its invoice_type field; then the
     * constants' awsCodes; then, for a digit string, a record or constant with that id; otherwise
     * 0. Because awsCodes are checked before ids, "26" always means ELECTRIC_ORDINARY and never id
     * 26.
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        if(StringUtils.isEmpty(awsType)){
            return 0L;
        }
        //aws类型映射基础资料code
        DynamicObject obj = InvoiceTypeService.getByCode(awsType);
        if(obj!=null){
            return obj.getLong("invoice_type");
        }
        for(InputInvoiceTypeEnum typeEnum : values()) {
            if(typeEnum.awsCode.equals(awsType)) {
                return typeEnum.code;
            }
        }
        //判断是否number能直接转换成long
        if(StringUtils.isNumeric(awsType)){
            long type = Long.parseLong(awsType);
            obj = InvoiceTypeService.getById(type);
            if(obj!=null){
                return obj.getLong("invoice_type");
            }
            // The record lookup inside getInvoiceType repeats the one just done, so here it in
            // effect scans the constants; a miss returns 0 instead of null.
            InputInvoiceTypeEnum matchedEnum = getInvoiceType(type);
            return matchedEnum != null ? matchedEnum.getCode(): 0L;
        }
        return 0L;
    }
    /**
     * Builds a new instance from the record's invoice_type, name and number fields on every call,
     * with no caching; a null record gives null.
     */
    public static InputInvoiceTypeEnum inputInvoiceTypeEnum(DynamicObject obj) {
        InputInvoiceTypeEnum typeEnum = null;
        if(obj!=null){
            typeEnum = new InputInvoiceTypeEnum(obj.getLong("invoice_type"),obj.getString("name"),obj.getString("number"));
        }
        return typeEnum;
    }
}
