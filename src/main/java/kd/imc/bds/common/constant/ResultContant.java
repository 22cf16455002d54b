/*
 * Builds and checks JSON result envelopes that hold an error code under "errcode", a description
 * under "description" and, for some factories, a payload under "data". Every factory returns a new
 * JSONObject. isSuccess accepts a result only when it is non-null and its code string equals
 * "0000", and isFail is its exact negation.
 */
package kd.imc.bds.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ResultContant {
    public static final String CODE = "errcode";
    public static final String DESCRIPTION = "description";
    public static final String DATA = "data";
    public static final String success = "0000";

    public static boolean isSuccess(JSONObject result){
        // A null result or a missing "errcode" entry counts as failure. The literal here is the
        // same text as the success field, so both must change together.
        return null != result && "0000".equals(result.getString(CODE));
    }

    public static JSONObject createJSONObject(String errorCode, String desc){
        JSONObject result = new JSONObject();
        result.put(CODE, errorCode);
        result.put(DESCRIPTION, desc);
        return result;
    }

    public static JSONObject createJSONObject(String errorCode, String desc, Object data){
        JSONObject result = new JSONObject();
        result.put(CODE, errorCode);
        result.put(DESCRIPTION, desc);
        result.put(DATA, data);
        return result;
    }

    public static JSONObject createJSONObject(KDException e){
        JSONObject result = new JSONObject();
        // The code and description come from the exception's ErrorCode object, not from the
        // exception's own message.
        ErrorCode errocode = e.getErrorCode();
        result.put(CODE, errocode.getCode());
        result.put(DESCRIPTION, errocode.getMessage());
        return result;
    }

    public static JSONObject createJSONObject(ErrorCode errorType){
        JSONObject result = new JSONObject();
        result.put(CODE, errorType.getCode());
        result.put(DESCRIPTION, errorType.getMessage());
        return result;
    }

    public static JSONObject createJSONObject(ErrorType errorType){
        JSONObject result = new JSONObject();
        result.put(CODE, errorType.getCode());
        // For ErrorType the description is taken from getName, whereas the ErrorCode overloads use
        // getMessage.
        result.put(DESCRIPTION, errorType.getName());
        return result;
    }

    public static JSONObject createSuccessJSONObject(){
        JSONObject result = new JSONObject();
        result.put(CODE, success);
        result.put(DESCRIPTION, "请求成功");
        return result;
    }

    public static JSONObject createSuccessJSONObject(Object data){
        JSONObject result = new JSONObject();
        result.put(CODE, success);
        result.put(DESCRIPTION, "请求成功");
        result.put(DATA, data);
        return result;
    }

    public static boolean isFail(JSONObject result){
        // Because isSuccess rejects null, a null result is reported as failed.
        return !isSuccess(result);
    }
}
