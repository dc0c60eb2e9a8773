// Stand-in for the host platform: a form's view with its model. It prints, and keeps, each thing
// it is asked to do, since no client shows it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;

public class FormView implements IFormView {
	private final String formId;
	private final IDataModel model;
	private final List<String> actions = new ArrayList<>();

	public FormView(String formId) {
		this.formId = formId;
		this.model = new DataModel(EntityMetadataCache.getDataEntityType(formId));
	}

	public List<String> getActions() {
		return actions;
	}

	/**
	 * Unlike the platform's view, which sends each request to the client, this one only prints it
	 * and appends it to actions, where tests read it back.
	 */
	private void tell(String action) {
		actions.add(action);
		System.out.println(formId + " > " + action);
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		tell("showForm " + parameter);
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public void showTipNotification(String msg) {
		tell("tip " + msg);
	}

	@Override
	public void showTipNotification(String msg, Integer duration) {
		tell("tip(" + duration + ") " + msg);
	}

	@Override
	public void showSuccessNotification(String msg) {
		tell("success " + msg);
	}

	@Override
	public void showSuccessNotification(String msg, Integer duration) {
		tell("success(" + duration + ") " + msg);
	}

	@Override
	public void updateView(String key) {
		tell("updateView " + key);
	}

	@Override
	public void download(String url) {
		tell("download " + url);
	}
}
