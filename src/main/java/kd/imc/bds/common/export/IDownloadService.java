package kd.imc.bds.common.export;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.imc.bds.common.constant.BdsConfigContant;

/**
 * 影像下载的接口
 *
 */
public interface IDownloadService {


    /**
     * 按照分组，多组默认参数对的pdf文件，将多组固定参数对pdf在线合并，下载多个合并的pdf，然后zip打包下载，返回上传地址
     *
     * @param groupImage 多组默认参数对的pdf文件分组
     * @param zipName    zip压缩包名称
     * @return 上传地址
     */
    String[] groupMergePdfAndZipAndUpload(Map<String, JSONArray> groupImage, String zipName);


    /**
     * 调用在线合并接口，下载合并后的文件，返回保存地址
     *
     * @param fileList   合并pdf文件的列表参数
     * @param bigPdfName 合并后的pdf文件名
     * @return 保存地址
     */
    String[] mergeToPdfAndUpload(JSONArray fileList, String bigPdfName);

    /**
     * 生成下载的实现类
     * @return 下载的实现类
     */
    static IDownloadService newDownloadService(){
        // If the download center is enabled, requests go to the asynchronous task service.
        // Otherwise a synchronous DownloadService is used, with URL caching switched on.
        boolean useDownloadCenter = BdsConfigContant.useDownloadCenter();
        IDownloadService service = new DownloadTaskService();
        if(!useDownloadCenter){
            service = syncDownloadService(true);
        }
        return service;
    }
    /**
     * Each call returns a new instance.
     */
    static DownloadService syncDownloadService(boolean cacheUrl){
        return new DownloadService(cacheUrl);
    }
}
