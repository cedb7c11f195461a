/*
 * Subclass that settingFromBaseSetting creates for settings whose raw type is "int".
 */
package com.cydenia.vuesdk.model.setting;

public class VueIntSetting extends VueSetting {

}
