// Stand-in of the platform: what a form is opened with (form id, custom params, close callback, status, open style).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private final Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private String parentFormId;
    private String caption;
    private String appId;
    private String pageId;

    /**
     * A show parameter from a map of formId, pkId (a record to open) and customParams; any other entry is a
     * custom param.
     */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = map.get("pkId") == null ? new FormShowParameter() : new BillShowParameter();
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(map.get("pkId"));
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if ("formId".equals(entry.getKey())) {
                parameter.setFormId((String) entry.getValue());
            } else if ("customParams".equals(entry.getKey())) {
                ((Map<Object, Object>) entry.getValue()).forEach((key, value) -> parameter.setCustomParam(key.toString(), value));
            } else if (!"pkId".equals(entry.getKey())) {
                parameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return parameter;
    }

    public String getFormId() {
        return this.formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) this.customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        this.customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return this.customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        this.customParams.putAll(params);
    }

    public CloseCallBack getCloseCallBack() {
        return this.closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The app of the form: the one set, else the prefix of its id. */
    public String getAppId() {
        if (this.appId != null) {
            return this.appId;
        }
        return this.formId == null || !this.formId.contains("_") ? null : this.formId.substring(0, this.formId.indexOf('_'));
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The page id the form is opened under; null for a new one. */
    public String getPageId() {
        return this.pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** The title of the opened form. */
    public String getCaption() {
        return this.caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The id of the form this one was opened from. */
    public String getParentFormId() {
        return this.parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public OpenStyle getOpenStyle() {
        return this.openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public OperationStatus getStatus() {
        return this.status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
