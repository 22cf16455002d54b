/*
 * Bundles three results as plain fields with no defaults, so each getter returns null until its
 * setter runs.
 */
package kd.imc.bds.common.model;

import com.alibaba.fastjson.JSONArray;

public class ViewImageDTO {
    //billno group下获取的两个返回
    private String groupName;
    private JSONArray groupData;
    //查看影像返回
    private JSONArray viewData;


    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public JSONArray getGroupData() {
        return groupData;
    }

    public void setGroupData(JSONArray groupData) {
        // The array is stored by reference, so later changes made through the caller's reference
        // show up here.
        this.groupData = groupData;
    }

    public JSONArray getViewData() {
        return viewData;
    }

    public void setViewData(JSONArray viewData) {
        this.viewData = viewData;
    }
}
