/*
 * Names the two image handling modes, matching ("1") and sync ("2"), and translates a mode code
 * into its display name.
 */
package kd.imc.bds.common.enums;

import java.util.Arrays;
import java.util.Optional;

public enum ImageModeEnum {
    /**
     * 匹配模式
     */
    MATCH("1", "匹配模式"),
    /**
     * 同步模式
     */
    SYNC("2", "同步模式");

    private final String code;
    private final String name;

    ImageModeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * 根据key 获取名称
     */
    public static String getValueByCode(String code) {
    	// Scans the constants in order and returns the first matching name, or null for an unknown
    	// or null code, since equals(null) is false.
    	Optional<String> optional = Arrays.stream(values())
    			.filter(item -> item.getCode().equals(code))
    			.map(ImageModeEnum::getName).findFirst();
        return optional.orElse(null);
    }
}
