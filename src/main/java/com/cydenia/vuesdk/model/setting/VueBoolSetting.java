/*
 * Subclass that settingFromBaseSetting creates for settings whose raw type is "bool".
 */
package com.cydenia.vuesdk.model.setting;

public class VueBoolSetting extends VueSetting {

}
