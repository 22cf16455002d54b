/*
 * Holds one image migration log record with its detail rows, built from a stored DynamicObject
 * through the static get method. The header fields are copied directly, and the detail collection
 * "bds_file_mig_log_item" is filtered and converted row by row with MigrationImageLogItemBean.get.
 */
package kd.imc.bds.common.migration.bean;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

public class MigrationImageLogBean {

    /**
     * 表ID
     */
    private long id;

    /**
     * 任务类型
     */
    private String type;

    /**
     * 执行日期
     */
    private Date executeDate;

    /**
     * 批次号
     */
    private String uuid;

    /**
     * 导入文件Id
     */
    private Long importFile;


    /**
     * Detail rows. This stays null until setItemList or get fills it.
     */
    private List<MigrationImageLogItemBean> itemList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public List<MigrationImageLogItemBean> getItemList() {
        return itemList;
    }

    public void setItemList(List<MigrationImageLogItemBean> itemList) {
        this.itemList = itemList;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getImportFile() {
        return importFile;
    }

    public void setImportFile(Long importFile) {
        this.importFile = importFile;
    }

    /**
     * Reads the header columns by name, then builds itemList sized to the full detail collection,
     * even though filtered rows leave it shorter.
     */
    public static MigrationImageLogBean get(DynamicObject dy){
        MigrationImageLogBean milb = new MigrationImageLogBean();
        milb.setId(dy.getLong("id"));
        milb.setType(dy.getString("type"));
        milb.setExecuteDate(dy.getDate("executedate"));
        milb.setUuid(dy.getString("uuid"));
        milb.setImportFile(dy.getLong("import_file"));

        DynamicObjectCollection logItemColl = dy.getDynamicObjectCollection("bds_file_mig_log_item");
        // 跳过影像类型为1的明细，其余明细类型置为0
        milb.itemList = Lists.newArrayListWithExpectedSize(logItemColl.size());
        for(DynamicObject logItem : logItemColl){
            if(StringUtils.equals(logItem.getString("scan_bill_type"), "1")){
                continue;
            }
            // The type is written back onto the source detail row before conversion. Every kept
            // bean therefore carries "0", and the caller's DynamicObject is changed as well.
            logItem.set("scan_bill_type","0");
            milb.itemList.add(MigrationImageLogItemBean.get(logItem));
        }

        return milb;
    }
}
