/*
 * Decides whether the current user may use a button or operation on a form or list. The lookup
 * uses the current user and org from RequestContext and the bds app. checkPermissionByNumber turns
 * a permission number into a permission id with getPermissionId, which tries three enum constants
 * before querying perm_permitem. It then asks PermissionServiceHelper. A config switch and an
 * unresolved id both grant access instead of denying it.
 */
package kd.imc.bds.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.utils.perm.PermEnum;

/**
 * 权限校验
 */
public class PermissionUtils {
    private static Log LOGGER = LogFactory.getLog(PermissionUtils.class);

    /**
     * 判断是否有权限
     */
    public static boolean checkPermissionByNumber(IFormView view, String permNumber) {
        String flag = ImcConfigUtil.getValue("bds_config", "close_button_check_permission");
        // Setting "1" disables every check, so each button is allowed.
        if (StringUtils.isNotEmpty(flag) && "1".equals(flag)) {
            return true;
        }
        RequestContext ctx = RequestContext.get();
        long userId = ctx.getCurrUserId();
        long orgId = ctx.getOrgId();

        String entityId = "";
        // Lists check against the bill form they show, not the list entity itself.
        if (view instanceof IListView) {
            entityId = ((IListView) view).getBillFormId();
        } else {
            entityId = view.getEntityId();
        }

        String permissionId = getPermissionId(permNumber);
        LOGGER.info("{} 的权限id为{}", permNumber, permissionId);
        // An empty id means no permission item matched the number, and this counts as allowed.
        if (StringUtils.isEmpty(permissionId)) {
            return true;
        }
        int checkPerm = PermissionServiceHelper.checkPermission(userId, orgId, "bds", entityId, permissionId);
        LOGGER.info("{} 的权限为{}", permNumber, checkPerm);
        // Only a positive result from the permission service counts as granted.
        return checkPerm > 0;
    }

    /**
     * Unlike checkPermissionByNumber, perm must already be a permission id, the entity is always
     * view.getEntityId() even for lists, and the config switch is not consulted.
     */
    public static boolean checkPermission(long userId, Long orgId,IFormView view, String perm) {
        int checkPerm = PermissionServiceHelper.checkPermission(userId, orgId, "bds", view.getEntityId(), perm);
        return checkPerm > 0;
    }


    public static String getPermissionId(String number) {
        if (PermEnum.SAVE.getPerNumber().equals(number)) {
            return PermEnum.SAVE.getPermPk();
        } else if (PermEnum.SUBMIT.getPerNumber().equals(number)) {
            return PermEnum.SUBMIT.getPermPk();
        } else if (PermEnum.DELETE.getPerNumber().equals(number)) {
            return PermEnum.DELETE.getPermPk();
        } else {
            // Other numbers are looked up by prefixed code, e.g. "audit" searches NUMBER =
            // "bds_audit" restricted to one business app.
            QFilter numberQf = new QFilter("NUMBER", "=", "bds_" + number);
            QFilter bdsQf = new QFilter("bizapp", "=", "2I3WC01UAPX3");
            DynamicObjectCollection query = QueryServiceHelper.query("perm_permitem", "id", new QFilter[]{numberQf, bdsQf});
            if (!CollectionUtils.isEmpty(query)) {
                return query.get(0).getString("id");
            }
        }

        // Empty string, never null, when nothing matched, which checkPermissionByNumber treats as
        // allowed.
        return "";

    }


}
