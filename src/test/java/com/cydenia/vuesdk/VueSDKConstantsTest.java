/*
 * Checks that VueSDKEventType.valueFromTypeString maps a known wire string to its constant, and
 * maps both an empty string and an unknown string to Invalid.
 */
package com.cydenia.vuesdk;

import static org.junit.Assert.assertEquals;

import com.cydenia.vuesdk.VueSDKConstants.VueSDKEventType;

import org.junit.Test;

public class VueSDKConstantsTest {

    @Test
    public void eventTypeFromWireString() {
        assertEquals(VueSDKEventType.MotionPir, VueSDKEventType.valueFromTypeString("motion_pir"));
        assertEquals(VueSDKEventType.Invalid, VueSDKEventType.valueFromTypeString(""));
        assertEquals(VueSDKEventType.Invalid, VueSDKEventType.valueFromTypeString("smoke"));
    }
}
