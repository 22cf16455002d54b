/*
 * Supplies the preview screen with the list of fields to show for an invoice type, plus its icon
 * URL and its list identifier, each looked up by a numeric type id. Per-type field lists are built
 * once in a static block as unmodifiable lists of FileInfoBean. getInvoiceField first asks
 * InvoiceTypeService for a configured row set on that type and parses its visible rows with
 * parseViewFieldConfigs, and falls back to the built-in list only when that yields nothing.
 * encryptField and AMOUNT_FIELD_LIST are separate helpers that tell callers which keys need
 * display encryption and which hold money amounts.
 */
package kd.imc.bds.common.preview;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bds.common.service.InvoiceTypeService;

public class InvoiceCollectField {

    /**
     * Maps an invoice type id to a CSS background-image value for a 56x56 icon; getIconUrl reads
     * it, and an id with no entry gives null.
     */
    protected static final Map<Long, String> ICON_MAP = new HashMap(19);

    static {
        ICON_MAP.put(961634333825754112L, "url(\"icons/pc/other/fpy_ptdzfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961639304377984000L, "url(\"icons/pc/other/fpy_zpdzfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961639799666521088L, "url(\"icons/pc/other/fpy_ptzzfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961640097369875456L, "url(\"icons/pc/other/fpy_zyzzfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961640365939504128L, "url(\"icons/pc/other/fpy_ptzzjp_56_56.png?v=1.0\")");
        ICON_MAP.put(961640584051745792L, "url(\"icons/pc/other/fpy_tyjdzzfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961640786812744704L, "url(\"icons/pc/other/fpy_dsp_56_56.png?v=1.0\")");
        ICON_MAP.put(961640926684439552L, "url(\"icons/pc/other/fpy_hcp_56_56.png?v=1.0\")");
        ICON_MAP.put(961641064953820160L, "url(\"icons/pc/other/fpy_fjp_56_56.png?v=1.0\")");
        ICON_MAP.put(961641254855173120L, "url(\"icons/pc/other/fpy_qt_56_56.png?v=1.0\")");
        ICON_MAP.put(961641829533496320L, "url(\"icons/pc/other/fpy_jdcfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961641980209718272L, "url(\"icons/pc/other/fpy_esc_56_56.png?v=1.0\")");
        ICON_MAP.put(961642274356212736L, "url(\"icons/pc/other/fpy_defp_56_56.png?v=1.0\")");
        ICON_MAP.put(961642468384760832L, "url(\"icons/pc/other/fpy_txffp_56_56.png?v=1.0\")");
        ICON_MAP.put(961642651029877760L, "url(\"icons/pc/other/fpy_kyfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961642798694589440L, "url(\"icons/pc/other/fpy_glgqf_56_56.png?v=1.0\")");
        ICON_MAP.put(1153677132925255680L, "url(\"icons/pc/other/fpy_wszm_56_56.png?v=1.0\")");
        ICON_MAP.put(961642939052733440L, "url(\"icons/pc/other/fpy_lcp_56_56.png?v=1.0\")");
        ICON_MAP.put(1064297140039193600L, "url(\"icons/pc/other/fpy_tyjddzfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961643098478273536L, "url(\"icons/pc/other/fpy_wszm_56_56.png?v=1.0\")");

        // These two ids reuse icons already mapped above: 1289853151331127296L gets the same file
        // as 961640926684439552L, and 1289853364628262912L the same as 1064297140039193600L.
        ICON_MAP.put(1289853151331127296L, "url(\"icons/pc/other/fpy_hcp_56_56.png?v=1.0\")");
        ICON_MAP.put(1289853364628262912L, "url(\"icons/pc/other/fpy_tyjddzfp_56_56.png?v=1.0\")");

    }

    /**
     * Maps an invoice type id to a list identifier string, exposed by getInvoicemap; some ids that
     * have an icon or a built-in field list here, such as 961643098478273536L, have no entry in
     * this map.
     */
    protected static final Map<Long, String> invoiceMap = new HashMap(19);

    static{
        invoiceMap.put(961634333825754112L, "ele_ordinary_list");
        invoiceMap.put(961639304377984000L, "ele_special_list");
        invoiceMap.put(961639799666521088L, "ordinary_list");
        invoiceMap.put(961640097369875456L, "special_list");
        invoiceMap.put(961640365939504128L, "roll_ordinary_list");
        invoiceMap.put(961640584051745792L, "general_machine_list");
        invoiceMap.put(961640786812744704L, "taxi_list");
        invoiceMap.put(961640926684439552L, "train_list");
        invoiceMap.put(961641064953820160L, "air_list");
        invoiceMap.put(961641254855173120L, "other_list");
        invoiceMap.put(961641829533496320L, "motorvehicle_list");
        invoiceMap.put(961641980209718272L, "usedcar_list");
        invoiceMap.put(961642274356212736L, "quota_list");
        invoiceMap.put(961642468384760832L, "toll_list");
        invoiceMap.put(961642651029877760L, "highway_bus_list");
        invoiceMap.put(961642798694589440L, "road_bridge_list");
        invoiceMap.put(1153677132925255680L, "tax_paid_proof_list");
        invoiceMap.put(961642939052733440L, "boat_list");
        invoiceMap.put(1064297140039193600L, "general_ele_list");
    }

    /**
     * 普票-电子
     */
    private static final List<FileInfoBean> ORDINARY_ELECTRON_SHOW_INFO;

    /**
     * 专票-电子
     */
    private static final List<FileInfoBean> SPECIAL_ELECTRON_SHOW_INFO;

    /**
     * 普票--纸质
     */
    private static final List<FileInfoBean> ORDINARY_PAPER_SHOW_INFO;

    /**
     * 专票-纸质
     */
    private static final List<FileInfoBean> SPECIAL_PAPER_SHOW_INFO;

    /**
     * 普票-卷票
     */
    private static final List<FileInfoBean> ORDINARY_ROLL_SHOW_INFO;

    /**
     * 通用机打发票-纸质
     */
    private static final List<FileInfoBean> GENERAL_PAPER_SHOW_INFO;

    /**
     * 通用机打发票-电子
     */
    private static final List<FileInfoBean> GENERAL_ELECTRON_SHOW_INFO;
    /**
     * 的士票
     */
    private static final List<FileInfoBean> TAXI_INVOICE_SHOW_INFO;
    /**
     * 火车票
     */
    private static final List<FileInfoBean> TRAIN_INVOICE_SHOW_INFO;
    /**
     * 飞机票
     */
    private static final List<FileInfoBean> AIR_INVOICE_SHOW_INFO;
    /**
     * 机动车发票
     */
    private static final List<FileInfoBean> MOTOR_INVOICE_SHOW_INFO;
    /**
     * 二手车发票
     */
    private static final List<FileInfoBean> USEDCAR_INVOICE_SHOW_INFO;
    /**
     * 定额发票
     */
    private static final List<FileInfoBean> QUOTA_INVOICE_SHOW_INFO;

    /**
     * 通行费发票
     */
    private static final List<FileInfoBean> TOLL_ELECTRON_SHOW_INFO;

    /**
     * 客运汽车票
     */
    private static final List<FileInfoBean> TRANSPORT_INVOICE_SHOW_INFO;

    /**
     * 过路过桥费票
     */
    private static final List<FileInfoBean> ROAD_BRIDGE_SHOW_INFO;

    /**
     * 完税证明
     */
    private static final List<FileInfoBean> TAX_PROOF_SHOW_INFO;

    /**
     * 船票
     */
    private static final List<FileInfoBean> BOAT_INVOICE_SHOW_INFO;

    /**
     * 其他票
     */
    private static final List<FileInfoBean> OTHER_INVOICE_SHOW_INFO;
    
    /**
     * 海关缴款书
     */
    private static final List<FileInfoBean> HGJKS_SHOW_INFO;

    /**
     * 火车票退票
     */
    private static final List<FileInfoBean> TRAIN_REFUND_SHOW_INFO;

    /**
     * 金融机构结算票据
     */
    private static final List<FileInfoBean> FINANCIAL_INVOICE_SHOW_INFO;
    /**
     * 电子普通发票 1376129501813207040
     */
    private static final List<FileInfoBean> ELECTRIC_ORDINARY_SHOW_INFO;
    /**
     * 电子专用发票 1376129725579325440
     */
    private static final List<FileInfoBean> ELECTRIC_SPECIAL_SHOW_INFO;
    /**
     * 跨境增值税发票 1508663424216008704
     */
    private static final List<FileInfoBean> OVERSEA_INVOICE_SHOW_INFO;
    /**
     * 跨境通用电子普通发票 2168285752805485568
     */
    private static final List<FileInfoBean> OVERSEA_RECEIPT_SHOW_INFO;
    /**
     * 电子发票标准版铁路电子客票 1715267177252499456
     */
    private static final List<FileInfoBean> TRAIN_ELE_INVOICE_SHOW_INFO;
    /**
     * 电子发票标准版航空电子客票 1715266493832248320
     */
    private static final List<FileInfoBean> PLANE_ELE_INVOICE_SHOW_INFO;

    /**
     * 金额字段
     */
    public static final List<String> AMOUNT_FIELD_LIST;

    static {
        // Static blocks run in source order, so these lists are filled after the maps above; each
        // final list field must be assigned exactly once in this block or the class will not
        // compile. Each list is wrapped with Collections.unmodifiableList, so any caller that
        // tries to add to or remove from a returned built-in list gets
        // UnsupportedOperationException. The FileInfoBean(key, label) rows keep their order here,
        // which is the order the fields are listed.
        List<FileInfoBean> ordinaryElectron = Lists.newArrayListWithExpectedSize(11);
        ordinaryElectron.add(new FileInfoBean("invoiceCode", "发票代码"));
        ordinaryElectron.add(new FileInfoBean("invoiceNo", "发票号码"));
        ordinaryElectron.add(new FileInfoBean("invoiceDate", "开票时间"));
        ordinaryElectron.add(new FileInfoBean("checkCode", "校验码后6位"));
        // The key string may name more than one field separated by commas, e.g.
        // "invoiceAmount,amount" carries both names for the 不含税金额 row.
        ordinaryElectron.add(new FileInfoBean("invoiceAmount,amount", "不含税金额"));
        ordinaryElectron.add(new FileInfoBean("totalTaxAmount,taxAmount", "税额"));
        ordinaryElectron.add(new FileInfoBean("totalAmount", "价税合计"));
        ordinaryElectron.add(new FileInfoBean("buyerName", "购方名称"));
        ordinaryElectron.add(new FileInfoBean("buyerTaxNo", "购方纳税识别号"));
        ordinaryElectron.add(new FileInfoBean("salerName", "销方名称"));
        ordinaryElectron.add(new FileInfoBean("salerTaxNo", "销方纳税识别号"));
        ORDINARY_ELECTRON_SHOW_INFO = Collections.unmodifiableList(ordinaryElectron);
        // Same rows as the ordinary electronic list except that the checkCode (校验码后6位) row is
        // absent.
        List<FileInfoBean> specialElectron = Lists.newArrayListWithExpectedSize(10);
        specialElectron.add(new FileInfoBean("invoiceCode", "发票代码"));
        specialElectron.add(new FileInfoBean("invoiceNo", "发票号码"));
        specialElectron.add(new FileInfoBean("invoiceDate", "开票时间"));
        specialElectron.add(new FileInfoBean("invoiceAmount,amount", "不含税金额"));
        specialElectron.add(new FileInfoBean("totalTaxAmount,taxAmount", "税额"));
        specialElectron.add(new FileInfoBean("totalAmount", "价税合计"));
        specialElectron.add(new FileInfoBean("buyerName", "购方名称"));
        specialElectron.add(new FileInfoBean("buyerTaxNo", "购方纳税识别号"));
        specialElectron.add(new FileInfoBean("salerName", "销方名称"));
        specialElectron.add(new FileInfoBean("salerTaxNo", "销方纳税识别号"));
        SPECIAL_ELECTRON_SHOW_INFO = Collections.unmodifiableList(specialElectron);

        List<FileInfoBean> ordinaryPaper = Lists.newArrayListWithExpectedSize(11);
        ordinaryPaper.add(new FileInfoBean("invoiceCode", "发票代码"));
        ordinaryPaper.add(new FileInfoBean("invoiceNo", "发票号码"));
        ordinaryPaper.add(new FileInfoBean("invoiceDate", "开票时间"));
        ordinaryPaper.add(new FileInfoBean("checkCode", "校验码后6位"));
        ordinaryPaper.add(new FileInfoBean("invoiceAmount,amount", "不含税金额"));
        ordinaryPaper.add(new FileInfoBean("totalTaxAmount,taxAmount", "税额"));
        ordinaryPaper.add(new FileInfoBean("totalAmount", "价税合计"));
        ordinaryPaper.add(new FileInfoBean("buyerName", "购方名称"));
        ordinaryPaper.add(new FileInfoBean("buyerTaxNo", "购方纳税识别号"));
        ordinaryPaper.add(new FileInfoBean("salerName", "销方名称"));
        ordinaryPaper.add(new FileInfoBean("salerTaxNo", "销方纳税识别号"));
        ORDINARY_PAPER_SHOW_INFO = Collections.unmodifiableList(ordinaryPaper);

        List<FileInfoBean> specialPaper = Lists.newArrayListWithExpectedSize(10);
        specialPaper.add(new FileInfoBean("invoiceCode", "发票代码"));
        specialPaper.add(new FileInfoBean("invoiceNo", "发票号码"));
        specialPaper.add(new FileInfoBean("invoiceDate", "开票时间"));
        specialPaper.add(new FileInfoBean("invoiceAmount, amount", "不含税金额"));
        specialPaper.add(new FileInfoBean("totalTaxAmount,taxAmount", "税额"));
        specialPaper.add(new FileInfoBean("totalAmount", "价税合计"));
        specialPaper.add(new FileInfoBean("buyerName", "购方名称"));
        specialPaper.add(new FileInfoBean("buyerTaxNo", "购方纳税识别号"));
        specialPaper.add(new FileInfoBean("salerName", "销方名称"));
        specialPaper.add(new FileInfoBean("salerTaxNo", "销方纳税识别号"));
        SPECIAL_PAPER_SHOW_INFO = Collections.unmodifiableList(specialPaper);

        // Like the ordinary paper list but with no 不含税金额 (invoiceAmount) row, so the roll list
        // shows tax and total only.
        List<FileInfoBean> ordinaryRoll = Lists.newArrayListWithExpectedSize(11);
        ordinaryRoll.add(new FileInfoBean("invoiceCode,", "发票代码"));
        ordinaryRoll.add(new FileInfoBean("invoiceNo", "发票号码"));
        ordinaryRoll.add(new FileInfoBean("invoiceDate", "开票时间"));
        ordinaryRoll.add(new FileInfoBean("checkCode", "校验码后6位"));
        ordinaryRoll.add(new FileInfoBean("totalTaxAmount,taxAmount", "税额"));
        ordinaryRoll.add(new FileInfoBean("totalAmount", "价税合计"));
        ordinaryRoll.add(new FileInfoBean("buyerName", "购方名称"));
        ordinaryRoll.add(new FileInfoBean("buyerTaxNo", "购方纳税识别号"));
        ordinaryRoll.add(new FileInfoBean("salerName", "销方名称"));
        ordinaryRoll.add(new FileInfoBean("salerTaxNo", "销方纳税识别号"));
        ORDINARY_ROLL_SHOW_INFO = Collections.unmodifiableList(ordinaryRoll);

        List<FileInfoBean> generalPaper = Lists.newArrayListWithExpectedSize(8);
        generalPaper.add(new FileInfoBean("invoiceCode", "发票代码"));
        generalPaper.add(new FileInfoBean("invoiceNo", "发票号码"));
        generalPaper.add(new FileInfoBean("invoiceDate", "开票时间"));
        generalPaper.add(new FileInfoBean("totalAmount", "价税合计"));
        generalPaper.add(new FileInfoBean("buyerName", "购方名称"));
        generalPaper.add(new FileInfoBean("buyerTaxNo", "购方纳税识别号"));
        generalPaper.add(new FileInfoBean("salerName", "销方名称"));
        generalPaper.add(new FileInfoBean("salerTaxNo", "销方纳税识别号"));
        GENERAL_PAPER_SHOW_INFO = Collections.unmodifiableList(generalPaper);

        List<FileInfoBean> generalElectron = Lists.newArrayListWithExpectedSize(8);
        generalElectron.add(new FileInfoBean("invoiceCode", "发票代码"));
        generalElectron.add(new FileInfoBean("invoiceNo", "发票号码"));
        generalElectron.add(new FileInfoBean("invoiceDate", "开票时间"));
        generalElectron.add(new FileInfoBean("totalAmount", "价税合计"));
        generalElectron.add(new FileInfoBean("buyerName", "购方名称"));
        generalElectron.add(new FileInfoBean("buyerTaxNo", "购方纳税识别号"));
        generalElectron.add(new FileInfoBean("salerName", "销方名称"));
        generalElectron.add(new FileInfoBean("salerTaxNo", "销方纳税识别号"));
        GENERAL_ELECTRON_SHOW_INFO = Collections.unmodifiableList(generalElectron);


        // The same key can carry a different label per type: here invoiceDate is shown as 乘车日期 and
        // totalAmount as 金额 rather than 价税合计.
        List<FileInfoBean> taxi = Lists.newArrayListWithExpectedSize(8);
        taxi.add(new FileInfoBean("invoiceCode", "发票代码"));
        taxi.add(new FileInfoBean("invoiceNo", "发票号码"));
        taxi.add(new FileInfoBean("invoiceDate", "乘车日期"));
        taxi.add(new FileInfoBean("totalAmount", "金额"));
        taxi.add(new FileInfoBean("place", "所在地"));
        taxi.add(new FileInfoBean("timeGetOn", "上车时间"));
        taxi.add(new FileInfoBean("timeGetOff", "下车时间"));
        taxi.add(new FileInfoBean("mileage", "打车里程"));
        TAXI_INVOICE_SHOW_INFO = Collections.unmodifiableList(taxi);

        List<FileInfoBean> train = Lists.newArrayListWithExpectedSize(10);
        train.add(new FileInfoBean("passengerName", "姓名"));
        train.add(new FileInfoBean("trainNum", "车次"));
        train.add(new FileInfoBean("printingSequenceNo", "票号"));
        train.add(new FileInfoBean("invoiceDate", "开票日期"));
        train.add(new FileInfoBean("travelDate", "乘车日期"));
        train.add(new FileInfoBean("totalAmount", "价税合计"));
        train.add(new FileInfoBean("stationGetOn", "出发点"));
        train.add(new FileInfoBean("stationGetOff", "目的地"));
        // The identity-number row lists two key names, customerIdentityNum and customerIdNo, in
        // one comma-separated string; the air, transport and electronic air lists reuse this same
        // key string.
        train.add(new FileInfoBean("customerIdentityNum,customerIdNo", "身份证号"));
        train.add(new FileInfoBean("seat", "座位等级"));
        TRAIN_INVOICE_SHOW_INFO = Collections.unmodifiableList(train);

        // The air ticket list has no invoiceCode or invoiceNo row; it is identified by electronic
        // ticket number and print number instead, and several of its fee keys appear in
        // AMOUNT_FIELD_LIST.
        List<FileInfoBean> air = Lists.newArrayListWithExpectedSize(17);
        air.add(new FileInfoBean("customerIdentityNum,customerIdNo", "身份证号"));
        air.add(new FileInfoBean("electronicTicketNum,eticketNo", "电子票号"));
        air.add(new FileInfoBean("printNum", "印刷序号"));
        air.add(new FileInfoBean("customerName,passengerName", "姓名"));
        air.add(new FileInfoBean("invoiceDate", "乘机日期"));
        air.add(new FileInfoBean("invoiceAmount", "票价"));
        air.add(new FileInfoBean("totalAmount", "价税合计"));
        air.add(new FileInfoBean("fillingUnit", "填开单位"));
        air.add(new FileInfoBean("otherTotalTaxAmount", "其他税费"));
        air.add(new FileInfoBean("placeOfDeparture", "出发点"));
        air.add(new FileInfoBean("destination", "目的地"));
        air.add(new FileInfoBean("seatGrade", "座位等级"));
        air.add(new FileInfoBean("airportConstructionFee", "机场建设费"));
        air.add(new FileInfoBean("fuelSurcharge", "燃油附加费"));
        air.add(new FileInfoBean("insurancePremium", "保险费"));
        air.add(new FileInfoBean("flightNum", "航班号"));
        air.add(new FileInfoBean("internationalFlag", "国内国际标志"));
        AIR_INVOICE_SHOW_INFO = Collections.unmodifiableList(air);

        List<FileInfoBean> motor = Lists.newArrayListWithExpectedSize(10);
        motor.add(new FileInfoBean("invoiceCode", "发票代码"));
        motor.add(new FileInfoBean("invoiceNo", "发票号码"));
        motor.add(new FileInfoBean("invoiceDate", "开票时间"));
        motor.add(new FileInfoBean("invoiceAmount,amount", "不含税金额"));
        // The tax row for motor vehicle invoices lists three names, adding taxAccount to the usual
        // totalTaxAmount,taxAmount pair; taxAccount is also in AMOUNT_FIELD_LIST.
        motor.add(new FileInfoBean("totalTaxAmount,taxAmount,taxAccount", "税额"));
        motor.add(new FileInfoBean("totalAmount", "价税合计"));
        motor.add(new FileInfoBean("buyerName", "购方名称"));
        motor.add(new FileInfoBean("buyerTaxNo", "购方纳税识别号"));
        motor.add(new FileInfoBean("salerName", "销方名称"));
        motor.add(new FileInfoBean("salerTaxNo", "销方纳税识别号"));
        MOTOR_INVOICE_SHOW_INFO = Collections.unmodifiableList(motor);


        List<FileInfoBean> usedCar = Lists.newArrayListWithExpectedSize(8);
        usedCar.add(new FileInfoBean("invoiceCode", "发票代码"));
        usedCar.add(new FileInfoBean("invoiceNo", "发票号码"));
        usedCar.add(new FileInfoBean("invoiceDate", "开票时间"));
        usedCar.add(new FileInfoBean("totalAmount", "金额"));
        usedCar.add(new FileInfoBean("buyerName", "购买方名称"));
        // Used-car buyer and seller rows list an id-number key first and the tax-number key last,
        // e.g. salerIdNo,salerIdNO,salerTaxNo for the seller.
        usedCar.add(new FileInfoBean("buyerIdNo,buyerTaxNo", "购买方证件号"));
        usedCar.add(new FileInfoBean("salerName", "销售方名称"));
        usedCar.add(new FileInfoBean("salerIdNo,salerIdNO,salerTaxNo", "销售方证件号"));
        USEDCAR_INVOICE_SHOW_INFO = Collections.unmodifiableList(usedCar);

        List<FileInfoBean> quota = Lists.newArrayListWithExpectedSize(4);
        quota.add(new FileInfoBean("invoiceCode", "发票代码"));
        quota.add(new FileInfoBean("invoiceNo", "发票号码"));
        quota.add(new FileInfoBean("totalAmount", "金额"));
        quota.add(new FileInfoBean("place", "发票所在地"));
        QUOTA_INVOICE_SHOW_INFO = Collections.unmodifiableList(quota);

        List<FileInfoBean> toll = Lists.newArrayListWithExpectedSize(11);
        toll.add(new FileInfoBean("invoiceCode", "发票代码"));
        toll.add(new FileInfoBean("invoiceNo", "发票号码"));
        toll.add(new FileInfoBean("invoiceDate", "开票时间"));
        toll.add(new FileInfoBean("checkCode", "校验码后6位"));
        toll.add(new FileInfoBean("invoiceAmount,amount", "不含税金额"));
        toll.add(new FileInfoBean("totalTaxAmount,taxAmount", "税额"));
        toll.add(new FileInfoBean("totalAmount", "价税合计"));
        toll.add(new FileInfoBean("buyerName", "购方名称"));
        toll.add(new FileInfoBean("buyerTaxNo", "购方纳税识别号"));
        toll.add(new FileInfoBean("salerName", "销方名称"));
        toll.add(new FileInfoBean("salerTaxNo", "销方纳税识别号"));
        TOLL_ELECTRON_SHOW_INFO = Collections.unmodifiableList(toll);

        List<FileInfoBean> transport = Lists.newArrayListWithExpectedSize(11);
        transport.add(new FileInfoBean("invoiceCode", "发票代码"));
        transport.add(new FileInfoBean("invoiceNo", "发票号码"));
        transport.add(new FileInfoBean("invoiceDate", "乘车日期"));
        transport.add(new FileInfoBean("totalAmount", "价税合计"));
        transport.add(new FileInfoBean("stationGetOn", "出发点"));
        transport.add(new FileInfoBean("stationGetOff", "目的地"));
        transport.add(new FileInfoBean("passengerName", "姓名"));
        transport.add(new FileInfoBean("customerIdentityNum,customerIdNo", "身份证号"));
        transport.add(new FileInfoBean("currency", "币别"));
        transport.add(new FileInfoBean("time", "时间"));
        transport.add(new FileInfoBean("insurancePremium", "保险费"));
        TRANSPORT_INVOICE_SHOW_INFO = Collections.unmodifiableList(transport);

        List<FileInfoBean> roadBridge = Lists.newArrayListWithExpectedSize(9);
        roadBridge.add(new FileInfoBean("invoiceCode", "发票代码"));
        roadBridge.add(new FileInfoBean("invoiceNo", "发票号码"));
        roadBridge.add(new FileInfoBean("invoiceDate", "开票日期"));
        roadBridge.add(new FileInfoBean("totalAmount", "金额"));
        roadBridge.add(new FileInfoBean("entrance", "入口"));
        roadBridge.add(new FileInfoBean("exit", "出口"));
        roadBridge.add(new FileInfoBean("ftime,time", "时间"));
        roadBridge.add(new FileInfoBean("place", "发票所在地"));
        ROAD_BRIDGE_SHOW_INFO = Collections.unmodifiableList(roadBridge);

        List<FileInfoBean> taxProof = Lists.newArrayListWithExpectedSize(5);
        taxProof.add(new FileInfoBean("buyerTaxNo", "纳税人识别号"));
        taxProof.add(new FileInfoBean("taxPaidProofNo", "完税证明号码"));
        taxProof.add(new FileInfoBean("invoiceDate", "填发日期"));
        taxProof.add(new FileInfoBean("totalAmount", "金额"));
        taxProof.add(new FileInfoBean("taxAuthorityName", "税务机关名称"));
        TAX_PROOF_SHOW_INFO = Collections.unmodifiableList(taxProof);

        List<FileInfoBean> boat = Lists.newArrayListWithExpectedSize(8);
        boat.add(new FileInfoBean("invoiceCode", "发票代码"));
        boat.add(new FileInfoBean("invoiceNo", "发票号码"));
        boat.add(new FileInfoBean("invoiceDate", "乘船日期"));
        boat.add(new FileInfoBean("totalAmount", "价税合计"));
        boat.add(new FileInfoBean("passengerName", "姓名"));
        boat.add(new FileInfoBean("stationGetOn", "出发点"));
        boat.add(new FileInfoBean("stationGetOff", "目的地"));
        boat.add(new FileInfoBean("currency", "币别"));
        BOAT_INVOICE_SHOW_INFO = Collections.unmodifiableList(boat);

        List<FileInfoBean> other = Lists.newArrayListWithExpectedSize(4);
        other.add(new FileInfoBean("invoiceCode", "发票代码"));
        other.add(new FileInfoBean("invoiceNo", "发票号码"));
        other.add(new FileInfoBean("totalAmount", "金额"));
        other.add(new FileInfoBean("remark", "备注"));
        OTHER_INVOICE_SHOW_INFO = Collections.unmodifiableList(other);

        List<FileInfoBean> hgjks = Lists.newArrayListWithExpectedSize(6);
        hgjks.add(new FileInfoBean("customDeclarationNo", "缴款书号码"));
        hgjks.add(new FileInfoBean("invoiceDate", "填发日期"));
        hgjks.add(new FileInfoBean("totalAmount", "合计金额"));
        hgjks.add(new FileInfoBean("deptName", "缴款单位一名称"));
        hgjks.add(new FileInfoBean("deptTaxNo", "缴款单位一税号"));
        hgjks.add(new FileInfoBean("secondDeptName", "缴款单位二名称"));
        HGJKS_SHOW_INFO = Collections.unmodifiableList(hgjks);

        // The refund list reads its number from the key "number" rather than invoiceNo, and shows
        // only that and the total.
        List<FileInfoBean> trainRefund = Lists.newArrayListWithExpectedSize(2);
        trainRefund.add(new FileInfoBean("number", "发票号码"));
        trainRefund.add(new FileInfoBean("totalAmount", "合计金额"));
        TRAIN_REFUND_SHOW_INFO = Collections.unmodifiableList(trainRefund);

        List<FileInfoBean> financial = Lists.newArrayListWithExpectedSize(8);
        financial.add(new FileInfoBean("invoiceCode", "票据代码"));
        financial.add(new FileInfoBean("invoiceNo", "票据号码"));
        financial.add(new FileInfoBean("totalAmount", "总金额"));
        financial.add(new FileInfoBean("invoiceDate", "开票日期"));
        financial.add(new FileInfoBean("invoicingPartyCode", "开票单位代码"));
        financial.add(new FileInfoBean("invoicingPartyName", "开票单位名称"));
        financial.add(new FileInfoBean("payerPartyCode", "交款人代码"));
        financial.add(new FileInfoBean("payerPartyName", "交款人名称"));
        FINANCIAL_INVOICE_SHOW_INFO = Collections.unmodifiableList(financial);
        // The two lists below have no invoiceCode row; they start with invoiceNo and otherwise
        // match the paper special list's amount and party rows.
        List<FileInfoBean> electricOrdinary = Lists.newArrayListWithExpectedSize(9);
        electricOrdinary.add(new FileInfoBean("invoiceNo", "发票号码"));
        electricOrdinary.add(new FileInfoBean("invoiceDate", "开票时间"));
        electricOrdinary.add(new FileInfoBean("invoiceAmount,amount", "不含税金额"));
        electricOrdinary.add(new FileInfoBean("totalTaxAmount,taxAmount", "税额"));
        electricOrdinary.add(new FileInfoBean("totalAmount", "价税合计"));
        electricOrdinary.add(new FileInfoBean("buyerName", "购方名称"));
        electricOrdinary.add(new FileInfoBean("buyerTaxNo", "购方纳税识别号"));
        electricOrdinary.add(new FileInfoBean("salerName", "销方名称"));
        electricOrdinary.add(new FileInfoBean("salerTaxNo", "销方纳税识别号"));
        ELECTRIC_ORDINARY_SHOW_INFO = Collections.unmodifiableList(electricOrdinary);
        List<FileInfoBean> electricSpecial = Lists.newArrayListWithExpectedSize(9);
        electricSpecial.add(new FileInfoBean("invoiceNo", "发票号码"));
        electricSpecial.add(new FileInfoBean("invoiceDate", "开票时间"));
        electricSpecial.add(new FileInfoBean("invoiceAmount,amount", "不含税金额"));
        electricSpecial.add(new FileInfoBean("totalTaxAmount,taxAmount", "税额"));
        electricSpecial.add(new FileInfoBean("totalAmount", "价税合计"));
        electricSpecial.add(new FileInfoBean("buyerName", "购方名称"));
        electricSpecial.add(new FileInfoBean("buyerTaxNo", "购方纳税识别号"));
        electricSpecial.add(new FileInfoBean("salerName", "销方名称"));
        electricSpecial.add(new FileInfoBean("salerTaxNo", "销方纳税识别号"));
        ELECTRIC_SPECIAL_SHOW_INFO = Collections.unmodifiableList(electricSpecial);
        // Foreign-invoice lists label totalAmount as 原币金额 and add a currency row; the receipt list
        // below puts the amount first and the number last.
        List<FileInfoBean> overseaInvoice = Lists.newArrayListWithExpectedSize(8);
        overseaInvoice.add(new FileInfoBean("invoiceNo", "票据号码"));
        overseaInvoice.add(new FileInfoBean("invoiceDate", "开票时间"));
        overseaInvoice.add(new FileInfoBean("totalAmount", "原币金额"));
        overseaInvoice.add(new FileInfoBean("currency", "发票币别"));
        overseaInvoice.add(new FileInfoBean("salerName", "销方名称"));
        overseaInvoice.add(new FileInfoBean("buyerName", "购方名称"));
        OVERSEA_INVOICE_SHOW_INFO = Collections.unmodifiableList(overseaInvoice);
        List<FileInfoBean> overseaReceipt = Lists.newArrayListWithExpectedSize(8);
        overseaReceipt.add(new FileInfoBean("totalAmount", "原币金额"));
        overseaReceipt.add(new FileInfoBean("currency", "发票币别"));
        overseaReceipt.add(new FileInfoBean("buyerTaxNo", "购方税号"));
        overseaReceipt.add(new FileInfoBean("buyerName", "购方名称"));
        overseaReceipt.add(new FileInfoBean("salerTaxNo", "销方税号"));
        overseaReceipt.add(new FileInfoBean("salerName", "销方名称"));
        overseaReceipt.add(new FileInfoBean("invoiceNo", "票据号码"));
        OVERSEA_RECEIPT_SHOW_INFO = Collections.unmodifiableList(overseaReceipt);
        // Rows built with the four-argument constructor pass the label first, then null, then the
        // key, then "1", the reverse of the two-argument (key, label) order; parseViewFieldConfigs
        // builds type "3" config rows the same way.
        List<FileInfoBean> planeEle = Lists.newArrayListWithExpectedSize(9);
        planeEle.add(new FileInfoBean("invoiceNo", "发票号码"));
        planeEle.add(new FileInfoBean("customerName", "旅客姓名"));
        planeEle.add(new FileInfoBean("customerIdentityNum,customerIdNo", "身份证号"));
        planeEle.add(new FileInfoBean("electronicTicketNum", "电子客票号码"));
        planeEle.add(new FileInfoBean("invoiceAmount,amount", "不含税金额"));
        planeEle.add(new FileInfoBean("totalTaxAmount,taxAmount", "税额"));
        planeEle.add(new FileInfoBean("totalAmount", "价税合计"));
        planeEle.add(new FileInfoBean("开票时间", null, "invoiceDate", "1"));
        planeEle.add(new FileInfoBean("乘车时间", null, "issueDate", "1"));
        PLANE_ELE_INVOICE_SHOW_INFO = Collections.unmodifiableList(planeEle);
        List<FileInfoBean> trainEle = Lists.newArrayListWithExpectedSize(9);
        trainEle.add(new FileInfoBean("invoiceNo", "发票号码"));
        trainEle.add(new FileInfoBean("开票时间", null, "invoiceDate", "1"));
        trainEle.add(new FileInfoBean("乘车时间", null, "trainTime", "1"));
        trainEle.add(new FileInfoBean("invoiceAmount,amount", "不含税金额"));
        trainEle.add(new FileInfoBean("totalTaxAmount,taxAmount", "税额"));
        trainEle.add(new FileInfoBean("totalAmount", "价税合计"));
        trainEle.add(new FileInfoBean("departureStation", "出发站"));
        trainEle.add(new FileInfoBean("destinationStation", "到达站"));
        trainEle.add(new FileInfoBean("trainNum", "车次"));
        // This row passes "3" and a converter as the fourth and fifth arguments: the lambda
        // returns 售票 for "1" and 退票 for any other value, including null, since "1".equals(null) is
        // false.
        trainEle.add(new FileInfoBean( "业务类型", null,"businessType", "3", (val) -> {
            return "1".equals(val) ? "售票":"退票";
        }));
        TRAIN_ELE_INVOICE_SHOW_INFO = Collections.unmodifiableList(trainEle);


        // Single field names treated as money amounts; every part of the comma-joined amount keys
        // above appears here separately, e.g. both invoiceAmount and amount, plus the air fee keys
        // and insurancePremium.
        List<String> amountField = new ArrayList<>();
        amountField.add("invoiceAmount");
        amountField.add("amount");
        amountField.add("totalTaxAmount");
        amountField.add("taxAmount");
        amountField.add("totalAmount");
        amountField.add("taxAccount");
        amountField.add("airportConstructionFee");
        amountField.add("fuelSurcharge");
        amountField.add("otherTotalTaxAmount");
        amountField.add("insurancePremium");
        AMOUNT_FIELD_LIST = Collections.unmodifiableList(amountField);

    }

    /**
     * Returns true only when field is non-null, editFlag is false, and field is exactly one of the
     * four keys in the switch, e.g. ("buyeridno_13", false) gives true while ("buyeridno_13",
     * true) gives false.
     */
    public static final Boolean  encryptField(String field,Boolean editFlag) {
        //对身份证号进行显示时候加解密
        if (field!=null && !editFlag ) {
            // A String switch compares with equals, so the match is case-sensitive: "BUYERIDNO_13"
            // falls through to false.
            switch (field) {
                case "customeridentitynum_9":
                case "customeridentitynum_10":
                case "buyeridno_13":
                case "saleridno_13":
                    return true;
            }

        }
        
        return false;
    }

    /**
     * 获取发票类型与列表标识的映射
     */
    public static Map<Long, String> getInvoicemap() {
        // Returns the static HashMap itself rather than a copy or an unmodifiable view, so any
        // change a caller makes is seen by all later callers.
        return invoiceMap;
    }

    /**
     * 获取对应的发票图标
     */
    public static final String getIconUrl(Long invoiceType) {
        // A plain HashMap lookup: ids not put into ICON_MAP, such as 1376129501813207040L, give
        // null, so callers need a null check before using the value as a style.
        return ICON_MAP.get(invoiceType);
    }


    /**
     * Resolution takes two stages: configured view fields on the invoice type record win when at
     * least one of them is visible; otherwise the id is matched against the built-in lists. For
     * example, a type whose entryentity rows all have view_show false parses to an empty list and
     * falls through to its built-in list.
     */
    public static List<FileInfoBean> getInvoiceField(Long invoiceType) {
        // The invoice type record is loaded through InvoiceTypeService; a null result skips the
        // configured stage entirely.
        DynamicObject obj = InvoiceTypeService.getById(invoiceType);
        if(obj != null){
           DynamicObjectCollection viewFields = obj.getDynamicObjectCollection("entryentity");
           // An empty or absent entryentity collection also skips parsing and goes to the built-in
           // lists.
           if (viewFields != null && !viewFields.isEmpty()) {
               List<FileInfoBean> configs = parseViewFieldConfigs(viewFields);
                // 判断是否有要显示字段
                if (!configs.isEmpty()) {
                    return configs;
                }
            }
        }

        // Each comparison pits a long literal against the Long parameter, which unboxes it, so
        // matching is by numeric value and not by object identity.
        if (961634333825754112L == invoiceType) {
            return ORDINARY_ELECTRON_SHOW_INFO;
        } else if (961639304377984000L == invoiceType) {
            return SPECIAL_ELECTRON_SHOW_INFO;
        } else if (961639799666521088L == invoiceType) {
            return ORDINARY_PAPER_SHOW_INFO;
        } else if (961640097369875456L == invoiceType) {
            return SPECIAL_PAPER_SHOW_INFO;
        } else if (961640365939504128L == invoiceType) {
            return ORDINARY_ROLL_SHOW_INFO;
        } else if (961640584051745792L == invoiceType) {
            return GENERAL_PAPER_SHOW_INFO;
        } else if (1064297140039193600L == invoiceType) {
            return GENERAL_ELECTRON_SHOW_INFO;
        } else if (961640786812744704L == invoiceType) {
            return TAXI_INVOICE_SHOW_INFO;
        } else if (961640926684439552L == invoiceType) {
            return TRAIN_INVOICE_SHOW_INFO;
        } else if (961641064953820160L == invoiceType) {
            return AIR_INVOICE_SHOW_INFO;
        } else if (961641254855173120L == invoiceType) {
            return OTHER_INVOICE_SHOW_INFO;
        } else if (961641829533496320L == invoiceType) {
            return MOTOR_INVOICE_SHOW_INFO;
        } else if (961641980209718272L == invoiceType) {
            return USEDCAR_INVOICE_SHOW_INFO;
        } else if (961642274356212736L == invoiceType) {
            return QUOTA_INVOICE_SHOW_INFO;
        } else if (961642468384760832L == invoiceType) {
            return TOLL_ELECTRON_SHOW_INFO;
        } else if (961642651029877760L == invoiceType) {
            return TRANSPORT_INVOICE_SHOW_INFO;
        } else if (961642798694589440L == invoiceType) {
            return ROAD_BRIDGE_SHOW_INFO;
        } else if (1153677132925255680L == invoiceType) {
            return TAX_PROOF_SHOW_INFO;
        } else if (961642939052733440L == invoiceType) {
            return BOAT_INVOICE_SHOW_INFO;
        }else if (961643098478273536L == invoiceType) {
            return HGJKS_SHOW_INFO;
        }else if (1289853151331127296L == invoiceType) {
            return TRAIN_REFUND_SHOW_INFO;
        }else if (1289853364628262912L == invoiceType) {
            return FINANCIAL_INVOICE_SHOW_INFO;
        }else if (1376129501813207040L == invoiceType) {
            return ELECTRIC_ORDINARY_SHOW_INFO;
        }else if (1376129725579325440L == invoiceType) {
            return ELECTRIC_SPECIAL_SHOW_INFO;
        }else if (1508663424216008704L == invoiceType) {
            return OVERSEA_INVOICE_SHOW_INFO;
        }else if (2168285752805485568L == invoiceType) {
            return OVERSEA_RECEIPT_SHOW_INFO;
        }else if (1715267177252499456L == invoiceType) {
            return TRAIN_ELE_INVOICE_SHOW_INFO;
        }else if (1715266493832248320L == invoiceType) {
            return PLANE_ELE_INVOICE_SHOW_INFO;
        }
        // Unknown ids get a new, empty, modifiable ArrayList, unlike the shared unmodifiable
        // built-in lists, so callers cannot rely on a uniform mutability of the result.
        return Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * Builds a new modifiable list from the configured rows in their collection order, keeping
     * only rows whose view_show flag is true; the result is empty when no row is visible, which
     * getInvoiceField treats as no configuration.
     */
    private static List<FileInfoBean> parseViewFieldConfigs(DynamicObjectCollection viewFields) {
        List<FileInfoBean> configs = new ArrayList<>();
        for (DynamicObject field : viewFields) {
            // The boolean is read through InvoiceTypeService.getBoolField rather than directly
            // from the row.
            boolean viewShow = InvoiceTypeService.getBoolField(field, "view_show");
            if (!viewShow) {
                continue;
            }
            // The field number becomes the key and the field name the label; filed_type only
            // chooses which FileInfoBean constructor is used.
            String filedNo = field.getString("filed_no");
            String filedName = field.getString("filed_name");
            String filedType = field.getString("filed_type");

            // Type "3" rows use the four-argument form with the name first and "1" as the fourth
            // argument, the same shape as the built-in date rows; a null filed_type fails this
            // equals check and takes the else branch.
            if ("3".equals(filedType)){
                configs.add(new FileInfoBean(filedName, null, filedNo, "1"));
            }
            else {
                // Every other type uses the two-argument (key, label) form, so a configured
                // filed_no can itself be a comma-separated key string like the built-in ones.
                configs.add(new FileInfoBean(filedNo, filedName));
            }

        }
        // The list is returned as built, so it stays modifiable, unlike the built-in lists.
        return configs;
    }
}
