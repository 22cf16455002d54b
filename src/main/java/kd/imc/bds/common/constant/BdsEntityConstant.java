/*
 * Names the entity identifiers for this module's stored data. They cover bills, files, invoices
 * and their links, logs, view, cover, scan spot and scheme settings, scan machines, image
 * migration batches and records, and download tasks. Every value starts with bds_ except
 * BDS_DOWNLOAD_CENTER, whose value is bdm_download_center.
 */
package kd.imc.bds.common.constant;

public class BdsEntityConstant {
	public static final String FILE="bds_file";
	public static final String BILL="bds_bill";
	public static final String INVOICE="bds_invoice";
	public static final String RECEIVE_TASK_LOG="bds_receivetask_log";
	public static final String BILL_FILE="bds_bill_file";
	public static final String BILL_BILL_LOG="bds_bill_log"; 
    public static final String BILL_BILL_INVOICE="bds_bill_invoice";
    /**
     * The value shortens invoice to inv, giving "bds_bill_inv_dedup", so it cannot be derived from
     * the constant name.
     */
    public static final String BILL_BILL_INVOICE_DEDUP="bds_bill_inv_dedup";
    
    public static final String BDS_VIEW_CONFIG="bds_view_config";
    public static final String BDS_LOG_DELETE_JOB="bds_log_delete_job";
    
    public static final String BDS_FILE_MIGRATION_LOG="bds_file_migration_log";
    
    public static final String BDS_MIGRATION_FILE_PAGE="bds_migration_file_page";
    
    public static final String BDS_COVER_CONFIG="bds_cover_config";
    
    public static final String BDS_SCAN_SPOT_CONFIG="bds_scan_spot_config";
    
    /**
     * The value is "bds_user_scan_spot", which differs from the constant name, so search by value
     * when tracing uses.
     */
    public static final String BDS_DEFAULT_SCAN_SPOT="bds_user_scan_spot";
    
    public static final String BDS_COMMIT_ERP_LOG="bds_commit_erp_log";  
    
    public static final String BDS_ERPPUSH_LOG="bds_erppush_log";
    /**
     * 覆盖页模板
     */
    public static final String BDS_FILE_PAGE_TPL="bds_file_page_tpl";
    /**
     * 扫描机管理实体
     */
    public static final String BDS_ACCESS_MACHINE="bds_access_machine";
    /**
     * 模式实体
     */
    public static final String BDS_MODE="bds_mode";
    
    /**
     * 扫描方案实体
     */
    public static final String BDS_SCHEME_CONFIG="bds_scheme_config";

    /**
     * 影像迁移批次实体
     */
    public static final String BDS_MIGRATION_BATCH="bds_migration_batch";

    /**
     * 影像迁移实体
     */
    public static final String BDS_MIGRATION_BILL="bds_migration_bill";

    /**
     * 影像迁移实体
     */
    public static final String BDS_MIGRATION_FILE="bds_migration_file";

    public static final String BDS_MIGRATION_SOURCE = "bds_migration_source";

    public static final String BDS_MIGRATION_MAPPING = "bds_migration_mapping";

    public static final String BDS_MIGRATION_STATISTICS = "bds_migration_statistics";

    /**
     * 下载中心
     */
    public static final String BDS_DOWNLOAD_CENTER = "bdm_download_center";

    /**
     * Separate from BDS_DOWNLOAD_CENTER, whose value carries the bdm_ prefix instead of bds_.
     */
    public static final String BDS_DOWNLOAD_TASK = "bds_download_task";
}
