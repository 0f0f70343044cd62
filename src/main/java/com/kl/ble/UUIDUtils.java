/*
 * Holds the standard descriptor UUID for enabling characteristic notifications.
 */
package com.kl.ble;

import java.util.UUID;

public class UUIDUtils {

    //Client Characteristic Configuration
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
