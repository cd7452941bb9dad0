/*
 * Stand-in for the licensing library's policy interface (the library is not served by any
 * registry): the checker hands it the server's answer and asks it whether to allow access.
 */
package com.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response);

    boolean allowAccess();
}
