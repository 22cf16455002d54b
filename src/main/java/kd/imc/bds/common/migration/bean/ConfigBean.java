/*
 * Mutable holder for the connection settings of the legacy image system, filled field by field.
 * Only the protocol has a default, http. baseUrl, ip, port and the viewing user's id and name all
 * start null, so code that builds the address must test baseUrl for blank before falling back to
 * the separate parts.
 */
package kd.imc.bds.common.migration.bean;

/**
 * 数据迁移：旧影像系统的访问配置
 * <p>
 * baseUrl comes from bds_config base_url. When it is blank, the address is built as
 * http://ip:port/ from the other fields.
 */
public class ConfigBean {

    /**
     * 旧影像系统地址
     */
    private String baseUrl;

    /**
     * 协议，默认 http
     */
    private String http = "http";

    /**
     * 旧影像系统IP
     */
    private String ip;

    /**
     * 旧影像系统端口
     */
    private String port;

    /**
     * 调阅用户ID
     */
    private String userId;

    /**
     * 调阅用户名
     */
    private String userName;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getHttp() {
        return http;
    }

    public void setHttp(String http) {
        this.http = http;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
