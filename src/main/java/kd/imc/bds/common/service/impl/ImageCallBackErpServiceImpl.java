/*
 * Implements ImageCallBackErpService with two methods that each take a parameter map, never read
 * it, and return the constant string "0" without touching any other state, so every call gets the
 * same result.
 */
package kd.imc.bds.common.service.impl;

import java.util.Map;

import kd.imc.bds.common.service.ImageCallBackErpService;

/**
 * 影像对接平台接口实现类
 */
public class ImageCallBackErpServiceImpl implements ImageCallBackErpService {

    /**
     * 影像推送影像算法识别结果
     * @param param
     * @return java.lang.String
     */
    @Override
    public String pushImageReadyToImagePlatform(Map<String, Object> param) {
        return "0";
    }
    /**
     * 影像标记已获取
     * @param param
     */
    @Override
    public String updateImageStateToImagePlatform(Map<String, Object> param) {
        return "0";
    }
}
