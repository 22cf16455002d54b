package kd.imc.bds.common.expense.third;

import java.util.List;
import java.util.Set;

/**
 * 排除重复数据接口
 */
public interface SyncDelRepeatInvoice {
    /**
     * @param minStorageTime 最小入库时间
     * @param imageNos 数据列表
     * @return 重复的数据列表
     */
    public Set<String> getRepeatList(long minStorageTime, List<String> imageNos);
}
