/*
 * Maps a callback resource name to an ImagePlatformService by the platform code from system
 * config. EAS gets the EAS implementation, OTHER uses a registered callback service when one
 * exists, and every other case falls back to the SSC default, so newInstance does not return null.
 */
package kd.imc.bds.common.imageplatform;

import kd.imc.bds.common.enums.ImagePlatformEnum;
import kd.imc.bds.common.imageplatform.impl.ImagePlatformEASServiceImpl;
import kd.imc.bds.common.imageplatform.impl.ImagePlatformSSCServiceImpl;
import kd.imc.bds.common.service.ImageCallBackErpService;
import kd.imc.bds.common.service.ImageCallBackErpServiceHelper;
import kd.imc.bds.common.utils.SysConfigUtils;

public class ImagePlatformServiceFactory {

    public static ImagePlatformService newInstance(String  resource) {

        ImagePlatformEnum imagePlatformCode = getImagePlatformCode(resource);

        if(ImagePlatformEnum.EAS == imagePlatformCode) {
            return new ImagePlatformEASServiceImpl();
        } if (ImagePlatformEnum.OTHER == imagePlatformCode) {


            // 其他业务系统的回调服务，取不到时走默认
            ImageCallBackErpService instance = ImageCallBackErpServiceHelper.getInstance(resource);
            // When no callback service is registered for this resource, control falls through to
            // the default.
            if(instance != null){
                return instance;
            }
        }

        return getDefault();
    }

    public static ImagePlatformService getDefault() {
        // A new instance is created on each call, which is why callers remove duplicates by class
        // rather than by instance.
        return new ImagePlatformSSCServiceImpl();
    }


    public static ImagePlatformEnum getImagePlatformCode(String resource){
        return SysConfigUtils.getImagePlatform(resource);
    }


}
