/*
 * Converts a raw BaseSetting into a typed VueSetting subclass. typeFromString maps the raw type
 * string to a VueSettingType, and settingFromBaseSetting picks the matching subclass, copies name,
 * editable and state, and takes the identifier from the caller rather than from the base setting.
 */
package com.cydenia.vuesdk.model.setting;

import com.cydenia.vuesdk.VueSDKConstants;

public class VueSetting {
    public String identifier;
    public String name;
    public VueSDKConstants.VueSettingType type;
    public boolean editable;
    public String state;
    public String[] choices;

    public static VueSetting settingFromBaseSetting(BaseSetting baseSetting, String settingId ) {
        VueSetting resultSetting = null;
        VueSDKConstants.VueSettingType settingType = typeFromString(baseSetting.type);
        switch (settingType) {
            case VueSettingTypeInt:
                resultSetting = new VueIntSetting();
                break;
            case VueSettingTypeBool:
                resultSetting = new VueBoolSetting();
                break;
            case VueSettingTypeText:
                resultSetting = new VueTextSetting();
                break;
            case VueSettingTypeMultiChoice:
                resultSetting = new VueMultiChoiceSetting();
                // Only multi-choice settings keep the raw values array, as choices; every other
                // type leaves choices null.
                resultSetting.choices = baseSetting.values;
                break;
            case VueSettingTypeInvalid:
                // An unrecognized type string yields null instead of a setting, so callers must
                // check the result.
                return null;
            default:
                break;
        }
        // BaseSetting's numeric id and global flag are not carried over.
        resultSetting.name = baseSetting.name;
        resultSetting.editable = baseSetting.editable;
        resultSetting.state = baseSetting.state;
        resultSetting.identifier = settingId;
        resultSetting.type = settingType;
        return resultSetting;
    }

    public static VueSDKConstants.VueSettingType typeFromString(String typeString) {
        // Matching is exact and case-sensitive, so "Int" maps to Invalid; a null typeString throws
        // NullPointerException.
        if ( typeString.equals("int") ) {
            return VueSDKConstants.VueSettingType.VueSettingTypeInt;
        } else if(typeString.equals("bool")) {
            return VueSDKConstants.VueSettingType.VueSettingTypeBool;
        } else if(typeString.equals("string")) {
            return VueSDKConstants.VueSettingType.VueSettingTypeText;
        } else if(typeString.equals("enum")) {
            return VueSDKConstants.VueSettingType.VueSettingTypeMultiChoice;
        }
        return VueSDKConstants.VueSettingType.VueSettingTypeInvalid;
    }
}
