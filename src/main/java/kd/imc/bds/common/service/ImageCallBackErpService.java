/*
 * ImagePlatformService contract for ERP callbacks, redeclaring its two push methods;
 * ImageCallBackErpServiceHelper loads implementations of it by class name.
 */
package kd.imc.bds.common.service;

import java.util.Map;

import kd.imc.bds.common.imageplatform.ImagePlatformService;

/**
 * 推送ERP接口类
 */
public interface ImageCallBackErpService extends ImagePlatformService {

    @Override
    String pushImageReadyToImagePlatform(Map<String, Object> arg);

    @Override
    String updateImageStateToImagePlatform(Map<String, Object> arg);
}
