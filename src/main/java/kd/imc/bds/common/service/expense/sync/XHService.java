/*
 * Sync service whose sync method takes the parameter map and does nothing with it.
 */
package kd.imc.bds.common.service.expense.sync;

import java.util.Map;

public class XHService extends AbstractSyncService{

    @Override
    public void sync(Map<String, Object> paramMap) {

    }
}
