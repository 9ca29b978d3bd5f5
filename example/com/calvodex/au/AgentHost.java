/*
 * Drives the auto-upgrade module from a text script, doing the help-desk server's part and the
 * patch agent's part. main starts AUService, then sends each command either to
 * SDPatchInfoValidatorImpl or, as a PatchStatus, to AutoUpgradeMessageListener. For a patch list,
 * askAgentQuestions shows the validator's result with the provider's answers. Both paths work on
 * the shared database through SDAutoUpgradeUtil. When input ends the service is stopped and the
 * UpgradeHistory and AUNotification tables are printed, so the script's whole effect can be read
 * at once.
 */
package com.calvodex.au;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.zoho.delta.agent.DeltaAgentStatusCode;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchStatus;
import com.zoho.tools.util.ProxyProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Example host: does the help-desk server's and the patch agent's part, and no more. It starts
 * AUService, then reads commands from standard input, one a line: "patches FILE" hands the patch
 * list in FILE to the validator and asks what the agent asks next; "CODE [message]" hands a status
 * message to the listener. At the end of input it stops the service and prints the upgrade history
 * and the notifications.
 */
public class AgentHost {
    public static void main(String[] args) throws Exception {
        AUService service = new AUService();
        // The service is created and started before any command is read. The tests show that
        // start-up is what moves old history entries and loads the proxy that askAgentQuestions
        // prints.
        service.create(null);
        service.start();
        SDPatchInfoValidatorImpl validator = new SDPatchInfoValidatorImpl();
        AutoUpgradeMessageListener listener = new AutoUpgradeMessageListener();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // The limit of 2 keeps spaces inside the message: "PATCH_HOTSWAP_FAILED Patch
            // Validation denied" splits into the code and "Patch Validation denied". A blank line
            // trims to "" and gives [""], which the next check skips, as it does lines starting
            // with "#".
            String[] command = line.trim().split(" ", 2);
            if (command[0].isEmpty() || command[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (command[0].equals("patches")) {
                // "patches" must be followed by a file name, because command[1] is read without a
                // length check.
                askAgentQuestions(validator.getValidPatches(readPatches(command[1])));
            }
            else {
                String message = command.length > 1 ? command[1] : null;
                // The first word must be the exact name of a DeltaAgentStatusCode constant. Its
                // get() value is what the listener receives, just as the tests' message helper
                // sends it.
                listener.onMessage(new PatchStatus(DeltaAgentStatusCode.valueOf(command[0]).get(), message, null, null));
            }
        }
        service.stop();
        service.destroy();
        // Printing happens after stop and destroy, so the rows shown are everything the script
        // left behind. STATUSID is turned back into a name through getStatusIdOrName, and
        // UPDATED_ON from epoch milliseconds into local time.
        Iterator history = DataAccessUtil.getInstance().get("UpgradeHistory", null).getRows("UpgradeHistory");
        while (history.hasNext()) {
            Row r = (Row) history.next();
            System.out.println("history " + r.get("UPGRADEID") + ": to " + r.get("TO") + ", " + SDAutoUpgradeUtil.getInstance().getStatusIdOrName(r.getLong("STATUSID"))
                    + ", updated " + SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(r.getLong("UPDATED_ON")));
        }
        Iterator notifications = DataAccessUtil.getInstance().get("AUNotification", null).getRows("AUNotification");
        while (notifications.hasNext()) {
            Row r = (Row) notifications.next();
            System.out.println("notification for upgrade " + r.get("UPGRADEID") + ": " + r.get("TITLE") + " - " + r.get("DESCRIPTION"));
        }
    }

    /**
     * One patch a line: patchId,baseVersion,patchVersion,downloadUrl,checksum,status,associatedTime,
     * lastUpdatedTime,ppmType, times in epoch milliseconds; the last two may be empty.
     */
    private static List<PatchInfo> readPatches(String file) throws Exception {
        List<PatchInfo> patches = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            // The -1 limit keeps trailing empty fields: "1,14000,14100,u,c,associated,1000,,"
            // gives nine fields with f[7] and f[8] empty. The default split would drop them, and
            // reading f[7] would go out of range.
            String[] f = line.split(",", -1);
            PatchInfo patch = new PatchInfo();
            patch.setPatchID(Long.parseLong(f[0]));
            patch.setBaseVersion(f[1]);
            patch.setPatchVersion(f[2]);
            patch.setPatchDownloadLink(f[3]);
            patch.setCheckSum(f[4]);
            patch.setStatus(f[5]);
            // The associated time is required; an empty field makes parseLong throw, which ends
            // the run.
            patch.setAssociatedTime(SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(Long.parseLong(f[6])));
            if (!f[7].isEmpty()) {
                patch.setLastUpdatedTime(SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(Long.parseLong(f[7])));
            }
            if (!f[8].isEmpty()) {
                // The PPM type travels in the custom fields under "PPM type", the key that
                // askAgentQuestions and the tests read back.
                patch.getCustomField().put("PPM type", f[8]);
            }
            patches.add(patch);
        }
        return patches;
    }

    private static void askAgentQuestions(List<PatchInfo> patches) {
        PatchInfo chosen = null;
        for (PatchInfo patch : patches) {
            // chosen ends as the last patch in the list, or null when the list is empty. That is
            // the patch the self-signed and EULA questions receive.
            chosen = patch;
            System.out.println("patch to apply: id " + patch.getPatchID() + ", version " + patch.getPatchVersion() + ", " + patch.getProductName()
                    + ", file " + patch.getFileName() + ", status " + patch.getStatus() + ", PPM type " + patch.getCustomField().get("PPM type"));
        }
        if (chosen == null) {
            System.out.println("no patch to apply");
        }
        SDPatchInfoProviderImpl provider = new SDPatchInfoProviderImpl();
        System.out.println("hotswap consent: " + provider.getHotswapConsent(patches));
        // The tests show the schedule and deferred dates come out about a day from now whatever is
        // passed, hence the null arguments.
        System.out.println("schedule time: " + provider.getScheduleTime(null, null));
        System.out.println("certificate import, self-signed patch, EULA consents and halt: " + provider.getConsentForImportCertificate(null) + ", "
                + provider.getSelfSignedPatchConsent(chosen) + ", " + provider.getEULAConsentForPatch(chosen) + ", " + provider.haltAgent());
        // The tests show a null proxy when no proxy host was stored at service start. A changed
        // host is seen only after a restart.
        ProxyProperties proxy = new ProxyProviderImpl().getProxyProperties();
        System.out.println("proxy: " + (proxy == null ? "none" : proxy.getHost() + ":" + proxy.getPort()));
        System.out.println("installation deferred to: " + new SDPatchInstallerTaskImpl().getDeferredDate(null, null));
    }
}
