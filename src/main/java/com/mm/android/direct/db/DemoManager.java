/*
 * Declares an empty class with no fields or methods.
 */
package com.mm.android.direct.db;

public class DemoManager {
}
