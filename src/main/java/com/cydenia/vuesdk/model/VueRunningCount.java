/*
 * Mutable counter object whose count starts at zero and can be shared by reference.
 */
package com.cydenia.vuesdk.model;

public class VueRunningCount
{
    public int count = 0;
}
