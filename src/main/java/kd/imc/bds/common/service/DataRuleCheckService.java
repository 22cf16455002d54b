/*
 * Checks that the current user holds every listed label permission in the current org. Each number
 * is resolved to a perm_permitem id within the BDS_BIZAPP application and then checked against
 * bds_label_permit.
 */
package kd.imc.bds.common.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DataRuleCheckService {

    private static final Log LOGGER = LogFactory.getLog(DataRuleCheckService.class);

    private static final String BDS_BIZAPP = "2I3WC01UAPX3";

    private static final String LABEL_PERMIT_ENTITY = "bds_label_permit";

    public static boolean checkLabelPermission(List<String> permissions) {
        // No permissions to check means access is granted.
        if (permissions == null || permissions.isEmpty()) {
            return true;
        }
        try {
            RequestContext ctx = RequestContext.get();
            long userId = ctx.getCurrUserId();
            long orgId = ctx.getOrgId();

            for (String permNumber : permissions) {
                // Blank numbers and numbers with no matching permission item are skipped, so
                // unknown numbers never deny access.
                if (permNumber == null || permNumber.isEmpty()) {
                    continue;
                }
                QFilter numberQf = new QFilter("number", "=", permNumber);
                QFilter bdsQf = new QFilter("bizapp", "=", BDS_BIZAPP);
                DynamicObjectCollection query = QueryServiceHelper.query("perm_permitem",
                        "id", new QFilter[]{numberQf, bdsQf});
                if (query == null || query.isEmpty()) {
                    LOGGER.info("标签权限项未找到, permNumber={}", permNumber);
                    continue;
                }
                String permItemId = query.get(0).getString("id");
                int checkResult = PermissionServiceHelper.checkPermission(
                        userId, orgId, "bds", LABEL_PERMIT_ENTITY, permItemId);
                // A result of zero or less denies access at once, and the remaining numbers are
                // not checked.
                if (checkResult <= 0) {
                    LOGGER.info("标签权限校验不通过, permNumber={}", permNumber);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("标签权限校验异常", e);
            // Any error during lookup or checking denies access.
            return false;
        }
    }

}
