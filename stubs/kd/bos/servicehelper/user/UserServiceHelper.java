package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the platform's user service: reads users from the stored "bos_user" rows. */
public class UserServiceHelper {

    public static final String USER_ENTITY = "bos_user";

    /** The user's id, number and name; null when no such user is stored. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(USER_ENTITY, "id,number,name",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("id", row.getLong("id"));
        info.put("number", row.getString("number"));
        info.put("name", row.getString("name"));
        return info;
    }
}
