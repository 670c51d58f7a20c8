// Stand-in for the platform's IFormView: a page of a form, with its model, services, controls and what it shows.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

	void initialize(FormShowParameter formShowParameter);

	FormShowParameter getFormShowParameter();

	String getPageId();

	String getEntityId();

	IDataModel getModel();

	IPageCache getPageCache();

	<T> T getService(Class<T> serviceType);

	<T extends Control> T getControl(String key);

	Control getRootControl();

	IFormView getParentView();

	IFormView getViewNoPlugin(String pageId);

	OperationResult invokeOperation(String operateKey);

	OperationResult invokeOperation(String operateKey, OperateOption option);

	void showForm(FormShowParameter formShowParameter);

	void showMessage(String message);

	void showErrMessage(String message, String detail);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showOperationResult(OperationResult result);

	void showOperationResult(OperationResult result, String operateName);

	void showFieldTips(List<FieldTip> fieldTips);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String title, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

	void openUrl(String url);

	void updateView(String key);

	void updateView(String key, int rowIndex);

	void setVisible(Boolean visible, String... keys);

	void cacheFormShowParameter();

	void sendFormAction(IFormView view);

	void close();
}
