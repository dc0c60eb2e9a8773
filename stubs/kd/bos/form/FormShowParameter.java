// Stand-in for the host platform: which form to show, how, and who hears when it closes.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
	private String formId;
	private final Map<String, Object> customParams = new HashMap<>();
	private final OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	@Override
	public String toString() {
		return formId + " " + openStyle.getShowType() + " callback=" + closeCallBack.getActionId() + " params=" + customParams;
	}
}
