// Stand-in of the platform: the editor of an item-class field (a reference whose entity another field names).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ItemClassEdit extends BasedataEdit {
    private LocaleString caption;

    public LocaleString getCaption() {
        return this.caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
