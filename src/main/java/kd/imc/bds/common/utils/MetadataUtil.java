/*
 * Builds a comma-separated select list of an entity's top-level fields from its cached metadata,
 * for use with the query services.
 */
package kd.imc.bds.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class MetadataUtil {
    /**
     * 获取表单所有字段，逗号分割，可直接用到queryService
     *
     * @param entityId
     * @return
     */
    public static String getFields(String entityId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        if (mainEntityType != null) {
            StringBuilder sb = new StringBuilder();
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            for (IDataEntityProperty property : mainPros) {
                // Entry (child table) properties are left out, so only header fields appear.
                if (property instanceof EntryProp) {
                    // 分录不要
                    continue;
                }
                // A comma goes before every field except the first.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Base data fields are selected by id under the field's own name: org becomes
                // "org.id as org", so the column keeps the field name but holds the id.
                if (property instanceof BasedataProp) {
                    // 基础资料字段取id，并以原字段名作别名
                    sb.append(property.getName()).append(".id").append(" as ").append(property.getName());
                } else {
                    sb.append(property.getName());
                }
            }
            return sb.toString();
        }
        // When no metadata is found for entityId, the wildcard "*" is returned.
        return "*";
    }
}
