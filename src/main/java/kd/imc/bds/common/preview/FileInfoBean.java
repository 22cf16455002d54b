/*
 * Holds one displayable field entry: a label, its string value, the key of the source field, an
 * optional value-type code and an optional function, all of which can be changed through setters.
 * Nothing in the bean reads valueType or calls dealFunc. They are only carried along for the code
 * that receives the bean, and any unset field stays null.
 */
package kd.imc.bds.common.preview;

import java.util.function.Function;

public class FileInfoBean {

    /**
     * Codes meant for valueType; the bean stores whatever string it is given and never checks it
     * against these.
     */
    public final static String VALUE_TYPE_DATE = "1";
    public final static String VALUE_TYPE_FUNC = "3";

    private String displayName;
    private String value;
    private String fieldKey;
    private String valueType;



    /**
     * Optional transform carried with the entry; null unless the five-argument constructor or
     * setDealFunc supplies it.
     */
    private Function<Object,Object> dealFunc;
    public FileInfoBean(String displayName, String value, String fieldKey) {
        this.displayName = displayName;
        this.value = value;
        this.fieldKey = fieldKey;
    }
    /**
     * Argument order here is key first, then label, the reverse of the other constructors; value,
     * valueType and dealFunc stay null.
     */
    public FileInfoBean(String fieldKey,String displayName) {
        this.displayName = displayName;
        this.fieldKey = fieldKey;
    }

    public FileInfoBean(String displayName, String value, String fieldKey, String valueType) {
        this.displayName = displayName;
        this.value = value;
        this.fieldKey = fieldKey;
        this.valueType = valueType;
    }

    public FileInfoBean(String displayName, String value, String fieldKey, String valueType, Function<Object, Object> dealFunc) {
        this.displayName = displayName;
        this.value = value;
        this.fieldKey = fieldKey;
        this.valueType = valueType;
        this.dealFunc = dealFunc;
    }

    public Function<Object, Object> getDealFunc() {
        return dealFunc;
    }
    public void setDealFunc(Function<Object, Object> dealFunc) {
        this.dealFunc = dealFunc;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
