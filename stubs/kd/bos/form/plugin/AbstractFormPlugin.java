/* Stand-in for the platform's base of form plug-ins: the view it works on and its open event. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;

public class AbstractFormPlugin {
    private IFormView view;

    /** Setup: attaches the view this plug-in works on. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public <T extends Control> T getControl(String key) {
        return view == null ? null : view.<T>getControl(key);
    }

    /** Called before the form opens; a plug-in may cancel the open through the event. */
    public void preOpenForm(PreOpenFormEventArgs e) {
    }
}
