package kd.imc.bds.common.imageplatform;

import java.util.HashMap;
import java.util.Map;

/**
 * 影像平台服务
 *
 */
public interface ImagePlatformService {

    /**
     * 提交erp
     *
     * @param imageNo 影像号
     * @return 状态，"1"为成功
     */
    default String pushImageReadyToImagePlatform(String imageNo) {
        // Wraps a single image number in a param map so implementations only need the map variant.
        Map<String, Object> param = new HashMap<>(1);
        param.put("imageNo", imageNo);
        return pushImageReadyToImagePlatform(param);
    }

    /**
     * 提交erp状态
     *
     * @param param 参数
     * @return 状态，"1"为成功
     */
    String pushImageReadyToImagePlatform(Map<String, Object> param);

    /**
     * 修改影像状态
     *
     * @param param 参数
     * @return 状态，"1"为成功
     */
    String updateImageStateToImagePlatform(Map<String, Object> param);
}
