/*
 * Creates an ImageCallBackErpService from the class name that SysConfigUtils returns for a
 * resource.
 */
package kd.imc.bds.common.service;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.utils.SysConfigUtils;

public class ImageCallBackErpServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ImageCallBackErpServiceHelper.class);

    /**
     * 取配置中客户实现
     *
     * @return 未配置或实例化失败时返回null
     */
    public static ImageCallBackErpService getInstance(String resource) {
        try {
            String otherCustomClass = SysConfigUtils.getOtherCustomClass(resource);
            if (StringUtils.isNotBlank(otherCustomClass)) {
                // Builds a new instance on every call. The class needs an accessible no-argument
                // constructor and must implement ImageCallBackErpService, or the exception is
                // caught and null is returned.
                return (ImageCallBackErpService) Class.forName(otherCustomClass).newInstance();
            }
        } catch (Exception e) {
            // Errors are logged at info level only, so callers must handle a null result.
            LOGGER.info("获取第三方实例报错：{}", e);
        }
        return null;
    }

}
