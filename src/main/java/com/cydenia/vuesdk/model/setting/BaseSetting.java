/*
 * Raw setting record that VueSetting.settingFromBaseSetting turns into a typed setting.
 */
package com.cydenia.vuesdk.model.setting;

public class BaseSetting {
    public int id;
    public String name;
    public String type;
    public String[] values;
    public boolean editable;
    public boolean global;
    public String state;
}
