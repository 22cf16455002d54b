/* Stand-in for the platform's list view: an in-memory form view that lists the rows of a bill form. */
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final String billFormId;

    public ListView(ListShowParameter parameter) {
        super(parameter);
        this.billFormId = parameter.getBillFormId();
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }
}
