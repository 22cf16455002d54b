/*
 * Runs as a scheduled task that starts an image data migration. It reads the "erp" and
 * "other_image" settings from bds_config, and a blank erp is treated as the XH code. With DKWS
 * images, XH uses MigrationImageDKWSService and OTHER uses ExcelMigrationImageDKWSService. Any
 * other combination does nothing.
 */
package kd.imc.bds.common.migration;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.bds.common.migration.service.ExcelMigrationImageDKWSService;
import kd.imc.bds.common.migration.service.MigrationImageDKWSService;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * @description: 数据迁移定时任务
 */
public class MigrationImageTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		String otherImage =  ImcConfigUtil.getValue("bds_config", "other_image");
		String erp =  ImcConfigUtil.getValue("bds_config", "erp");
		if (StringUtils.isBlank(erp)){
			erp = MigrationErpEnum.XH.getCode();
		}

		// The other_image value must equal the DKWS code on both branches, so any other image
		// setting skips the migration.
		if (MigrationErpEnum.XH.getCode().equals(erp) && MigrationImageEnum.DKWS.getCode().equals(otherImage)){
			MigrationImageDKWSService.getInstance().execute();
		} else if (MigrationErpEnum.OTHER.getCode().equals(erp) && MigrationImageEnum.DKWS.getCode().equals(otherImage)){
			ExcelMigrationImageDKWSService.getInstance().execute();
		}
	}

}
