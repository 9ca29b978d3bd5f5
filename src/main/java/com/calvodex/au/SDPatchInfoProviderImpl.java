/*
 * Answers the delta agent's consent and scheduling questions. Every consent is refused except
 * hotswap, which follows the stored auto-upgrade settings, and installs are scheduled one day from
 * the current time.
 */
package com.calvodex.au;

import com.zoho.delta.agent.AgentInputProvider;
import com.zoho.delta.agent.PatchInfo;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPatchInfoProviderImpl implements AgentInputProvider {
    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");

    @Override
    public boolean getConsentForImportCertificate(X509Certificate x509Certificate) {
        return false;
    }

    @Override
    public LocalDateTime getScheduleTime(LocalDateTime localDateTime, SimpleDateFormat simpleDateFormat) {
        // Ignores both arguments: 24*60*60*1000 = 86,400,000 ms, so the schedule is always exactly
        // one day after the moment of the call.
        long date = System.currentTimeMillis() + 24*60*60*1000;
        return SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(date);

    }

    @Override
    public boolean getSelfSignedPatchConsent(PatchInfo patchInfo) {
        return false;
    }

    @Override
    public boolean getHotswapConsent(List<PatchInfo> list) {
        boolean isHotSwapEnabled=false;
        try {
            HashMap  <String,Object>auSettingsHashmap=SDAutoUpgradeUtil.getInstance().getAuSettingsHashmap();
            // An empty settings map leaves hotswap refused, which is the default.
            if(!auSettingsHashmap.isEmpty())  {
                // A missing key unboxes null and throws NullPointerException, which the catch
                // rethrows as RuntimeException instead of returning false.
                isHotSwapEnabled =(Boolean) auSettingsHashmap.get("isHotswapEnabled");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }
        return isHotSwapEnabled;
    }

    @Override
    public boolean haltAgent() {
        return false;
    }

    @Override
    public boolean getEULAConsentForPatch(PatchInfo patchInfo) {
        return false;
    }

}
