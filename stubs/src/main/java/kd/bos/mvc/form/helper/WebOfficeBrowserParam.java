// Stand-in of the platform: what an online office page is opened with: its form and parameters.
package kd.bos.mvc.form.helper;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebOfficeBrowserParam {
    private final String formId;
    private Map<String, Object> params = new LinkedHashMap<>();

    public WebOfficeBrowserParam(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return this.formId;
    }

    public Map<String, Object> getParams() {
        return this.params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
