package kd.imc.bds.common;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * 示例：代替宿主平台完成宿主的那一部分（请求上下文、配置数据），再按调用方的方式调用本库。
 */
public class Example {

    public static void main(String[] args) {
        RequestContext ctx = RequestContext.create();
        ctx.setTenantId("tenant_demo");
        ctx.setAccountId("account_demo");
        ctx.setUserId("10001");
        ctx.setOrgId(100000L);

        saveConfig("bds_config", "bds_config_image_size", "200");

        FormShowParameter param = new FormShowParameter();
        param.setFormId("bds_bill");
        PreOpenFormEventArgs event = new PreOpenFormEventArgs(param);
        new LicenseFormPlugin().preOpenForm(event);
        System.out.println("打开 bds_bill: cancel=" + event.isCancel() + ", message=" + event.getCancelMessage());

        System.out.println("bds_config image_size=" + ImcConfigUtil.getValue("bds_config", "image_size"));
    }

    private static void saveConfig(String type, String key, String value) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject(ImcConfigUtil.INVSM_PARAM_CONFIGURATION);
        config.set("config_type", type);
        config.set("config_key", key);
        config.set("config_value", value);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }
}
