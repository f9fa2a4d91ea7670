/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package com.lanlenor.app;

public final class LogActivity$LogAdapter$$ExternalSyntheticBackport0 {
}
