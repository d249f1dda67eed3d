/*
 * Declares an empty public class with no fields or methods.
 */
package com.fe.p2p.websocket;

public class MyMessageInbound {
}
