/*
 * Runs the module end to end on an in-memory database, as the server and the agent would use it.
 * Before each test, startService resets every piece of shared state. That covers the four module
 * tables, the AUSettings row, the validator's static values, the listener's static flags and
 * counter, and the hotswapped build number. It then starts AUService on build 14000, set up as
 * Windows and non-HA through system properties. Each test feeds patch lists to the validator and
 * status codes to the listener, then checks the tables through helpers that read rows in key
 * order.
 */
package com.calvodex.au;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.zoho.delta.agent.DeltaAgentStatusCode;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchStatus;
import com.zoho.tools.util.ProxyProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The module as the server and the agent join it: AUService started on an in-memory database, then
 * the validator, the providers and the listener.
 */
class AutoUpgradeTest {
    /**
     * Saved when the class loads, so restoreOsName can put back the real value that the tests
     * overwrite.
     */
    private static final String OS_NAME = System.getProperty("os.name");
    private static final LocalDateTime T0 = LocalDateTime.of(2026, 6, 1, 10, 0);

    private final SDAutoUpgradeUtil util = SDAutoUpgradeUtil.getInstance();
    private final SDPatchInfoValidatorImpl validator = new SDPatchInfoValidatorImpl();
    private final AutoUpgradeMessageListener listener = new AutoUpgradeMessageListener();

    @BeforeEach
    void startService() throws Exception {
        // These properties set the environment the module reads. Build 14000 is the version every
        // patch is compared with, and the patch tests expect no valid patches when os.name is not
        // Windows or ha.enabled is true.
        System.setProperty("os.name", "Windows");
        System.setProperty("build.number", "14000");
        System.setProperty("product.name", "CalvoDex ServiceDesk Plus");
        System.setProperty("ha.enabled", "false");
        String[][] tablesAndKeys = {{"AUPatchDetails", "ID"}, {"UpgradeHistory", "UPGRADEID"}, {"AUNotification", "ID"}, {"PatchInstallationStatus", "ID"}};
        for (String[] tableAndKey : tablesAndKeys) {
            // Every row of the four tables is removed, so history() and rows() see only what the
            // current test writes.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(tableAndKey[0], tableAndKey[1]), new Object[0], 9));
        }
        updateSettings("IS_AU_ENABLED", true, "IS_HOTSWAP_ENABLED", false, "PROXY_HOST", null, "PROXY_PORT", null, "INITIATED_BY", null);
        // staticValues is static and outlives each validator instance. Clearing it by reflection
        // keeps values from an earlier test out of this one.
        Field staticValues = SDPatchInfoValidatorImpl.class.getDeclaredField("staticValues");
        staticValues.setAccessible(true);
        staticValues.set(null, null);
        // The listener keeps its flags and not-reachable count in static fields shared by every
        // instance, so they are reset by hand.
        AutoUpgradeMessageListener.hotswapFailed = false;
        AutoUpgradeMessageListener.hotswapSuccess = false;
        AutoUpgradeMessageListener.hotswapDisabled = false;
        AutoUpgradeMessageListener.setNotReachCount(0);
        SDAutoUpgradeUtil.hotswappedBuildNumber = "";
        // Started after the reset, so start-up sees the cleaned tables and the settings just
        // written.
        new AUService().start();
    }

    @AfterAll
    static void restoreOsName() {
        System.setProperty("os.name", OS_NAME);
    }

    @Test
    void startUpCompletesAppliedRejectsScheduledDeletesFailedAndClearsInitiatedBy() throws Exception {
        // On build 14000, an au.restartMsg entry to 14000 was applied by the restart and should
        // complete. One to 14100 was not applied and should be rejected, and the failed entry
        // should disappear.
        long applied = addHistory(14000, "au.restartMsg");
        long scheduled = addHistory(14100, "au.restartMsg");
        addHistory(14100, "au.installationFailed");
        updateSettings("INITIATED_BY", "admin");

        new AUService().start();

        assertEquals(Arrays.asList(applied + " au.installationCompleted", scheduled + " au.patchRemovedFromLocal"), history());
        assertNull(rows("AUSettings").get(0).get("INITIATED_BY"));
    }

    @Test
    void patchListIsStoredAndTheLatestPatchReturnedOnlyWhenSupported() throws Exception {
        // Two of the three patches end up stored, and only the highest, 14200, is returned with
        // its PPM type carried through.
        List<PatchInfo> patches = Arrays.asList(patch(1, "13900", T0), patch(2, "14100", T0.plusDays(1)), patch(3, "14200", T0.plusDays(2)));
        patches.get(2).getCustomField().put("PPM type", "Hotfix");

        List<PatchInfo> valid = validator.getValidPatches(patches);

        assertEquals(2, rows("AUPatchDetails").size());
        assertEquals(1, valid.size());
        PatchInfo chosen = valid.get(0);
        assertEquals(Arrays.asList(3L, "14200", "AdventNet CalvoDex ServiceDesk Plus", "SDP_14200.ppm", "Hotfix"),
                Arrays.asList(chosen.getPatchID(), chosen.getPatchVersion(), chosen.getProductName(), chosen.getFileName(), chosen.getCustomField().get("PPM type")));
        assertEquals(Arrays.asList(lastUpgradeId() + " au.patchDetected"), history());

        // Each blocking condition is set alone and undone before the next, so every empty result
        // comes from that one condition.
        System.setProperty("ha.enabled", "true");
        assertTrue(validator.getValidPatches(patches).isEmpty());
        System.setProperty("ha.enabled", "false");
        System.setProperty("os.name", "Linux");
        assertTrue(validator.getValidPatches(patches).isEmpty());
        System.setProperty("os.name", "Windows");
        updateSettings("IS_AU_ENABLED", false);
        assertTrue(validator.getValidPatches(patches).isEmpty());
    }

    @Test
    void agentQuestionsAreAnswered() throws Exception {
        SDPatchInfoProviderImpl provider = new SDPatchInfoProviderImpl();
        assertFalse(provider.getHotswapConsent(new ArrayList<>()));
        // The consent follows IS_HOTSWAP_ENABLED without a restart, so it is read from the table
        // on each call.
        updateSettings("IS_HOTSWAP_ENABLED", true);
        assertTrue(provider.getHotswapConsent(new ArrayList<>()));

        LocalDateTime dayAhead = LocalDateTime.now().plusDays(1);
        // Both dates must fall within a minute of a day from now, whatever time is passed in.
        assertTrue(Duration.between(provider.getScheduleTime(null, null), dayAhead).abs().getSeconds() < 60);
        assertTrue(Duration.between(new SDPatchInstallerTaskImpl().getDeferredDate(T0, null), dayAhead).abs().getSeconds() < 60);

        PatchInfo patch = patch(1, "14100", T0);
        assertFalse(provider.getConsentForImportCertificate(null) || provider.getSelfSignedPatchConsent(patch)
                || provider.getEULAConsentForPatch(patch) || provider.haltAgent());
    }

    @Test
    void proxyIsTheStoredOneFromServiceStart() throws Exception {
        assertNull(new ProxyProviderImpl().getProxyProperties());
        updateSettings("PROXY_HOST", "localhost", "PROXY_PORT", 3128);
        // The restart is needed because the proxy is read only at service start; updateSettings
        // alone would leave the old value.
        new AUService().start();

        ProxyProperties proxy = new ProxyProviderImpl().getProxyProperties();
        assertEquals("localhost:3128", proxy.getHost() + ":" + proxy.getPort());
    }

    @Test
    void downloadAndHotswapSuccessMoveTheHistory() throws Exception {
        // One patch above the build gives one au.patchDetected entry, and its id is what the
        // messages then move.
        validator.getValidPatches(Arrays.asList(patch(2, "14100", T0)));
        long upgradeId = lastUpgradeId();

        message(DeltaAgentStatusCode.PATCH_DOWNLOADED, null);
        assertEquals(Arrays.asList(upgradeId + " au.download"), history());
        message(DeltaAgentStatusCode.PATCH_HOTSWAP_SUCCESS, null);
        assertEquals(Arrays.asList(upgradeId + " au.hotswapSuccess"), history());
        assertEquals("14100", SDAutoUpgradeUtil.hotswappedBuildNumber);
        // Each message also adds one PatchInstallationStatus row, giving two for the two messages.
        assertEquals(2, rows("PatchInstallationStatus").size());
    }

    @Test
    void scheduledOrSkippedActsOnFailedThenSuccessThenDisabledThenNone() throws Exception {
        validator.getValidPatches(Arrays.asList(patch(2, "14100", T0)));
        long upgradeId = lastUpgradeId();
        message(DeltaAgentStatusCode.PATCH_HOTSWAP_FAILED, "Patch Validation denied by the administrator");
        message(DeltaAgentStatusCode.PATCH_HOTSWAP_FAILED, null);
        message(DeltaAgentStatusCode.PATCH_HOTSWAP_SUCCESS, null);

        // The installer-task messages each clear one flag at a time, in the order failed, success,
        // disabled, as flags() reads them.
        message(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED, null);
        assertEquals(Arrays.asList(false, true, true), flags());
        assertEquals(Arrays.asList(upgradeId + " au.restartMsg"), history());
        message(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SKIPPED, null);
        assertEquals(Arrays.asList(false, false, true), flags());
        message(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SKIPPED, null);
        assertEquals(Arrays.asList(false, false, false), flags());
        message(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED, null);

        List<String> titles = new ArrayList<>();
        // All notifications belong to the one upgrade; the titles record the order in which they
        // were sent.
        for (Row r : rows("AUNotification")) {
            assertEquals(upgradeId, r.getLong("UPGRADEID"));
            titles.add((String) r.get("TITLE"));
        }
        String restart = "Restart required to apply the update";
        assertEquals(Arrays.asList(restart, "Update applied without a restart", restart, restart, restart), titles);
    }

    @Test
    void reminderIsSentAfter24HoursAndNotBefore() throws Exception {
        validator.getValidPatches(Arrays.asList(patch(2, "14100", T0)));
        message(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED, null);

        // The entry was just updated, so a reminder right away is too early, and the count stays
        // at the single scheduled notification.
        message(DeltaAgentStatusCode.REMINDER_TASK_NOTIFICATION, null);
        assertEquals(1, rows("AUNotification").size());

        UpdateQuery updateQuery = new UpdateQueryImpl("UpgradeHistory");
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. Subtracting another 1000 puts every entry
        // 86,401,000 ms back, one second past the limit; no criteria is set, so all entries move.
        updateQuery.setUpdateColumn("UPDATED_ON", System.currentTimeMillis() - 24 * 60 * 60 * 1000L - 1000);
        DataAccessUtil.getInstance().update(updateQuery);
        message(DeltaAgentStatusCode.REMINDER_TASK_NOTIFICATION, null);
        assertEquals("Reminder: restart pending", rows("AUNotification").get(1).get("TITLE"));
    }

    @Test
    void resourceNotReachableIsCountedUntilTheNextPatchList() {
        message(DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE, null);
        assertEquals(1, AutoUpgradeMessageListener.getNotReachCount());

        // Any patch list, even an empty one, resets the count.
        validator.getValidPatches(new ArrayList<>());
        assertEquals(0, AutoUpgradeMessageListener.getNotReachCount());
    }

    @Test
    void existingPatchIsUpdatedOnlyByANewerLastUpdatedTime() throws Exception {
        validator.getValidPatches(Arrays.asList(patch(2, "14100", T0)));

        PatchInfo updated = patch(2, "14100", T0);
        updated.setStatus("updated");
        updated.setLastUpdatedTime(T0.plusDays(2));
        // Two days after T0 is newer than the stored time, which is still unset, so the new status
        // is written to AVAILABILITY.
        validator.getValidPatches(Arrays.asList(updated));
        assertEquals("updated", rows("AUPatchDetails").get(0).get("AVAILABILITY"));

        PatchInfo older = patch(2, "14100", T0);
        older.setLastUpdatedTime(T0.plusDays(1));
        // One day after T0 is older than the stored two days, so both columns keep the earlier
        // update. LAST_UPDATED_TIME is stored as epoch millis.
        validator.getValidPatches(Arrays.asList(older));
        assertEquals(Arrays.asList("updated", util.localDateTimetoLong(T0.plusDays(2))),
                Arrays.asList(rows("AUPatchDetails").get(0).get("AVAILABILITY"), rows("AUPatchDetails").get(0).get("LAST_UPDATED_TIME")));
        // The same patch id is matched to the existing row, not added again.
        assertEquals(1, rows("AUPatchDetails").size());
    }

    /**
     * Each list is judged against the AUPATCHCOUNT count, which must follow every write to
     * AUPatchDetails.
     */
    @Test
    void patchesGoneFromTheServerAreRetiredWithTheirHistoryOnly() throws Exception {
        PatchInfo older = patch(2, "14100", T0);
        PatchInfo newer = patch(3, "14200", T0.plusDays(1));
        // The first list tracks 14100. The second makes 14200 the patch to apply and adds a second
        // entry, while the 14100 entry stays au.patchDetected because it is above the build but no
        // longer the latest. The hotswap and scheduled messages then act on the 14200 entry.
        validator.getValidPatches(Arrays.asList(older));
        long olderUpgrade = lastUpgradeId();
        validator.getValidPatches(Arrays.asList(older, newer));
        long newerUpgrade = lastUpgradeId();
        message(DeltaAgentStatusCode.PATCH_HOTSWAP_SUCCESS, null);
        message(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED, null);
        int notifications = rows("AUNotification").size();

        // Dropping the older patch retires only its row and its history entry; the 14200 entry,
        // the hotswapped build and the notification count stay as they were.
        validator.getValidPatches(Arrays.asList(newer));
        assertEquals(Arrays.asList(olderUpgrade + " au.patchRemovedFromServer", newerUpgrade + " au.restartMsg"), history());
        assertEquals("au.patchRemovedFromServer", rows("AUPatchDetails").get(0).get("AVAILABILITY"));
        assertEquals("14200", SDAutoUpgradeUtil.hotswappedBuildNumber);
        assertEquals(notifications, rows("AUNotification").size());

        // An empty list retires the last patch too, clears the hotswapped build, and sends a
        // rejection notification for that upgrade.
        validator.getValidPatches(new ArrayList<>());
        assertEquals(Arrays.asList(olderUpgrade + " au.patchRemovedFromServer", newerUpgrade + " au.patchRemovedFromServer"), history());
        assertEquals("", SDAutoUpgradeUtil.hotswappedBuildNumber);
        Row notification = rows("AUNotification").get(notifications);
        assertEquals(Arrays.asList(newerUpgrade, "Upgrade to build 14200: Rejected"), Arrays.asList(notification.getLong("UPGRADEID"), notification.get("TITLE")));
    }

    private PatchInfo patch(long id, String version, LocalDateTime associatedTime) {
        // Every patch is based on 14000 and associated, with no last updated time and no custom
        // fields unless a test adds them.
        PatchInfo patch = new PatchInfo();
        patch.setPatchID(id);
        patch.setBaseVersion("14000");
        patch.setPatchVersion(version);
        patch.setPatchDownloadLink("https://patches.vendor.example/ppm/SDP_" + version + ".ppm");
        patch.setCheckSum("0f" + version);
        patch.setStatus("associated");
        patch.setAssociatedTime(associatedTime);
        return patch;
    }

    private void message(DeltaAgentStatusCode code, String message) {
        // Only the code's get() value and the message are filled in; the other PatchStatus fields
        // stay null.
        listener.onMessage(new PatchStatus(code.get(), message, null, null));
    }

    private List<Boolean> flags() {
        return Arrays.asList(AutoUpgradeMessageListener.hotswapFailed, AutoUpgradeMessageListener.hotswapSuccess, AutoUpgradeMessageListener.hotswapDisabled);
    }

    private long addHistory(long to, String status) throws Exception {
        Row r = new Row("UpgradeHistory");
        r.set("TO", to);
        r.set("STATUSID", util.getStatusIdOrName(status));
        r.set("UPDATED_ON", System.currentTimeMillis());
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(r);
        DataAccessUtil.getInstance().add(dataObject);
        // UPGRADEID is read back after the add, relying on the database to set the generated key
        // on the row.
        return r.getLong("UPGRADEID");
    }

    private void updateSettings(Object... columnsAndValues) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("AUSettings");
        // Arguments come in column, value pairs, and an odd count fails on the missing value. With
        // no criteria, the update applies to every AUSettings row.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            updateQuery.setUpdateColumn((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /** The table's rows, in the order of their generated keys. */
    private List<Row> rows(String table) throws Exception {
        List<Row> rows = new ArrayList<>();
        Iterator iterator = DataAccessUtil.getInstance().get(table, null).getRows(table);
        iterator.forEachRemaining(r -> rows.add((Row) r));
        return rows;
    }

    /** Each UpgradeHistory entry as "UPGRADEID state", by UPGRADEID. */
    private List<String> history() throws Exception {
        List<String> history = new ArrayList<>();
        for (Row r : rows("UpgradeHistory")) {
            history.add(r.getLong("UPGRADEID") + " " + util.getStatusIdOrName(r.getLong("STATUSID")));
        }
        return history;
    }

    private long lastUpgradeId() throws Exception {
        List<Row> history = rows("UpgradeHistory");
        // Rows come in key order, so the last one is the newest entry; an empty table throws.
        return history.get(history.size() - 1).getLong("UPGRADEID");
    }
}
