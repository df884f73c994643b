// Stand-in of the platform: form configurations by form id; each call gives a fresh copy to edit.
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        // The form id is ignored: this stub always gives an empty configuration, unlike the
        // platform, which gives the one set up for that form.
        return new FormConfig();
    }
}
