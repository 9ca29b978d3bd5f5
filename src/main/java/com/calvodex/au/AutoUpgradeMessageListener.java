/*
 * Receives patch status messages from the delta agent, logs them, records upgrade progress through
 * SDAutoUpgradeUtil and sends user notifications. Each status code is tested in its own if block,
 * and none returns early, so the fetch and scheduled time logging at the end runs for every
 * message. The static hotswap flags carry state between messages: a hotswap success or failure
 * message sets a flag, and a later installer-task scheduled or skipped message reads it, picks the
 * notification and clears it. The result depends on that order. A resource-not-reachable message
 * runs a connectivity check and increments a static counter that callers read and reset through
 * the accessors.
 */
package com.calvodex.au;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.delta.agent.DeltaAgentStatusCode;
import com.zoho.delta.agent.PatchStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@code MessageListener} that is registered for Autoupgrade updates
 *
 * Status codes from patch agent will be notified to this to update their status
 */
public class AutoUpgradeMessageListener implements MessageListener {
    /**
     * Uses the same logger name as SDPatchInfoProviderImpl, so both classes write to one log.
     */
    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");
	/**
	 * Static, so all listener instances share it: set by a hotswap failure whose message lacks the
	 * validation-denied text, and cleared only by its installer-task branch.
	 */
	public static boolean hotswapFailed=false;
	public static boolean hotswapSuccess=false;
	public static boolean hotswapDisabled=false;
	/**
	 * Counts connectivity checks that returned 2, 3, 4 or 6; only the setter lowers it.
	 */
	private static int notReachCount = 0;
	private static final String CHECK_URL = "https://updates.vendor.example/product.manifest";
    /**
     * Casts without a check, so a message that is not a PatchStatus throws ClassCastException, and
     * a null status code throws NullPointerException at the first equals call.
     */
    public void onMessage(Object message) {
        PatchStatus ps = (PatchStatus) message;
        LOGGER.log(Level.INFO,ps.getCode());
        LOGGER.log(Level.INFO,ps.getMessage()==null?"payload has no message to shown":ps.getMessage());
        if(ps.getCode().equals(DeltaAgentStatusCode.PATCH_INTEGRITY_VERIFIED.get())){
            LOGGER.log(Level.INFO,"Patch Integrity verified notification received in user end");
        } 
        if(ps.getCode().equals(DeltaAgentStatusCode.PATCH_INSTALLATION_ABORTED.get())){
            LOGGER.log(Level.INFO,"PATCH_INSTALLATION_ABORTED");
        } 
        if(ps.getCode().equals(DeltaAgentStatusCode.CHECKSUM_VALIDATED.get())) {
            LOGGER.log(Level.INFO,"Patch Checksum validated in user end.");
        }
        if(ps.getCode().equals(DeltaAgentStatusCode.PATCH_HOTSWAP_FAILED.get())) {
            // A null message counts as a real failure; only text containing the denial phrase,
            // with its trailing space, marks hotswap as disabled instead.
            if(ps.getMessage() != null && ps.getMessage().contains("Patch Validation denied ")) {
                hotswapDisabled=true;
            }
            else {
                hotswapFailed=true;
            }
        }
        if(ps.getCode().equals(DeltaAgentStatusCode.PATCH_DOWNLOADED.get())){
            LOGGER.log(Level.INFO,"Patch downloaded successfully");
            SDAutoUpgradeUtil.getInstance().updateStatusActionInUpgradeHistory("au.download");
        }
        if(ps.getCode().equals(DeltaAgentStatusCode.PATCH_HOTSWAP_SUCCESS.get())){
            hotswapSuccess=true;
            LOGGER.log(Level.INFO,"Patch Hotswapped successfully");
            SDAutoUpgradeUtil.getInstance().updateStatusActionInUpgradeHistory("au.hotswapSuccess");
            // Stores the latest patch version as a string in SDAutoUpgradeUtil's static field, so
            // other code can see which build was hotswapped.
            SDAutoUpgradeUtil.hotswappedBuildNumber=String.valueOf(SDAutoUpgradeUtil.getInstance().getLatestPatchVersion());
        }
        // The flags are checked in a fixed order: failed, then success, then disabled. Only the
        // flag that matched is cleared, so if both failed and success were set, success remains
        // for the next installer message. Every branch writes the au.restartMsg status and uses
        // the returned upgrade id in its notifications.
        if(ps.getCode().equals(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED.get()) ||ps.getCode().equals(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SKIPPED.get()) ){
            if(hotswapFailed) {
               long upgradeId=SDAutoUpgradeUtil.getInstance().updateStatusActionInUpgradeHistory("au.restartMsg"); 
                LOGGER.log(Level.INFO,"Error occurred when trying to Hotswap the patch,Contact Support to know the reason for hotswap failure. Please restart the application to apply the ppm\n");
                SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.restartMsg"),SDPAPIUtil.getI18NString("au.restartMail"),upgradeId);
                hotswapFailed = false;
            }
           else if(hotswapSuccess){
                long upgradeId=SDAutoUpgradeUtil.getInstance().updateStatusActionInUpgradeHistory("au.restartMsg");
                LOGGER.log(Level.INFO,"Please restart the application to apply the ppm");
                SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.hotswapSuccess"),SDPAPIUtil.getI18NString("au.hotswapSuccessMail"),upgradeId);
                // A successful hotswap sends two notifications, the success notice and then the
                // restart request, both with the same upgrade id.
                SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.restartMsg"),SDPAPIUtil.getI18NString("au.restartMail"),upgradeId);
                hotswapSuccess = false;
            }
            else if(hotswapDisabled) {
                long upgradeId=SDAutoUpgradeUtil.getInstance().updateStatusActionInUpgradeHistory("au.restartMsg");
                LOGGER.log(Level.INFO,"Hotswap disabled, hence hotswap is not applied. Please restart the application to apply the ppm");
                SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.restartMsg"),SDPAPIUtil.getI18NString("au.restartMail"),upgradeId);
                hotswapDisabled = false;
            }
            else {
                long upgradeId=SDAutoUpgradeUtil.getInstance().updateStatusActionInUpgradeHistory("au.restartMsg");
                LOGGER.log(Level.INFO,"Non-hot-swappable patch. Please restart the application to apply the ppm");
                SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.restartMsg"),SDPAPIUtil.getI18NString("au.restartMail"),upgradeId);
            }
            
        }
        if(ps.getCode().equals(DeltaAgentStatusCode.REMINDER_TASK_NOTIFICATION.get())) {
            LOGGER.log(Level.INFO,"Patch Reminder");
            try {
                DataObject dataObject = SDAutoUpgradeUtil.getInstance().getUpgradeHistoryDOWithReadyState();
                // Uses the row getRow returns for UpgradeHistory; a missing row or status throws
                // here and goes to the catch below.
                Row r = dataObject.getRow("UpgradeHistory");
                 String status =(String)SDAutoUpgradeUtil.getInstance().getStatusIdOrName(r.getLong("STATUSID"));
                 long upgradeId=r.getLong("UPGRADEID");

                if(status.equals("au.restartMsg")) {
                    long associatedTime = r.getLong("UPDATED_ON");
                    long currentTime = System.currentTimeMillis();

                    // Math.abs means a timestamp in the future also counts toward the gap.
                    long timeDiff = Math.abs(associatedTime - currentTime);
                    long hoursDiff = (timeDiff / (1000L*60*60));

                    // Integer division truncates, so only a full 24 hours passes: UPDATED_ON 30 h
                    // ago gives 108,000,000 / 3,600,000 = 30 and sends a reminder, while 23.9 h
                    // gives 23 and sends none.
                    if(hoursDiff > 23) {
                        SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.patchReminder"),SDPAPIUtil.getI18NString("au.patchReminderMail"),upgradeId);

                    }
                }            
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                // Rethrowing makes a reminder failure reach whoever delivered the message rather
                // than only appearing in the log.
                throw new RuntimeException(e);
            }
            
        }
        if(ps.getCode().equals(DeltaAgentStatusCode.NO_PROXY_DEFINED.get())) {
            LOGGER.log(Level.INFO,"NO_PROXY_DEFINED");
        }
        if(ps.getCode().equals(DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE.get())) {
            String msg = null;
            LOGGER.log(Level.INFO,DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE.get());
            int operationStatus = HttpClientUtil.checkConnectivityViaProxy(CHECK_URL, false);
            // Only these four results count as unreachable; any other result leaves msg null, so
            // the log line below records null.
            if (operationStatus == 2 || operationStatus == 3 || operationStatus == 4 || operationStatus == 6) {
                notReachCount = notReachCount+1;
            }
             switch (operationStatus) {
                 case 2: msg="SITE_NOT_REACHABLE";
                         break;
                 case 3: msg="PROXY_NOT_CONFIGURED";
                         break;
                 case 4: msg="NO_INTERNET_CONNECTIVITY";
                         break;
                 case 6: msg="SITE_NOT_REACHABLE_VIA_PROXY";
                         break;
                 default:
                         break;
             }
            LOGGER.log(Level.INFO,msg);
        }
        if(ps.getCode().equals(DeltaAgentStatusCode.SCHEDULE_DATE_AHEAD.get())) {
            LOGGER.log(Level.INFO,"Task SCHEDULE_DATE_AHEAD recieved from user end");
        }
        // Fetch and scheduled times are optional in the payload and are logged only when present.
        if(ps.getPatchFetchTime() != null)
            LOGGER.log(Level.INFO,"PatchFetchTime {0}",ps.getPatchFetchTime().toString());
        if(ps.getPatchFetchTime() != null)
            LOGGER.log(Level.INFO,"PatchFetchTime {0}",ps.getPatchFetchTime());
        if(ps.getScheduledTime() != null)
            LOGGER.log(Level.INFO,"PatchScheduledTime {0}",ps.getScheduledTime());
    }

	/**
	 * Returns the running count of failed connectivity checks kept across all messages.
	 */
	public static int getNotReachCount() {
		return notReachCount;
	}

	/**
	 * Lets callers reset the counter, for example to zero after they have acted on it.
	 */
	public static void setNotReachCount(int count) {
		notReachCount = count;
	}
}
