/* Stand-in for the platform's form view: what a plug-in asks the page to show or set. */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    /** The control with this key, or null; typed as the caller expects. */
    <T extends Control> T getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void showMessage(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions);

    void showOperationResult(OperationResult result, String title);
}
