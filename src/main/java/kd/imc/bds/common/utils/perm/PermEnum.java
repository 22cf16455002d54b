/*
 * Defines three permission items, delete, submit and save, each with a permission pk, a display
 * name and a number, all read through getters.
 */
package kd.imc.bds.common.utils.perm;

public enum PermEnum {

    DELETE("4715e1f1000000ac", "删除", "delete"),
    SUBMIT("804f6478000000ac", "提交", "submit"),
    SAVE("0=KX5+QVF5+R", "保存", "save");

    private String permPk;
    private String permName;
    private String perNumber;

    private PermEnum(String permPk, String permName, String perNumber) {
        this.permPk = permPk;
        this.permName = permName;
        this.perNumber = perNumber;
    }

    public String getPermPk() {
        return permPk;
    }

    public String getPermName() {
        return permName;
    }

    public String getPerNumber() {
        return perNumber;
    }
}
