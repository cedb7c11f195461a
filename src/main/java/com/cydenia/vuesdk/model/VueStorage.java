/*
 * Storage location of a media item, given as a URL.
 */
package com.cydenia.vuesdk.model;

public class VueStorage {
    public String url;
}
