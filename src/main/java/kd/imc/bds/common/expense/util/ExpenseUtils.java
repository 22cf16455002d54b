/*
 * Loads a single bds_bill record with every field listed by MetadataUtil, matched either by image
 * serial number or by expense id. The image-number lookup reads the closeResource setting from
 * bds_config on each call to decide which extra conditions to apply. The expense-id lookups use
 * fixed conditions.
 */
package kd.imc.bds.common.expense.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MetadataUtil;

import org.apache.commons.lang3.StringUtils;

public class ExpenseUtils {

    /**
     * 根据图片流水号查询单据
     * @param ImageNo  图像识别原始流水号
     * @param billType 业务对象编码
     * @param resource 单据来源
     */
    public static DynamicObject getBillDO(String ImageNo, String billType, String resource) {
        QFilter imageNoQF = new QFilter("image_no", "=", ImageNo);
        QFilter billTypeQF = new QFilter("entityid", "=", billType);
        // Example: "1" matches on image_no, entityid and resource. "2" drops the resource
        // condition. Any other value matches on image_no alone and ignores billType and resource.
        // A missing value takes this last branch, because StringUtils.equals treats null as
        // unequal to both strings.
        String value = ImcConfigUtil.getValue("bds_config","closeResource");

        // 配置 closeResource 决定查询时附加的过滤条件
        if (StringUtils.equals("1", value)) {
            QFilter resourceQF = new QFilter("resource", "=", resource);
            return BusinessDataServiceHelper.loadSingle("bds_bill",
                    MetadataUtil.getFields("bds_bill"), new QFilter[] { imageNoQF, billTypeQF,resourceQF });
        } else if (StringUtils.equals("2", value)) {
            return BusinessDataServiceHelper.loadSingle("bds_bill",
                    MetadataUtil.getFields("bds_bill"), new QFilter[] { imageNoQF, billTypeQF });
        } else {
            return BusinessDataServiceHelper.loadSingle("bds_bill",
                    MetadataUtil.getFields("bds_bill"), new QFilter[] { imageNoQF });
        }
    }

    /**
     * Unlike getBillDO, this always applies all three conditions, whatever closeResource says.
     */
    public static DynamicObject getBillDOOfExpenseId(String expense_id, String billType, String resource) {
        QFilter expenseIdQF = new QFilter("expense_id", "=", expense_id);
        QFilter billTypeQF = new QFilter("entityid", "=", billType);
        QFilter resourceQF = new QFilter("resource", "=", resource);
        return BusinessDataServiceHelper.loadSingle("bds_bill",
                MetadataUtil.getFields("bds_bill"), new QFilter[] { expenseIdQF, billTypeQF, resourceQF });
    }

    /**
     * Matches on expense id alone, with no type or source condition.
     */
    public static DynamicObject getBillDOOfExpenseId(String expense_id) {
        QFilter expenseIdQF = new QFilter("expense_id", "=", expense_id);
        return BusinessDataServiceHelper.loadSingle("bds_bill",
                MetadataUtil.getFields("bds_bill"), new QFilter[] { expenseIdQF });
    }


}
