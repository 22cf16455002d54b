/*
 * Declares the one sync entry point that each expense-bill sync service implements, taking its
 * input as a parameter map.
 */
package kd.imc.bds.common.service.expense.sync;

import java.util.Map;

/**
 * @Description 同步报销单抽象类
 */
public abstract class AbstractSyncService {

    public abstract void sync(Map<String, Object> paramMap);

}
