/*
 * Records the patches reported by the delta agent in the AUPatchDetails table, retires stored
 * patches that are no longer reported, and hands back at most one patch to apply. getValidPatches
 * fixes the order: insert or update first, then retire, then an optional detected-status refresh,
 * then selection from the database. The static map keeps the latest associated and last-updated
 * times already recorded and the size of the last inserted batch, so later calls skip patches
 * already stored. The count of stored patches comes from a cache entry tied to AUPatchDetails.
 * Patch versions and build numbers are parsed as longs, so a non-numeric value throws.
 */
package com.calvodex.au;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchInfoValidator;
import com.zoho.mickey.ha.HAUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPatchInfoValidatorImpl implements PatchInfoValidator {
    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");
    /**
     * Holds "prevAddedDate" and "prevUpdatedDate" as LocalDateTime and "addedRowCount" as Integer.
     * It is created lazily by addAUPatchDetails. Because it is static, all instances share it for
     * the life of the class.
     */
    private static HashMap<String,Object> staticValues=null;

    /**
     * addAUPatchDetails must run first so that the addedRowCount it stores is visible to the
     * retire step in the same call. The detected status is refreshed only on Windows without HA
     * and only when either step reported a change. The returned list is built from the database,
     * not from the input.
     */
    @Override
    public List<PatchInfo> getValidPatches(List<PatchInfo> patchInfoList) {
        // Any positive count is reset to zero each time the agent delivers a patch list.
        if(AutoUpgradeMessageListener.getNotReachCount()>0){
            AutoUpgradeMessageListener.setNotReachCount(0);
        }
        boolean patchesAdded=addAUPatchDetails(patchInfoList);
        boolean patchesRetired=updateAvailabilityAsDisassociated(patchInfoList);
        if(System.getProperty("os.name").indexOf("Windows") != -1 && !HAUtil.isHAEnabled() && (patchesAdded || patchesRetired)){
            SDAutoUpgradeUtil.getInstance().updatePatchDetectedStatusInUpgradeHistory();
        }
        return this.getValidPatchesToApply();
    }

    /**
     * Returns true only when at least one new row was inserted. Rows changed through
     * updateAUPatchDetails' update query do not set the flag. Any exception is logged and yields
     * false, but update queries that have already run stay applied.
     */
    private boolean addAUPatchDetails(List<PatchInfo> patchInfoList){
        boolean addUpgradeHistoryRow=false;
        try{
            Iterator<PatchInfo> patchIterator=patchInfoList.iterator();
            LocalDateTime newDate=null;
            // The same three availability names filter every AUPatchDetails and UpgradeHistory
            // query in this class.
            ArrayList<String> rejected = new ArrayList();
            rejected.add("au.patchRemovedFromServer");
            rejected.add("au.patchRemovedFromLocal");
            rejected.add("au.latestVersion");
            if(staticValues==null){
                staticValues=new HashMap<>();
            }
            // A zero result, for example when the table has no matching rows, leaves the key
            // unset, so every reported patch is then treated as new.
            if(staticValues.isEmpty() || staticValues.get("prevAddedDate")==null){
                SelectQuery sq = new SelectQueryImpl(new Table("AUPatchDetails"));
                sq.setCriteria(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), 9));
                sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ASSOCIATED_TIME").maximum());
                long maxAssociatedTime = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sq, 1);
                if(maxAssociatedTime!=0){
                    staticValues.put("prevAddedDate", SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(maxAssociatedTime));
                }
            }
            else{
                newDate=(LocalDateTime)staticValues.get("prevAddedDate");
            }
            DataObject newDo = DataAccessUtil.getInstance().constructDataObject();
            while(patchIterator.hasNext()) {
                PatchInfo patch = patchIterator.next();
                // The comparison is numeric, so patch 14210 is skipped on build 14300. A
                // non-numeric version throws into the catch below, and the whole batch is
                // abandoned before anything is inserted.
                if(Long.parseLong(patch.getPatchVersion())<Long.parseLong(SDDataManager.getInstance().getBuildNumber())){
                    continue;  //patches of lower version than currentVersion are not inserted
                }
                LocalDateTime associatedTime=patch.getAssociatedTime();
                // The test is strictly after, so a patch whose associated time equals the cached
                // maximum goes to the update branch instead of being inserted again.
                if(staticValues.get("prevAddedDate")==null || associatedTime.isAfter((LocalDateTime)staticValues.get("prevAddedDate"))){
                    this.setAUPatchDetails(patch, newDo);
                    // newDate will be maximum of associated time
                    if(newDate==null || associatedTime.isAfter(newDate)) {
                        newDate=patch.getAssociatedTime();
                    }
                }
                else{
                    // An already-known patch without a last-updated time is skipped entirely.
                    if(patch.getLastUpdatedTime()==null){
                        continue;
                    }
                    // prevUpdatedDate is only ever set here from the database. It is not advanced
                    // after updates, so the same newer last-updated time passes the check on every
                    // later call.
                    if(staticValues.isEmpty() || staticValues.get("prevUpdatedDate")==null) {
                        SelectQuery sq = new SelectQueryImpl(new Table("AUPatchDetails"));
                        sq.setCriteria(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), 9));
                        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "LAST_UPDATED_TIME").maximum());
                        long maxLastUpdatedTime = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sq, 1);
                        if (maxLastUpdatedTime != 0) {
                            staticValues.put("prevUpdatedDate", SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(maxLastUpdatedTime));
                        }
                    }
                    if(staticValues.get("prevUpdatedDate")==null || patch.getLastUpdatedTime().isAfter((LocalDateTime)staticValues.get("prevUpdatedDate"))){
                        this.updateAUPatchDetails(patch, Long.parseLong(patch.getPatchVersion()), newDo);
                    }
                }
            }
            if(! newDo.isEmpty()) {     //inserted into DB only if newDo contains any row
                DataAccessUtil.getInstance().add(newDo);
                addUpgradeHistoryRow=true;
                // Records the size of the last non-empty batch. The key is never cleared, and
                // updateAvailabilityAsDisassociated reads it to decide whether to retire rows.
                staticValues.put("addedRowCount",newDo.size("AUPatchDetails"));
                staticValues.put("prevAddedDate",newDate);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return addUpgradeHistoryRow;
    }

    /**
     * Builds one row in newDo. Nothing is written until the caller adds newDo. The patch must
     * supply non-null applicable-versions and custom-field maps, or the exception reaches
     * addAUPatchDetails' catch and drops the whole batch. UPDATE_TIME falls back to 10 when the
     * "Update Time" field is missing or empty.
     */
    private void setAUPatchDetails(PatchInfo patch, DataObject newDo) {
        Row r = new Row("AUPatchDetails");
        r.set("PATCH_ID", patch.getPatchID());
        r.set("PATCH_VERSION", patch.getPatchVersion());
        r.set("BASE_VERSION", patch.getBaseVersion());
        r.set("PATCH_DOWNLOAD_URL", patch.getPatchDownloadLink());
        r.set("CHECKSUM", patch.getCheckSum());
        r.set("AVAILABILITY", patch.getStatus());
        r.set("IS_STOP_PPM", patch.isStopPPM());
        r.set("MODE", patch.getMode());
        r.set("APPLICABLE_EDITIONS", patch.getApplicableEditions());
        r.set("APPLICABLE_VERSION_FROM", patch.getApplicableVersions().get("from"));
        r.set("APPLICABLE_VERSION_TO", patch.getApplicableVersions().get("to"));
        r.set("ASSOCIATED_TIME", SDAutoUpgradeUtil.getInstance().localDateTimetoLong(patch.getAssociatedTime()));
        r.set("PATCH_TYPE", patch.getPatchType());
        if(patch.getLastUpdatedTime()!=null) {
            r.set("LAST_UPDATED_TIME", SDAutoUpgradeUtil.getInstance().localDateTimetoLong(patch.getLastUpdatedTime()));
        }
        // Epoch milliseconds of insertion, unlike the associated time, which comes from the patch.
        r.set("DETECTED_TIME", System.currentTimeMillis());
        if(patch.getCustomField().get("Update Time")!=null && !patch.getCustomField().get("Update Time").toString().isEmpty()){
            r.set("UPDATE_TIME",patch.getCustomField().get("Update Time"));
        }
        else{
            r.set("UPDATE_TIME",10);
        }
        if(patch.getCustomField().get("Patch Number")!=null && !patch.getCustomField().get("Patch Number").toString().isEmpty()){
            r.set("PATCH_NUMBER",patch.getCustomField().get("Patch Number"));
        }
        if(patch.getCustomField().get("PPM type")!=null && !patch.getCustomField().get("PPM type").toString().isEmpty()){
            r.set("CUSTOM_PATCH_TYPE",patch.getCustomField().get("PPM type"));
        }
        try {
            // A failure here is only logged, so this one row is left out of the insert while the
            // rest of the batch proceeds.
            newDo.addRow(r);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
        }
    }
    /**
     * Sets AVAILABILITY and LAST_UPDATED_TIME on rows matching the patch version and the
     * availability filter. When no row matches, a fresh row is queued in newDo instead. A database
     * failure is rethrown unchecked, and addAUPatchDetails' catch then discards every pending
     * insertion.
     */
    private void updateAUPatchDetails(PatchInfo patch, long patchVersion, DataObject newDo) {
        ArrayList<String> rejected=new ArrayList<>();
        rejected.add("au.patchRemovedFromServer");
        rejected.add("au.patchRemovedFromLocal");
        rejected.add("au.latestVersion");
        UpdateQuery updateQuery = new UpdateQueryImpl("AUPatchDetails");
        Criteria c1 = new Criteria(Column.getColumn("AUPatchDetails", "PATCH_VERSION"), patchVersion, 0);
        Criteria c2 = new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), 9);
        updateQuery.setCriteria(c1.and(c2));
        updateQuery.setUpdateColumn("AVAILABILITY", patch.getStatus());
        updateQuery.setUpdateColumn("LAST_UPDATED_TIME", SDAutoUpgradeUtil.getInstance().localDateTimetoLong(patch.getLastUpdatedTime()));
        int updateCount = 0;
        try {
            updateCount = DataAccessUtil.getInstance().update(updateQuery);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
            throw new RuntimeException(e);
        }
        if (updateCount == 0) {
            this.setAUPatchDetails(patch,newDo);
        }
    }

    /**
     * Yields an empty list or a single patch. Which row is chosen is decided by
     * getValidAUPatchDetailsHashmap, and an empty map gives an empty list. The two reasons are
     * logged independently, so a disabled setup on an unsupported OS logs both lines.
     */
    private List<PatchInfo> getValidPatchesToApply(){

        boolean isAUEnabled = SDAutoUpgradeUtil.getInstance().isAUEnabled();
        boolean supportedSetup=(System.getProperty("os.name").indexOf("Windows") != -1) && !HAUtil.isHAEnabled();
        List<PatchInfo> patchInfoList = new ArrayList<>();
        if(isAUEnabled && supportedSetup) {
            try {
                HashMap<String,Object> patchDetails=SDAutoUpgradeUtil.getInstance().getValidAUPatchDetailsHashmap();
                if(!patchDetails.isEmpty()){
                    patchInfoList.add(convertToPatchInfo(patchDetails));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        if(!isAUEnabled){
            LOGGER.log(Level.INFO,"AU is disabled");
        }
        if(!supportedSetup){
            LOGGER.log(Level.INFO,"OS not supported");
        }
        return patchInfoList;
    }

    /**
     * Assumes PATCH_ID and ASSOCIATED_TIME are stored as Long. A missing key among the required
     * columns throws, and getValidPatchesToApply's catch then returns an empty list.
     */
    private PatchInfo convertToPatchInfo(HashMap<String, Object> patchDetails) {

        //Fetched from AUPatchDetails table

        long patchID = (long) patchDetails.get("PATCH_ID");
        String baseVersion = patchDetails.get("BASE_VERSION").toString();
        String patchVersion = patchDetails.get("PATCH_VERSION").toString();
        String ppmDownloadLink = (String) patchDetails.get("PATCH_DOWNLOAD_URL");
        String checkSum = (String) patchDetails.get("CHECKSUM");
        // Keeps the text after the last slash, so ".../files/p14310.ppm" gives "p14310.ppm". With
        // no slash, lastIndexOf returns -1, and the whole link is used.
        String fileName=ppmDownloadLink.substring(ppmDownloadLink.lastIndexOf('/')+1);
        String patchType=(String) patchDetails.get("PATCH_TYPE");
        String availability=(String) patchDetails.get("AVAILABILITY");
        String mode=(String) patchDetails.get("MODE");
        String custom_patch_type=(String) patchDetails.get("CUSTOM_PATCH_TYPE");
        LocalDateTime associatedTime=SDAutoUpgradeUtil.getInstance().longtoLocalDateTime((long)patchDetails.get("ASSOCIATED_TIME"));
        LocalDateTime updatedTime=null;
        if(patchDetails.get("LAST_UPDATED_TIME")!=null){
            updatedTime=SDAutoUpgradeUtil.getInstance().longtoLocalDateTime((long)patchDetails.get("LAST_UPDATED_TIME"));
        }

        PatchInfo patchInfo = new PatchInfo();
        patchInfo.setPatchID(patchID);
        patchInfo.setProductName(getProductNameForPatchInfo());
        patchInfo.setBaseVersion(baseVersion);                  //base version
        patchInfo.setPatchVersion(patchVersion);                //ppm number
        patchInfo.setPatchType(patchType);                      //patchtype
        patchInfo.setPatchDownloadLink(ppmDownloadLink);              //ppm download link
        patchInfo.setCheckSum(checkSum);                        //ppm checksum
        patchInfo.setFileName(fileName);    //file name taken from the download link
        patchInfo.setStopPPM(false);
        patchInfo.setMode(mode);
        patchInfo.setApplicableEditions(null);
        patchInfo.setApplicableVersions(null);
        patchInfo.setStatus(availability);
        patchInfo.setPatchValidity(null);
        patchInfo.setAssociatedTime(associatedTime);
        patchInfo.setLastUpdatedTime(updatedTime);
        // The "PPM type" key matches the custom-field key setAUPatchDetails reads, so the value
        // round-trips.
        if(custom_patch_type!=null){
            Map<String,Object> map=new HashMap<>();
            map.put("PPM type",custom_patch_type);
            patchInfo.setCustomField(map);
        }
        return patchInfo;
    }

    /* To return the product name for PatchInfo object*/
    protected String getProductNameForPatchInfo(){
        String productName;
        // The match is exact and case-sensitive. Any other product name maps to the ServiceDesk
        // Plus name, and subclasses may override this method.
        if(SDDataManager.getInstance().getProductName().equals("CalvoDex AssetExplorer")){
            productName = "AdventNet CalvoDex AssetExplorer";
        }
        else{
            productName= "AdventNet CalvoDex ServiceDesk Plus";
        }
        return productName;

    }

    /**
     * Marks stored patches as removed from server and moves their open upgrade-history entries to
     * the same status. Returns true whenever the retire pass runs, even if nothing matched.
     */
    private boolean updateAvailabilityAsDisassociated(List<PatchInfo> patchInfoList){
        int associatedPatchCount=patchInfoList.size();
        boolean addUpgradeHistoryRow=false;
        try{
            int patchDetailsCount=getRowCountFromAUPatchDetails();
            // With a reported patches and p stored, the pass runs when a < p, or when a != p and
            // addedRowCount >= a - p. With a=5, p=3, addedRowCount=2 it runs; with addedRowCount=1
            // it is skipped. The input size includes lower-version patches that addAUPatchDetails
            // ignored.
            if(associatedPatchCount<patchDetailsCount || (associatedPatchCount!=patchDetailsCount && staticValues.get("addedRowCount")!=null && ((Integer)(staticValues.get("addedRowCount"))>=(associatedPatchCount-patchDetailsCount)))){
                Iterator<PatchInfo> patchIterator=patchInfoList.iterator();
                HashMap<Long,LocalDateTime> patchIdAndTime=new HashMap<>();
                ArrayList<Long> patchesVersionsToBeDeleted=new ArrayList();
                ArrayList<Long> patchesIDsToBeDeleted=new ArrayList();
                while (patchIterator.hasNext()) {
                    PatchInfo patch = patchIterator.next();
                    // Duplicate patch IDs keep the associated time of the last occurrence.
                    patchIdAndTime.put(patch.getPatchID(),patch.getAssociatedTime());
                }
                ArrayList<String> rejected=new ArrayList<>();
                rejected.add("au.patchRemovedFromServer");
                rejected.add("au.patchRemovedFromLocal");
                rejected.add("au.latestVersion");
                SelectQuery sq=new SelectQueryImpl(Table.getTable("AUPatchDetails"));
                sq.addSelectColumn(Column.getColumn("AUPatchDetails","ID"));
                sq.addSelectColumn(Column.getColumn("AUPatchDetails","PATCH_ID"));
                sq.addSelectColumn(Column.getColumn("AUPatchDetails","PATCH_VERSION"));
                sq.addSelectColumn(Column.getColumn("AUPatchDetails","ASSOCIATED_TIME"));
                Criteria cr=new Criteria(Column.getColumn("AUPatchDetails","AVAILABILITY"),rejected.toArray(),9);
                sq.setCriteria(cr);
                DataObject patchDetailsDO = DataAccessUtil.getInstance().get(sq);
                Iterator itr=patchDetailsDO.getRows("AUPatchDetails");
                while(itr.hasNext()){
                    Row row=(Row)itr.next();
                    long id=row.getLong("PATCH_ID");
                    // A stored row is retired when its PATCH_ID is not reported, or when it is
                    // reported with a different associated time. A re-associated patch therefore
                    // retires its old row and is inserted fresh by addAUPatchDetails.
                    if(patchIdAndTime.isEmpty() || !patchIdAndTime.containsKey(id)){
                        patchesVersionsToBeDeleted.add(row.getLong("PATCH_VERSION"));
                        patchesIDsToBeDeleted.add(row.getLong("ID"));
                    }
                    else{
                        if(!SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(row.getLong("ASSOCIATED_TIME")).isEqual(patchIdAndTime.get(id))){
                            patchesVersionsToBeDeleted.add(row.getLong("PATCH_VERSION"));
                            patchesIDsToBeDeleted.add(row.getLong("ID"));
                        }
                    }
                }
                UpdateQuery updateQuery=new UpdateQueryImpl("AUPatchDetails");
                // The availability filter is repeated here, so the update touches only rows that
                // the select above also saw.
                Criteria cr1=new Criteria(Column.getColumn("AUPatchDetails","ID"),patchesIDsToBeDeleted.toArray(),8);
                cr1=cr1.and(new Criteria(Column.getColumn("AUPatchDetails","AVAILABILITY"),rejected.toArray(),9));
                updateQuery.setCriteria(cr1);
                updateQuery.setUpdateColumn("AVAILABILITY","au.patchRemovedFromServer");
                DataAccessUtil.getInstance().update(updateQuery);

                ArrayList<Object> rejectedStates = new ArrayList();
                rejectedStates.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromServer"));
                rejectedStates.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromLocal"));
                rejectedStates.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.latestVersion"));

                cr1=new Criteria(Column.getColumn("UpgradeHistory","TO"), patchesVersionsToBeDeleted.toArray(), 8);
                Criteria cr2=new Criteria(Column.getColumn("UpgradeHistory","STATUSID"), rejectedStates.toArray(),9);
                // The loop reads every history entry that is neither rejected nor completed; only
                // those of retired versions are acted on.
                cr2=cr2.and(new Criteria(Column.getColumn("UpgradeHistory","STATUSID"),SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.installationCompleted"),1));
                // A zero in either value means no notification is sent.
                long upgradeIdOfPatchToBeInstalled=0, versionToBeInstalled = 0;
                DataObject historyDO=DataAccessUtil.getInstance().get("UpgradeHistory",cr2);
                itr=historyDO.getRows("UpgradeHistory");
                while(itr.hasNext()){
                    Row r=(Row) itr.next();
                    long version=r.getLong("TO");
                    long upgradeId=r.getLong("UPGRADEID");
                    String status=(String) SDAutoUpgradeUtil.getInstance().getStatusIdOrName(r.getLong("STATUSID"));
                    // A status row is added for each matching history entry, based on statuses
                    // read before the bulk update below.
                    if(patchesVersionsToBeDeleted.contains(version)){
                        SDAutoUpgradeUtil.getInstance().addPatchInstallationStatusRow(version, upgradeId,
                                "au.patchRemovedFromServer", null);
                    // The hotswapped build number is cleared when a retired version was hotswapped.
                    if(SDAutoUpgradeUtil.hotswappedBuildNumber.equals(String.valueOf(version))){
                        SDAutoUpgradeUtil.hotswappedBuildNumber ="";
                    }

                    // The last retired entry read in this state decides which upgrade gets the
                    // notification.
                    if(status.equals("au.restartMsg")){
                        upgradeIdOfPatchToBeInstalled=upgradeId;
                        versionToBeInstalled=version;
                    }
                    }
                }
                // Runs after the loop, so the notification choice above reflects the statuses the
                // entries had before this update.
                updateQuery=new UpdateQueryImpl("UpgradeHistory");
                updateQuery.setCriteria(cr1.and(cr2));
                updateQuery.setUpdateColumn("STATUSID",SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromServer"));
                updateQuery.setUpdateColumn("UPDATED_ON", System.currentTimeMillis());
                DataAccessUtil.getInstance().update(updateQuery);
                // The title combines the version with the localized rejected status.
                if(upgradeIdOfPatchToBeInstalled!=0 && versionToBeInstalled!=0){
                    String title=SDPAPIUtil.getI18NString("au.upgradedToMail",
                            new Object[]{String.valueOf(versionToBeInstalled),SDPAPIUtil.getI18NString("sdp.purchase.status.rejected")});
                    String desc=SDPAPIUtil.getI18NString("au.patchRemovedFromServerMail");
                    SDAutoUpgradeUtil.getInstance().sendNotification(title,desc,upgradeIdOfPatchToBeInstalled);
                }
                addUpgradeHistoryRow=true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
        }
        return addUpgradeHistoryRow;
    }

    /**
     * The count is cached under "AUPATCHCOUNT" together with the AUPatchDetails table name. On a
     * cache miss, PATCH_ID values are counted under the same availability filter and then cached.
     */
    private int getRowCountFromAUPatchDetails() throws Exception{
        Integer count = (Integer)CacheUtil.getFromCache("AUPATCHCOUNT");
        ArrayList tblName = new ArrayList();
        tblName.add("AUPatchDetails");
        if(count == null){
            ArrayList<String> rejected=new ArrayList<>();
            rejected.add("au.patchRemovedFromServer");
            rejected.add("au.patchRemovedFromLocal");
            rejected.add("au.latestVersion");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AUPatchDetails"));
            sq.setCriteria(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), 9));
            sq.addSelectColumn(new Column(null, "PATCH_ID").count());
            count = (int)DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
            CacheUtil.addToCache("AUPATCHCOUNT", count, tblName);
        }
        return count;
    }

}
