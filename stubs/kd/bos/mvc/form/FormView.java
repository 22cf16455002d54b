/*
 * Stand-in for the platform's form view: a plain in-memory page. It keeps what the code asked it to
 * show or set (forms shown, messages, URLs opened, control updates, model values, page cache) so a
 * caller can read it back.
 */
package kd.bos.mvc.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {

    /** One message the view was asked to show. Kind: message, tip, success, error, confirm, operationResult. */
    public static class Notice {
        private final String kind;
        private final String message;
        private final String detail;
        private final Integer duration;
        private final Object data;
        private final Map<Integer, String> buttonCaptions;

        Notice(String kind, String message, String detail, Integer duration, Object data,
            Map<Integer, String> buttonCaptions) {
            this.kind = kind;
            this.message = message;
            this.detail = detail;
            this.duration = duration;
            this.data = data;
            this.buttonCaptions = buttonCaptions;
        }

        public String getKind() {
            return kind;
        }

        public String getMessage() {
            return message;
        }

        public String getDetail() {
            return detail;
        }

        /** Milliseconds asked for, or null. */
        public Integer getDuration() {
            return duration;
        }

        /** The confirm callback listener, or the operation result shown. */
        public Object getData() {
            return data;
        }

        public Map<Integer, String> getButtonCaptions() {
            return buttonCaptions;
        }

        @Override
        public String toString() {
            return kind + ": " + message;
        }
    }

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final IPageCache pageCache;
    private final Map<String, Control> controls = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> controlStates = new ConcurrentHashMap<>();
    private final List<FormShowParameter> shownForms = new CopyOnWriteArrayList<>();
    private final List<Notice> notices = new CopyOnWriteArrayList<>();
    private final List<String> openedUrls = new CopyOnWriteArrayList<>();

    /** A view of this form, with a new page id. */
    public FormView(String formId) {
        this(newParameter(formId));
    }

    /** A view opened with this show parameter; a missing page id is generated. */
    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null || formShowParameter.getPageId().isEmpty()) {
            formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.model = new FormDataModel(formShowParameter.getFormId());
        this.pageCache = new PageCache(formShowParameter.getPageId());
    }

    private static FormShowParameter newParameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    /** Setup: puts a control on this view under its key. */
    public <T extends Control> T addControl(T control) {
        control.setView(this);
        controls.put(control.getKey(), control);
        return control;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return key == null ? null : (T) controls.get(key);
    }

    private Map<String, Object> state(String key) {
        Map<String, Object> state = controlStates.get(key);
        if (state == null) {
            Map<String, Object> created = new ConcurrentHashMap<>();
            state = controlStates.putIfAbsent(key, created);
            if (state == null) {
                state = created;
            }
        }
        return state;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        if (keys == null || enable == null) {
            return;
        }
        for (String key : keys) {
            if (key != null) {
                // Only recorded, for getControlState to read back; the platform would enable or
                // disable these controls on the client page.
                state(key).put("enable", enable);
            }
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        if (key == null || metadata == null) {
            return;
        }
        for (Map.Entry<String, Object> e : metadata.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                state(key).put(e.getKey(), e.getValue());
            }
        }
    }

    /** What was set on the control with this key (e.g. "enable", metadata such as "fc"); empty if nothing. */
    public Map<String, Object> getControlState(String key) {
        Map<String, Object> state = controlStates.get(key);
        return state == null ? Collections.<String, Object>emptyMap() : new HashMap<>(state);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Only recorded, for getShownForms; unlike the platform, no form is opened and none of its
        // plug-ins run.
        shownForms.add(parameter);
    }

    /** The forms shown, in order. */
    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    @Override
    public void openUrl(String url) {
        // Only recorded, for getOpenedUrls; unlike the platform, no page is opened in the browser.
        openedUrls.add(url);
    }

    /** The URLs opened, in order. */
    public List<String> getOpenedUrls() {
        return Collections.unmodifiableList(openedUrls);
    }

    private void notice(String kind, String message, String detail, Integer duration, Object data,
        Map<Integer, String> buttonCaptions) {
        // Messages, notifications and operation results are only recorded here, where the platform
        // would show them on the client page.
        notices.add(new Notice(kind, message, detail, duration, data, buttonCaptions));
    }

    /** The messages shown, in order. */
    public List<Notice> getNotices() {
        return Collections.unmodifiableList(notices);
    }

    @Override
    public void showMessage(String message) {
        notice("message", message, null, null, null, null);
    }

    @Override
    public void showTipNotification(String message) {
        notice("tip", message, null, null, null, null);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        notice("tip", message, null, duration, null, null);
    }

    @Override
    public void showSuccessNotification(String message) {
        notice("success", message, null, null, null, null);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        notice("success", message, null, duration, null, null);
    }

    @Override
    public void showErrorNotification(String message) {
        notice("error", message, null, null, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        // The listener is only kept as the notice's data and is never called, whereas the platform
        // calls it back once the user answers the confirm box.
        notice("confirm", message, null, null, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        notice("confirm", message, detail, null, listener,
            buttonCaptions == null ? null : new HashMap<>(buttonCaptions));
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        notice("operationResult", title, null, null, result, null);
    }
}
