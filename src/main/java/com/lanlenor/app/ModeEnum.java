/*
 * Names the two load modes. LogActivity shows WEBVIEW as "(W)" and every other mode as "(H)".
 */
package com.lanlenor.app;

public enum ModeEnum {
    WEBVIEW, HTTP,
}
