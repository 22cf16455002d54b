/*
 * Chooses the image-zip download implementation from configuration: getInstance returns the
 * asynchronous DownloadTaskService when the download center is enabled, and otherwise a
 * synchronous ImageFileDownloadService with URL caching on.
 */
package kd.imc.bds.common.export;

import com.alibaba.fastjson.JSONArray;

import kd.imc.bds.common.constant.BdsConfigContant;

/**
 * 影像文件下载服务的接口
 *
 */
public interface IImageFileDownloadService {

    /**
     * 获取影像文件zip打包下载服务的实现
     * @return 下载服务的实现
     */
    static IImageFileDownloadService getInstance(){
        boolean useDownloadCenter = BdsConfigContant.useDownloadCenter();
        IImageFileDownloadService service = new ImageFileDownloadService(true);
        if(useDownloadCenter){
            service = new DownloadTaskService();
        }
        return service;
    }
    /**
     * 创建同步影像文件下载服务的实现
     * @param cacheUrl 是否缓存url
     * @return  同步影像文件下载服务的实现
     */
    static ImageFileDownloadService syncImageFileDownloadService(boolean cacheUrl){
        // Lets callers choose the caching flag, unlike getInstance, which fixes it to true.
        return new ImageFileDownloadService(cacheUrl);
    }

    /**
     * 下载影像文件，并通过zip打包下载
     *
     * @return 打包成功的地址
     */
    String[] downloadScanFile(JSONArray fileList, String zipName);

}
