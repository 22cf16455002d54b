/*
 * Answers sync questions from its config, each override reading one setting through the inherited
 * getters.
 */
package kd.imc.bds.common.mode.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import kd.imc.bds.common.mode.AbstractScheme;

public class SyncScheme extends AbstractScheme {


    public SyncScheme(JSONObject schemeConfig, boolean isTempBill) {
        super(schemeConfig, isTempBill);
    }

    @Override
    public boolean notCanSyncStatus(String imageStatus) {
        Set<String> collVal = getCollVal("can_sync_status");
        // Unlike MatchScheme, no empty-status check comes first, so every status, empty included,
        // is looked up in can_sync_status.
        return !collVal.contains(imageStatus);
    }

    @Override
    public boolean syncFileType(String fileType) {
        Set<String> collVal = getCollVal("sync_file_type");
        // Only two file types map to a code, "invoice" to "1" and "attach" to "2"; any other type,
        // or null, returns false.
        if ("invoice".equals(fileType)) {
            return collVal.contains("1");
        }
        if ("attach".equals(fileType)) {
            return collVal.contains("2");
        }
        return false;
    }

    @Override
    public boolean needRecog() {
        String val = getStringVal("sync_need_add_recog");
        // Any value other than "0", null included, gives true.
        return !"0".equals(val);
    }

    @Override
    public boolean allowAddImage() {
        String val = getStringVal("sync_need_add");
        return "1".equals(val);
    }


}
