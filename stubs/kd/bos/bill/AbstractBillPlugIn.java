// Stand-in for the host platform: a bill plug-in, handed its view by the host.
package kd.bos.bill;

import kd.bos.form.IFormView;

public abstract class AbstractBillPlugIn {
	private IFormView view;

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}
}
