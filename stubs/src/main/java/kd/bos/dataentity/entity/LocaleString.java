// Stand-in of the platform: a text in the current language (the stand-in holds one language).
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
