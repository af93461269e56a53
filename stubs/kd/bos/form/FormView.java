// Stand-in for the platform: an in-memory form page that keeps what was done to it, for the host to read back.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    // Open pages of the session by page id (getViewNoPlugin looks here).
    public static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

    public record Notice(String kind, String text, int millis) {
    }

    public record Confirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
    }

    private final FormShowParameter parameter;
    private IFormView parentView;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<IFormView> sentActions = new ArrayList<>();
    private int activations;

    private final IDataModel model = new IDataModel() {
        @Override
        public Object getValue(String key) {
            return values.get(key);
        }

        @Override
        public void setValue(String key, Object value) {
            values.put(key, value);
        }
    };

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString());
        }
        PAGES.put(parameter.getPageId(), this);
    }

    // Host side: the page this one was opened from.
    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    // Host side: the controls the form has.
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? type.cast(pageCache) : null;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    // Opens the form as a new page whose parent is this one.
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        new FormView(parameter).setParentView(this);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentActions.add(view);
    }

    public List<IFormView> getSentActions() {
        return sentActions;
    }

    @Override
    public void activate() {
        activations++;
    }

    public int getActivations() {
        return activations;
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    @Override
    public void showMessage(String msg) {
        notices.add(new Notice("message", msg, 0));
    }

    @Override
    public void showTipNotification(String msg) {
        notices.add(new Notice("tip", msg, 0));
    }

    @Override
    public void showTipNotification(String msg, int millis) {
        notices.add(new Notice("tip", msg, millis));
    }

    @Override
    public void showSuccessNotification(String msg) {
        notices.add(new Notice("success", msg, 0));
    }

    @Override
    public void showSuccessNotification(String msg, int millis) {
        notices.add(new Notice("success", msg, millis));
    }

    @Override
    public void showErrorNotification(String msg) {
        notices.add(new Notice("error", msg, 0));
    }

    public List<Notice> getNotices() {
        return notices;
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(msg, options, type, listener));
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }
}
