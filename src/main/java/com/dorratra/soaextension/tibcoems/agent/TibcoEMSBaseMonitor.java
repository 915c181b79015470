/*
 * Contract for EMS monitors: call initialize with an admin connection and server instance first,
 * then collect dynamic or static metrics, with a retry limit.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

public interface TibcoEMSBaseMonitor {


    public int getMAX_RETRY_COUNT();

    public void initialize(TibjmsAdmin tibjmsAdmin, TibcoEMSServerInstance serverIns);

    public void startDynamicMonitoring() throws TibjmsAdminException;

    public void startStaticMonitoring() throws TibjmsAdminException;

}
