/* Stand-in for the platform's builder of list show parameters. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list of the given bill form picked from in a modal box (lookup). */
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        return createShowListForm(billFormId, multiSelect, 0, false);
    }

    /**
     * A list of the given bill form. Style 0 is a modal lookup box; any other style is a list page
     * opened in a new main tab.
     */
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect, int f7Style,
        boolean showApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setMultiSelect(multiSelect);
        parameter.setF7Style(f7Style);
        parameter.setShowApproved(showApproved);
        if (f7Style == 0) {
            parameter.setFormId("bos_listf7");
            parameter.setLookUp(true);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            parameter.setFormId("bos_list");
            parameter.setLookUp(false);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }
        return parameter;
    }
}
