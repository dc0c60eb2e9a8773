// Stand-in for the host platform: what a plug-in asks of its form's view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
	void showForm(FormShowParameter parameter);

	IDataModel getModel();

	void showTipNotification(String msg);

	void showTipNotification(String msg, Integer duration);

	void showSuccessNotification(String msg);

	void showSuccessNotification(String msg, Integer duration);

	void updateView(String key);

	void download(String url);
}
