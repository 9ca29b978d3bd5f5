/*
 * Holds the auto-upgrade module's database handling behind one shared instance. startUpDBHandling
 * must run first: it loads the AUStatus names and ids into the map that every later status write
 * and query goes through, and it reads the proxy once from AUSettings. The patch to apply is
 * worked out afresh on each call. It comes from the AUPatchDetails rows filtered on AVAILABILITY
 * against the INACTIVE names, taking the one whose PATCH_VERSION beats the build number. Its
 * UpgradeHistory entry is then found by that version together with an in-progress status.
 */
package com.calvodex.au;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.zoho.tools.util.ProxyProperties;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The module's database handling: AUStatus names and ids, AUSettings, the patch to apply from
 * AUPatchDetails, and the UpgradeHistory entries, with their installation status rows and
 * notifications.
 */
public class SDAutoUpgradeUtil {
    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");
    private static final SDAutoUpgradeUtil INSTANCE = new SDAutoUpgradeUtil();
    /**
     * Status names that count as in progress. inProgressCriteria turns them into ids through the
     * status map on each call.
     */
    private static final String[] IN_PROGRESS = {"au.patchDetected", "au.download", "au.hotswapSuccess", "au.restartMsg"};
    /**
     * These names are compared directly with the AUPatchDetails AVAILABILITY column, which holds
     * status names as text, not ids; the tests read "au.patchRemovedFromServer" from it.
     */
    private static final String[] INACTIVE = {"au.patchRemovedFromServer", "au.patchRemovedFromLocal", "au.latestVersion"};

    /**
     * Build number of the patch hotswapped into the running server, "" when none.
     */
    public static String hotswappedBuildNumber = "";

    /**
     * Status id by name and name by id, loaded at start-up.
     */
    private final HashMap<Object, Object> statusIdsAndNames = new HashMap<>();
    /**
     * Set only by startUpDBHandling, so a proxy stored in AUSettings later takes effect only at
     * the next start-up.
     */
    private ProxyProperties proxyProp;

    public static SDAutoUpgradeUtil getInstance() {
        return INSTANCE;
    }

    public void startUpDBHandling() throws DataAccessException {
        Iterator statuses = DataAccessUtil.getInstance().get("AUStatus", null).getRows("AUStatus");
        while (statuses.hasNext()) {
            Row r = (Row) statuses.next();
            // Each row is stored both ways: STATUSID 3 with NAME "au.download" gives 3L →
            // "au.download" and "au.download" → 3L. The two directions cannot collide, because id
            // keys are Long and name keys are String. Lookups by id must pass a Long, since an
            // Integer 3 is not equal to 3L and finds nothing. Running this again overwrites
            // entries but removes none.
            statusIdsAndNames.put(r.getLong("STATUSID"), r.get("NAME"));
            statusIdsAndNames.put(r.get("NAME"), r.getLong("STATUSID"));
        }
        Row settings = getAuSettingsRow();
        // With no AUSettings row, or an empty or null PROXY_HOST, there is no proxy.
        String proxyHost = settings == null ? null : (String) settings.get("PROXY_HOST");
        if (proxyHost == null || proxyHost.isEmpty()) {
            proxyProp = null;
        }
        else {
            // Casting to Number accepts a port stored as any integer type. A host stored without a
            // port fails here on the null.
            proxyProp = new ProxyProperties(proxyHost, ((Number) settings.get("PROXY_PORT")).intValue());
        }
    }

    /**
     * A Long status id gives its name, a String name its id.
     */
    public Object getStatusIdOrName(Object idOrName) {
        return statusIdsAndNames.get(idOrName);
    }

    public void clearInitiatedBy() throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("AUSettings");
        // No criteria is set, so the null goes to INITIATED_BY in every AUSettings row.
        updateQuery.setUpdateColumn("INITIATED_BY", null);
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * The active AUPatchDetails row with the highest version above the build number, as column
     * name to value; empty when there is none.
     */
    public HashMap<String, Object> getValidAUPatchDetailsHashmap() throws DataAccessException {
        // The build number must be all digits. Otherwise parseLong throws NumberFormatException,
        // which the catch blocks in the callers below, written for DataAccessException, let
        // through.
        long buildNumber = Long.parseLong(SDDataManager.getInstance().getBuildNumber());
        Criteria active = new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), INACTIVE, 9);
        Iterator rows = DataAccessUtil.getInstance().get("AUPatchDetails", active).getRows("AUPatchDetails");
        HashMap<String, Object> patchDetails = new HashMap<>();
        // Starting from the build number means only strictly higher versions count, and when
        // versions are equal the first row read wins. With build 14000 and rows 13900, 14200 and
        // 14100, the 13900 row is skipped, 14200 is taken, and 14100 no longer beats it. If no row
        // beats the build, the empty map is returned.
        long latestVersion = buildNumber;
        while (rows.hasNext()) {
            Row r = (Row) rows.next();
            if (r.getLong("PATCH_VERSION") > latestVersion) {
                latestVersion = r.getLong("PATCH_VERSION");
                // The values are copied into a new map keyed by column name.
                patchDetails = new HashMap<>(r.getValues());
            }
        }
        return patchDetails;
    }

    /**
     * Version of the patch to apply, 0 when there is none.
     */
    public long getLatestPatchVersion() {
        try {
            Object version = getValidAUPatchDetailsHashmap().get("PATCH_VERSION");
            // 0 stands for "no patch", which works because build numbers are above 0. The cast
            // needs PATCH_VERSION to come back as a Long.
            return version == null ? 0 : (Long) version;
        } catch (DataAccessException e) {
            // A read failure is logged and treated as "no patch".
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Completes the in-progress entries at or below the build number, and adds a detected entry for
     * the patch to apply when it has no in-progress entry yet.
     */
    public void updatePatchDetectedStatusInUpgradeHistory() {
        // Trace with build 14000 and a patch to apply at 14200. An in-progress entry to 14000 is
        // completed. An entry to 14200 only marks the patch as already tracked, and an entry to
        // 14100 is left as it is. If no 14200 entry was found, a new au.patchDetected entry is
        // added.
        long buildNumber = Long.parseLong(SDDataManager.getInstance().getBuildNumber());
        long latestVersion = getLatestPatchVersion();
        boolean latestVersionInProgress = false;
        try {
            Iterator rows = DataAccessUtil.getInstance().get("UpgradeHistory", inProgressCriteria()).getRows("UpgradeHistory");
            while (rows.hasNext()) {
                Row r = (Row) rows.next();
                if (r.getLong("TO") <= buildNumber) {
                    // Each entry is completed by its own UPGRADEID, so entries above the build in
                    // the same scan are untouched.
                    setUpgradeHistoryStatus(new Criteria(Column.getColumn("UpgradeHistory", "UPGRADEID"), r.getLong("UPGRADEID"), 0), "au.installationCompleted");
                }
                else if (r.getLong("TO") == latestVersion) {
                    latestVersionInProgress = true;
                }
            }
            // A latestVersion of 0 means no patch or a failed read, and then nothing is added.
            if (latestVersion != 0 && !latestVersionInProgress) {
                // UPGRADEID is left unset for the database to generate; the tests read it back
                // from the row after the add.
                Row r = new Row("UpgradeHistory");
                r.set("TO", latestVersion);
                r.set("STATUSID", getStatusIdOrName("au.patchDetected"));
                r.set("UPDATED_ON", System.currentTimeMillis());
                addRow(r);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public void deleteFailedUpgradeRecords() throws DataAccessException {
        // Every entry with the failed status is removed, whatever its version.
        DataAccessUtil.getInstance().delete(statusCriteria("au.installationFailed"));
    }

    /**
     * Entries still waiting for a restart are rejected, as the restart did not apply them.
     */
    public void rejectScheduledPPMS() throws DataAccessException {
        // Every au.restartMsg entry is moved. Entries the restart did apply must therefore already
        // have been completed by updatePatchDetectedStatusInUpgradeHistory, or they would be
        // rejected too. The tests expect an entry to 14000 on build 14000 to end completed, and
        // one to 14100 to end rejected.
        setUpgradeHistoryStatus(statusCriteria("au.restartMsg"), "au.patchRemovedFromLocal");
    }

    /**
     * Moves the in-progress entry of the patch to apply to the status and records it; returns its
     * UPGRADEID, 0 when there is none.
     */
    public long updateStatusActionInUpgradeHistory(String status) {
        try {
            // With several matching entries, only the one getRow gives is moved and returned.
            Row r = getUpgradeHistoryDOWithReadyState().getRow("UpgradeHistory");
            if (r == null) {
                return 0;
            }
            long upgradeId = r.getLong("UPGRADEID");
            setUpgradeHistoryStatus(new Criteria(Column.getColumn("UpgradeHistory", "UPGRADEID"), upgradeId, 0), status);
            // The installation status row records the entry's target version and no message.
            addPatchInstallationStatusRow(r.getLong("TO"), upgradeId, status, null);
            return upgradeId;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * The in-progress UpgradeHistory entry of the patch to apply.
     */
    public DataObject getUpgradeHistoryDOWithReadyState() throws DataAccessException {
        // getLatestPatchVersion runs its own query, so the entry found follows the current
        // AUPatchDetails rows. With no patch to apply, the version used is 0.
        Criteria criteria = new Criteria(Column.getColumn("UpgradeHistory", "TO"), getLatestPatchVersion(), 0);
        return DataAccessUtil.getInstance().get("UpgradeHistory", criteria.and(inProgressCriteria()));
    }

    public void addPatchInstallationStatusRow(long version, long upgradeId, String status, String message) throws DataAccessException {
        Row r = new Row("PatchInstallationStatus");
        r.set("UPGRADEID", upgradeId);
        r.set("VERSION", version);
        // A status name missing from AUStatus gives a null id, as HashMap.get does for absent
        // keys.
        r.set("STATUSID", getStatusIdOrName(status));
        r.set("MESSAGE", message);
        r.set("UPDATED_ON", System.currentTimeMillis());
        addRow(r);
    }

    public void sendNotification(String title, String description, long upgradeId) {
        Row r = new Row("AUNotification");
        r.set("UPGRADEID", upgradeId);
        r.set("TITLE", title);
        r.set("DESCRIPTION", description);
        r.set("SENT_ON", System.currentTimeMillis());
        // A failed insert is logged and swallowed, and the info line is written only after the row
        // has been added.
        try {
            addRow(r);
            LOGGER.log(Level.INFO, "Notification sent: {0} - {1}", new Object[]{title, description});
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * "isAUEnabled" and "isHotswapEnabled" from AUSettings; empty when it has no row.
     */
    public HashMap<String, Object> getAuSettingsHashmap() throws DataAccessException {
        HashMap<String, Object> auSettings = new HashMap<>();
        Row settings = getAuSettingsRow();
        if (settings != null) {
            auSettings.put("isAUEnabled", settings.get("IS_AU_ENABLED"));
            auSettings.put("isHotswapEnabled", settings.get("IS_HOTSWAP_ENABLED"));
        }
        return auSettings;
    }

    public boolean isAUEnabled() {
        try {
            // Boolean.TRUE.equals gives false for a missing key, a null value, or a non-Boolean
            // value such as the text "true". Auto-upgrade therefore stays off unless the column
            // holds a real true.
            return Boolean.TRUE.equals(getAuSettingsHashmap().get("isAUEnabled"));
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * The proxy held since start-up, null when no proxy host is set.
     */
    public ProxyProperties getProxyProp() {
        return proxyProp;
    }

    public LocalDateTime longtoLocalDateTime(long time) {
        // Both conversions use the JVM's default time zone, so stored millis read back as the same
        // local time only while that zone is unchanged.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
    }

    public long localDateTimetoLong(LocalDateTime localDateTime) {
        return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private Row getAuSettingsRow() throws DataAccessException {
        return DataAccessUtil.getInstance().get("AUSettings", null).getRow("AUSettings");
    }

    private Criteria statusCriteria(String status) {
        return new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), getStatusIdOrName(status), 0);
    }

    private Criteria inProgressCriteria() {
        Object[] statusIds = new Object[IN_PROGRESS.length];
        for (int i = 0; i < IN_PROGRESS.length; i++) {
            statusIds[i] = getStatusIdOrName(IN_PROGRESS[i]);
        }
        return new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), statusIds, 8);
    }

    private void setUpgradeHistoryStatus(Criteria criteria, String status) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("UpgradeHistory");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("STATUSID", getStatusIdOrName(status));
        // UPDATED_ON is restamped on every status move. The reminder test shows that the 24-hour
        // wait before a reminder counts from this value.
        updateQuery.setUpdateColumn("UPDATED_ON", System.currentTimeMillis());
        DataAccessUtil.getInstance().update(updateQuery);
    }

    private void addRow(Row r) throws DataAccessException {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(r);
        DataAccessUtil.getInstance().add(dataObject);
    }
}
