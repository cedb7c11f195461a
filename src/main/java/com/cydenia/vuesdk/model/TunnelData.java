/*
 * Tunnel parameters: a numeric tunnel id, an AES key string and an ICE data string.
 */
package com.cydenia.vuesdk.model;

public class TunnelData
{
    public int tunnelId;
    public String aesKey;
    public String iceData;
}
