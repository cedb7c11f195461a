/*
 * Response that carries only the common VueBaseResponse fields.
 */
package com.cydenia.vuesdk.model.response;

public class VueResponse extends VueBaseResponse {
}
