/*
 * Builds the ApiResult objects that the open interfaces return, and runs a handler under one error
 * mapping. submitApi applies a function from the caller to the request map and wraps the JSON it
 * returns in a success result. A MsgException or KDException thrown by that function becomes a
 * failure result with its code and message. Success results take their code and message from
 * ErrorType.SUCCESS.
 */
package kd.imc.bds.common.open.constant;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.function.Function;

import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.exception.MsgException;

public class OpenServiceConstant {

    //请求标志
    public static final String EVENT_CODE = "eventCode";


    //返回成功结果
    public static ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        // The data is set to an empty JSON object rather than left unset.
        result.setData(new JSONObject());
        return result;
    }

    //返回成功结果
    public static ApiResult successResult(JSONObject data) {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        result.setData(data);
        return result;
    }

    public static ApiResult failResult(String code, String msg) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setErrorCode(code);
        result.setMessage(msg);
        result.setData(new JSONObject());
        return result;
    }

    public static ApiResult failResult(ErrorType type) {
        return failResult(type.getCode(), type.getName());
    }

    //执行API调用
    public static ApiResult submitApi(Map<String, Object> params, Function<Map<String, Object>, JSONObject> function) {
        ApiResult result;
        try {

            // Only MsgException and KDException are caught here. Any other runtime exception from
            // the function goes on to the caller.
            result = OpenServiceConstant.successResult(function.apply(params));
        } catch (MsgException e) {
            result = OpenServiceConstant.failResult(e.getErrorCode(), e.getErrorMsg());
        } catch (KDException e) {
            // A KDException keeps its code and message on an error-code object, not on itself.
            result = failResult(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
        }
        return result;
    }
}
