/*
 * Stand-in for the failure type of the EMS server's admin API (no registry serves it): thrown by
 * TibjmsAdmin when the stand-in server (com.dorratra.stubs.ems.EmsStandIn) cannot be reached or refuses a request.
 */
package com.tibco.tibjms.admin;

public class TibjmsAdminException extends Exception {
    private static final long serialVersionUID = 1L;

    public TibjmsAdminException(String message, Throwable cause) {
        super(message, cause);
    }
}
