// Stand-in for the platform: an open form page as a plug-in sees it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    void setVisible(Boolean visible, String... keys);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T> T getControl(String key);

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> type);

    String getPageId();

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void activate();

    void openUrl(String url);

    void showMessage(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int millis);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int millis);

    void showErrorNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);
}
