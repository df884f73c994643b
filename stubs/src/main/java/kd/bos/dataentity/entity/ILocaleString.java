// Stand-in of the platform: a text in the current language.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
