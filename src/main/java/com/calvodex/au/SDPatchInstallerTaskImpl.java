/*
 * Defers patch installation to one day after now, ignoring the minimum patch validity and the date
 * format it receives.
 */
package com.calvodex.au;

import com.zoho.delta.agent.PatchInstallerTask;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;

public class SDPatchInstallerTaskImpl extends PatchInstallerTask {
    @Override
    protected LocalDateTime getDeferredDate(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat){

        long time = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
        return SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(time);
    }
}
