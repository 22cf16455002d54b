/*
 * Names the invoice fields a keyword rule can match against, each pairing a field code with a
 * Chinese label; getKeyWordMatchRule turns a stored code back into its constant.
 */
package kd.imc.bds.common.constant;

public enum KeyWordMatchRuleEnum {

    FIELD_REMARK("remark" ,   "发票备注"),
    FIELD_SALES_NAME( "salerName" ,"销方名称"),
    FIELD_SALES_TAX_NO( "salerTaxNo" ,"销方税号"),
    FIELD_BUYER_NAME("buyerName" ,  "购方名称"),
    FIELD_BUYER_TAX_NO( "buyerTaxNo" ,"购方税号"),
    FIELD_GOODS_NAME("goodsName" ,  "商品名称")
    ;
    private final String  code;
    private final String desc;

    KeyWordMatchRuleEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String  getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Scans by exact, case-sensitive code; unknown and null codes return null.
     */
    public static KeyWordMatchRuleEnum getKeyWordMatchRule(String code) {
        for(KeyWordMatchRuleEnum keyWordMatchRule : values()) {
            if(keyWordMatchRule.getCode().equals(code)) {
                return keyWordMatchRule;
            }
        }
        return null;
    }


}
