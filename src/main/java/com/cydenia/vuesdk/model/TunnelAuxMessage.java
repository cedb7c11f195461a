/*
 * Tunnel aux message body, which holds only an id string.
 */
package com.cydenia.vuesdk.model;

public class TunnelAuxMessage
{
    public String id;
}
