/*
 * Declares named step constants, LOCAL through FINISH, plus ERROR.
 */
package com.lanlenor.app;

public enum StepEnum {
    LOCAL, PACKAGE, BACKUP_A, BACKUP_B, GET_OSS, LOAD_OSS, FINISH, ERROR,
}
