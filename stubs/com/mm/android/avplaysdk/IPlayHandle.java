// Stand-in for the native player's stream handle (an opaque marker).
package com.mm.android.avplaysdk;

public interface IPlayHandle {
}
