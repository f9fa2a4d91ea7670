/*
 * Holds one logged request. It is Serializable so that lists of records can travel as an Intent
 * extra.
 */
package com.lanlenor.app;

import java.io.Serializable;

public class RequestRecord implements Serializable {
    public String url;
    public String type;
    public long startTime;
    public long endTime;
    public String status;
}
