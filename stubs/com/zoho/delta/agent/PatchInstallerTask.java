// Stand-in for the patch agent's installer task, whose host says until when installation is deferred.
package com.zoho.delta.agent;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;

public abstract class PatchInstallerTask {
    protected abstract LocalDateTime getDeferredDate(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat);
}
