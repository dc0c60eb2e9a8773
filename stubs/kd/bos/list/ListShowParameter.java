// Stand-in for the host platform: the parameter of a list form, the entity it lists and whether
// several rows may be picked.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private final String billFormId;
	private final boolean multiSelect;

	public ListShowParameter(String billFormId, boolean multiSelect) {
		this.billFormId = billFormId;
		this.multiSelect = multiSelect;
	}

	@Override
	public String toString() {
		return super.toString() + " list=" + billFormId + " multiSelect=" + multiSelect;
	}
}
