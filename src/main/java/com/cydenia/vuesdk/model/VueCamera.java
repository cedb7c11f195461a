/*
 * Camera record: display name, identifier, status string and thumbnail URL.
 */
package com.cydenia.vuesdk.model;

public class VueCamera
{
    public String name;
    public String identifier;
    public String status;
    public String thumbnailUrl;
}
