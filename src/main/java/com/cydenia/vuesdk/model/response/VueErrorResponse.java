/*
 * Pairs a VueErrorType with a message, which defaults to the enum constant's name. Its type field
 * hides the String type inherited from VueBaseResponse.
 */
package com.cydenia.vuesdk.model.response;

import com.cydenia.vuesdk.VueSDKConstants;

public class VueErrorResponse extends VueBaseResponse  {
    public VueSDKConstants.VueErrorType type;
    public String errorMessage;

    public VueErrorResponse(final VueSDKConstants.VueErrorType errorType)
    {
        type = errorType;
        errorMessage = errorType.name();
    }

    public VueErrorResponse(final VueSDKConstants.VueErrorType errorType, final String strErrorMessage)
    {
        type = errorType;
        errorMessage = strErrorMessage;
    }
}
