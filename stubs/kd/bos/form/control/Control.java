/* Stand-in for the platform's control on a form: its key and the view it sits on. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private final String key;
    private IFormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** Setup: the view sets itself here when the control is added to it. */
    public void setView(IFormView view) {
        this.view = view;
    }
}
