/*
 * Declares one void operation that receives its input as a fastjson JSONArray.
 */
package kd.imc.bds.common.expense.third;

import com.alibaba.fastjson.JSONArray;

public interface IRecognitionWithVerifyService {

    void recognitionWithVerify(JSONArray arguments);
}
