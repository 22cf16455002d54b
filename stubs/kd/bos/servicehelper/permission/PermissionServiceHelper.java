package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's permission service: answers from grant rows stored as
 * "perm_grant" with fields "user" (user id), "entity" (entity number), "permitem" (permission
 * item id) and optionally "org" (org id; unset or 0 grants in every org). No row, no permission.
 */
public class PermissionServiceHelper {

    public static final String GRANT_ENTITY = "perm_grant";

    /** 1 when a grant row allows it, 0 otherwise. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        if (entityNum == null || permItemId == null) {
            return 0;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(GRANT_ENTITY, "id,org", new QFilter[]{
                new QFilter("user", "=", userId),
                new QFilter("entity", "=", entityNum),
                new QFilter("permitem", "=", permItemId)});
        if (rows == null) {
            return 0;
        }
        for (DynamicObject row : rows) {
            long org = row.getLong("org");
            if (org == 0L || org == orgId) {
                return 1;
            }
        }
        return 0;
    }
}
