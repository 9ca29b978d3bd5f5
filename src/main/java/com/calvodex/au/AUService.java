package com.calvodex.au;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;

public class AUService implements AUServiceMBean, Service{

    /**
     * create, stop and destroy do nothing; all the service's work happens in start.
     */
    public void create(DataObject dataObject) throws Exception {
    }

    public void start() throws Exception {
        // Runs once at service start. DB handling is initiated before any upgrade history rows are
        // updated, deleted or rejected.
        SDAutoUpgradeUtil.getInstance().startUpDBHandling();     //initiate db handling 
        SDAutoUpgradeUtil.getInstance().clearInitiatedBy();      //clear initiated by

        SDAutoUpgradeUtil.getInstance().updatePatchDetectedStatusInUpgradeHistory();      //update status of detected patches in the upgrade history
        SDAutoUpgradeUtil.getInstance().deleteFailedUpgradeRecords();                     //delete failed upgrade records

        SDAutoUpgradeUtil.getInstance().rejectScheduledPPMS();   //reject scheduled ppms in upgrade history at start up
    }

    public void stop() throws Exception {
    }

    public void destroy() throws Exception {
    }
}
