package com.cydenia.vuesdk.model.setting;

/**
 * Built by settingFromBaseSetting when the type string is "string".
 */
public class VueTextSetting extends VueSetting {
}
