/*
 * Looks up bill image records created within a half-open date range whose image state is the ready
 * code from EASImageStateEnum. The String overload parses yyyy-MM-dd text, moves both dates to the
 * start of their day and hands them to the Date overload. That overload builds three filters and
 * queries the imagenumber field of billimagemaintain.
 */
package kd.imc.bds.common.copy;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.imc.bds.common.eas.EASImageStateEnum;
import kd.imc.bds.common.utils.DateUtils;

public class CopyDKWSService {
    /**
     * 根据日期范围获取影像号码，[startDate，endDate)，获取影像状态为：2有影像
     * @param startDate 开始日期，格式：yyyy-MM-dd
     * @param endDate 结束日期，格式：yyyy-MM-dd
     */
    private List<String> getImageNos(String startDate, String endDate){
        Date start = DateUtils.parseDate("yyyy-MM-dd", startDate);
        Date end = DateUtils.parseDate("yyyy-MM-dd", endDate);
        // Both bounds are cut to day start, so the end day itself is excluded. Passing the same
        // day for both start and end gives an empty range.
        start = DateUtils.getDayStart(start);
        end = DateUtils.getDayStart(end);
        return getImageNos(start, end);
    }

    /**
     * 根据日期范围获取影像号码，[startTime，endTime)，获取影像状态为：2有影像
     * @param startTime 开始时间
     * @param endTime 结束时间
     */
    private List<String> getImageNos(Date startTime, Date endTime){
        // The >= start and < end filters together form the [start, end) range named in the doc
        // comments.
        QFilter startDateQf = new QFilter("createtime", ">=", startTime);
        QFilter endDateQf = new QFilter("createtime", "<", endTime);
        // The state filter compares against the string "2" from IMAGE_READY.getStatus().
        QFilter imageStateQf = new QFilter("imagestate", "=", EASImageStateEnum.IMAGE_READY.getStatus());
        DataSet ds = ORM.create().queryDataSet(CopyDKWSService.class.getName(), "billimagemaintain", "imagenumber",
                new QFilter[]{startDateQf, endDateQf, imageStateQf}, "id", 0, 1000);

        ORMUtil.toDynamicObjectCollection(ds, "billimagemaintain");
        return null;
    }
}
