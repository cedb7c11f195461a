/*
 * Subclass that settingFromBaseSetting creates for raw type "enum", the only one given choices.
 */
package com.cydenia.vuesdk.model.setting;

public class VueMultiChoiceSetting extends VueSetting {

}
