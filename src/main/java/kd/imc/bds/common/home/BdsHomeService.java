/*
 * Loads the current user's bills for one organisation and a modification-time window, optionally
 * narrowed by image and handle status, and then loads the files attached to those bills.
 * getBdsFile calls getBdsBill first and queries files by bill id in batches, while
 * createDateFilter builds the day-granular time range that getBdsBill uses.
 */
package kd.imc.bds.common.home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.MetadataUtil;

public class BdsHomeService {

    /**
     * 根据条件查询当前用户在组织下的单据
     */
    public static List<DynamicObject> getBdsBill(Long orgId, Date firstDate, Date endDate, Set<String> imageStatus, Set<String> handleStatus) {
        // The user id from the request context is parsed as a long; a non-numeric id makes this
        // throw before any query runs.
        long userId = Long.parseLong(RequestContext.get().getUserId());

        // 设置时间查询范围条件 修改时间
        QFilter bdsBillDateFilter = createDateFilter("modifytime",firstDate,endDate);

        //设置操作人为当前登录用户
        QFilter userFilter = new QFilter("creator","=",userId);
        //设置组织过滤条件
        QFilter orgFilter = new QFilter("org","=",orgId);
        // and() is called for its effect on bdsBillDateFilter and its return value is dropped, so
        // every later condition is attached to the date filter that is finally passed to load.
        bdsBillDateFilter.and(userFilter);
        bdsBillDateFilter.and(orgFilter);

        //影像状态过滤
        if(!CollectionUtils.isEmpty(imageStatus)){
            QFilter imageStatusFilter = new QFilter("image_status","in",imageStatus);
            bdsBillDateFilter.and(imageStatusFilter);

        }
        //处理状态过滤
        if(!CollectionUtils.isEmpty(handleStatus)){
            QFilter handleStatusFilter =  new QFilter("handle_status","in",handleStatus);
            bdsBillDateFilter.and(handleStatusFilter);

        }
        //查询相应的字段值
        DynamicObject[] bdsBillObjs = BusinessDataServiceHelper
                .load("bds_bill", MetadataUtil.getFields("bds_bill"),
                        bdsBillDateFilter.toArray());

        // 转换类型
        return Arrays.stream(bdsBillObjs).collect(Collectors.toList());
    }
    /**
     * 根据查询到的单据查询相关文件
     */
    public static List<DynamicObject> getBdsFile(Long orgId, Date firstDate, Date endDate, Set<String> imageStatus, Set<String> handleStatus) {

        //获取单据
        List<DynamicObject> bdsBillList = BdsHomeService.getBdsBill(orgId,firstDate,endDate,imageStatus,handleStatus);

        //获取单据id
        List<Object> bdsBillIds = bdsBillList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());

        List<DynamicObject> bdsFileList = new ArrayList<>();
        // Bill ids are grouped by listGroup with a size of 1000, so each "in" filter carries a
        // bounded id list and one file query runs per group.
        List<List<Object>> bdsBillIdListGroup = CommonUtils.listGroup(bdsBillIds, 1000);

        for(List<Object> objects : bdsBillIdListGroup){

            // 通过单据id找对应的文件
            QFilter billIdFilter = new QFilter("billid", "in", objects);
            DynamicObject[] bdsFilesByGroup = BusinessDataServiceHelper
                    .load("bds_file", MetadataUtil.getFields("bds_file"),
                                    billIdFilter.toArray());

            // Files from every group are collected in group order into one list; no filtering for
            // duplicates is done here.
            bdsFileList.addAll(Arrays.stream(bdsFilesByGroup).collect(Collectors.toList()));

        }


        return bdsFileList;
    }

    /**
     * 设置日期过滤条件
     */
    public static QFilter createDateFilter(String dateFieldName, Date firstDate, Date endDate) {
        // Formatting to yyyy-MM-dd and parsing back drops the time of day. A firstDate at 15:30
        // becomes 00:00 of that day, and an endDate at 09:00 becomes 00:00 of its day, so the
        // range is start-of-first-day inclusive up to start-of-end-day exclusive, and the end
        // day's own records are left out.
        String firstDateStr = DateUtils.formatDate("yyyy-MM-dd", firstDate);
        String endDateStr = DateUtils.formatDate("yyyy-MM-dd", endDate);
        return new QFilter(dateFieldName, ">=", DateUtils.parseDate("yyyy-MM-dd", firstDateStr))
                .and(dateFieldName, "<", DateUtils.parseDate("yyyy-MM-dd", endDateStr));
    }



}
