/*
 * Holds three public string settings, defaulting to "none", "DH" and "true".
 */
package com.mm.android.avnewnetsdk;

public class LogicControler {
    public String oemString;
    public String identifier;
    public String isIdentifier;

    public LogicControler() {
        oemString = "none";
        identifier = "DH";
        isIdentifier = "true";
    }
}
