// Stand-in for the patch agent's questions to its host: consents, schedule and halt.
package com.zoho.delta.agent;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

public interface AgentInputProvider {
    boolean getConsentForImportCertificate(X509Certificate x509Certificate);

    LocalDateTime getScheduleTime(LocalDateTime localDateTime, SimpleDateFormat simpleDateFormat);

    boolean getSelfSignedPatchConsent(PatchInfo patchInfo);

    boolean getHotswapConsent(List<PatchInfo> list);

    boolean haltAgent();

    boolean getEULAConsentForPatch(PatchInfo patchInfo);
}
