/*
 * Defines the handle-status codes of a bill, the match-result codes, and two helpers that read
 * those codes. isFail reduces a handle status to the YES/NO strings of CommonConstant. getStep
 * maps an image status and a handle status to a progress step from 0 to 4.
 */
package kd.imc.bds.common.constant;

import kd.imc.bds.common.enums.BdsBillStatusEnum;

/**
 * 单据状态
 */
public class BillStatusConstant {
    public static final String HANDLE_STATUS_RECOG = "1";
    public static final String HANDLE_STATUS_RECOG_FAIL = "2";
    public static final String HANDLE_STATUS_CHECK = "3";
    public static final String HANDLE_STATUS_CHECK_FAIL = "4";
    public static final String HANDLE_STATUS_MATCH = "5";
    public static final String HANDLE_STATUS_MATCH_FAIL = "6";
    public static final String HANDLE_STATUS_MATCH_SUCCESS = "7";
    // 无需签收
    public static final String HANDLE_STATUS_NO_NEED_SIGN = "8";

    public static final String MATCH_RESULT_1 = "1";//匹配结果
    public static final String MATCH_RESULT_2 = "2";
    public static final String MATCH_RESULT_3 = "3";

    /**
     * Only check failure ("4") and match failure ("6") give YES. Recognition failure ("2"), any
     * other status and null all give NO.
     */
    public static String isFail(String handleStatus) {
        // The result is the string "1" or "0", so callers compare it with equals rather than treat
        // it as a boolean.
        if (BillStatusConstant.HANDLE_STATUS_CHECK_FAIL.equals(handleStatus)
                || BillStatusConstant.HANDLE_STATUS_MATCH_FAIL.equals(handleStatus)) {
            return CommonConstant.YES;
        }
        return CommonConstant.NO;
    }

    /**
     * The image status is tested first, so a signed image gives step 4 whatever the handle status
     * is. Otherwise "1" gives 1, "3" or "4" gives 2, "5" gives 3 and "7" gives 4. Any other code,
     * such as "2", "6", "8" or null, leaves 0. Example: handle status "4" with an unsigned image
     * gives 2.
     */
    public static int getStep(String imageStatus, String handleStatus) {
        int step = 0;
        if (BdsBillStatusEnum.STATUS_SIGN_SUCCESS.getStatus().equals(imageStatus)) {
            step = 4;
        } else if (BillStatusConstant.HANDLE_STATUS_RECOG.equals(handleStatus)) {
            step = 1;
        } else if (BillStatusConstant.HANDLE_STATUS_CHECK.equals(handleStatus)
                || BillStatusConstant.HANDLE_STATUS_CHECK_FAIL.equals(handleStatus)) {
            step = 2;
        } else if (BillStatusConstant.HANDLE_STATUS_MATCH.equals(handleStatus)) {
            step = 3;
        } else if (BillStatusConstant.HANDLE_STATUS_MATCH_SUCCESS.equals(handleStatus)) {
            step = 4;
        }
        return step;
    }

}
