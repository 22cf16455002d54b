/*
 * Decides whether a bill is pushed to the ERP automatically, based on its collection source code
 * and matching flag. isAutoCommit normalises the flag and uses getByParam to pick the constant
 * whose source list and flag fit. It then reads that constant's code as a key of the "bds_config"
 * settings through ImcConfigUtil.
 */
package kd.imc.bds.common.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

public enum AutoCommitErpEnum {

    HAS_BILL_NEED_MATCHING("has_bill_need_matching", "1","1"),
    HAS_BILL_NO_MATCHING("has_bill_no_matching", "1","0"),
    NO_BILL_PAGE_COLLECT("no_bill_page_collect", "2,4","0"),
    NO_BILL_API_COLLECT("no_bill_api_collect", "3","0");
    private String code;

    //采集来源
    private String collectFrom;
    //是否匹配
    private String matchingFlag;

    AutoCommitErpEnum(String code, String collectFrom, String matchingFlag) {
        this.code = code;
        this.collectFrom = collectFrom;
        this.matchingFlag = matchingFlag;
    }

    public String getCode() {
        return code;
    }

    public String getCollectFrom() {
        return collectFrom;
    }

    public String getMatchingFlag() {
        return matchingFlag;
    }

    /**
     * Matching on the source is by substring, so source "4" hits the "2,4" list. The first
     * constant in declaration order wins, and null comes back when none fits.
     */
    public static AutoCommitErpEnum getByParam(String collectFrom, String matchingFlag) {
        for (AutoCommitErpEnum enums : values()) {
            if (enums.getCollectFrom().contains(collectFrom)
                    && enums.getMatchingFlag().equals(matchingFlag)) {
                return enums;
            }
        }
        return null;
    }

    public static boolean isAutoCommit(String collectFrom, String matchingFlag) {
        if (StringUtils.equals(collectFrom, "2")
        		|| StringUtils.equals(collectFrom, "3")
        		|| StringUtils.equals(collectFrom, "4")) {
            // Without this step, source "4" with flag "1" would match no constant and the config
            // lookup would be skipped; with the flag forced to "0" it resolves to
            // NO_BILL_PAGE_COLLECT.
            matchingFlag = "0";
        }
        AutoCommitErpEnum autoCommitErpEnum = getByParam(collectFrom, matchingFlag);
        //找不到默认自动提交
        if (null == autoCommitErpEnum) {
            return true;
        }
        String config = ImcConfigUtil.getValue("bds_config", autoCommitErpEnum.getCode());
        // A missing or empty setting means auto commit; otherwise only text equal to "true",
        // ignoring case, gives true, so "false" or "yes" give false.
        return !StringUtils.isNotEmpty(config) || Boolean.parseBoolean(config);
    }


}
