/*
 * Declares one void operation that takes a fastjson JSONArray plus a Long value.
 */
package kd.imc.bds.common.expense.third;

import com.alibaba.fastjson.JSONArray;

public interface ISyncWithVerifyService {

    void syncWithVerify(JSONArray arguments, Long customId);

}
