package com.quatetec.util;

/**
 * The type of a field BtMcuActivity keeps; nothing starts it.
 */
public class ConnectThread {
}
