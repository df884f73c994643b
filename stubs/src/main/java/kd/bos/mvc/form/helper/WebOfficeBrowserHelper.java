// Stand-in of the platform: builds the address of an online office page: "weboffice/<formId>?<params as JSON>".
package kd.bos.mvc.form.helper;

import com.alibaba.fastjson.JSON;

public class WebOfficeBrowserHelper {

    public static String buildUrl(WebOfficeBrowserParam param) {
        return "weboffice/" + param.getFormId() + "?" + JSON.toJSONString(param.getParams());
    }
}
