/*
 * Mutable holder for one editable invoice field: a number, a display name, a value class, a field
 * key, and whether input is required and editing allowed. The three constructors differ only in
 * how many of the two flags they take. Flags that are not passed default to not required and
 * editable, and every value can be changed later through setters.
 */
package kd.imc.bds.common.enums;

public class EditInvoiceFieldConfig {
    private String number;
    private String name;
    private Class clazz;
    private String field;
    //是否必填
    private boolean mustInput;
    //是否可编辑
    private boolean canEdit;

    /**
     * Defaults to optional and editable.
     */
    public EditInvoiceFieldConfig(String number, String name, Class clazz, String field) {
        this.number = number;
        this.name = name;
        this.clazz = clazz;
        this.field = field;
        this.mustInput = false;
        this.canEdit = true;
    }

    /**
     * Editing stays allowed; only the required flag is chosen here.
     */
    public EditInvoiceFieldConfig(String number, String name, Class clazz, String field, boolean mustInput) {
        this.number = number;
        this.name = name;
        this.clazz = clazz;
        this.field = field;
        this.mustInput = mustInput;
        this.canEdit = true;
    }

    public EditInvoiceFieldConfig(String number, String name, Class clazz, String field, boolean mustInput, boolean canEdit) {
        this.number = number;
        this.name = name;
        this.clazz = clazz;
        this.field = field;
        this.mustInput = mustInput;
        this.canEdit = canEdit;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class getClazz() {
        return clazz;
    }

    public void setClazz(Class clazz) {
        this.clazz = clazz;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }
}
