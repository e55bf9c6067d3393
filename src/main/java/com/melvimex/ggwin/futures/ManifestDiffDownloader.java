/*
 * Brings the directory asset_<tag> up to date from a JSON manifest whose files object maps paths
 * to SHA-1 hashes, with each hash stored as its own <hash>.zip pack in the hash pack directory.
 * Each pass of call returns the directory if it exists. Otherwise, unless the mode is SOFT or
 * NONE, it compares the manifest with the packs on disk, deletes packs the manifest does not name,
 * downloads and verifies the missing ones, and, once nothing is missing, has
 * FileUtils.extractManifest build the directory. Progress totals and steps go to the shared
 * AppState progress.
 */
package com.melvimex.ggwin.futures;

import android.content.Context;

import com.melvimex.ggwin.utils.AppState;
import com.melvimex.ggwin.utils.FileUtils;
import com.melvimex.ggwin.utils.LoadMode;
import com.melvimex.ggwin.utils.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

//混合式檔案下載: Hash單檔批次下載+manifest同步
public class ManifestDiffDownloader extends BaseDownloadTask {

    private final String baseUrl;
    private final LoadMode loadMode;
    private String bundleTag;
    private final JSONObject manifest;

    /**
     * files is the whole manifest; call reads its path, platformName, envType, gitSha and files
     * keys.
     */
    public ManifestDiffDownloader( Context ctx, String bundleTag, String assetBundleRemoteBaseUrl, JSONObject files, LoadMode loadMode) {
        this.bundleTag = bundleTag;
        this.baseUrl = assetBundleRemoteBaseUrl;
        this.manifest = files;
        this.loadMode = loadMode;
        ctx.getAssets();
    }

    //真正抓取下載
    @Override
    public File call() throws Exception {
        File destAssetCache = AppState.getInstance().getAssetCacheDir();
        File destHashPack = AppState.getInstance().getHashPackDir();
        if(loadMode== LoadMode.NONE){
            bundleTag = AppState.getInstance().getInstalledBundleTag();
        }
        // getString and getJSONObject throw JSONException when a key is absent, so a manifest that
        // lacks any of these keys fails the call before any file work.
        String path = manifest.getString("path");
        String platformName = manifest.getString("platformName");
        String env = manifest.getString("envType");
        String gitSha = manifest.getString("gitSha");
        JSONObject files = manifest.getJSONObject("files");
        int retryCount = 0;
        do{
            Logger.debug("ExtractManifest","Checking Asset Cache: "+ bundleTag);
            //目標資產目錄
            File targetDir = new File(destAssetCache , "asset_"+bundleTag );
            if(targetDir.exists() && targetDir.isDirectory() ){
                Logger.debug("ExtractManifest","Asset Bundle Ready: "+targetDir.getAbsolutePath());
                return targetDir;
            }
            // SOFT and NONE never download: they retry once under the installed tag and fail if
            // that directory is also missing.
            if(loadMode == LoadMode.SOFT || loadMode == LoadMode.NONE){
                if(bundleTag.equals(AppState.getInstance().getInstalledBundleTag())){
                    throw new Exception("Load asset failed");
                }
                //切換為目前系統上的資產版本
                Logger.warn("ExtractManifest","檢查失敗，替換為目前系統上的 Asset Bundle");
                bundleTag = AppState.getInstance().getInstalledBundleTag();
                continue;
            }
            //從manifest的描述中解析出hash相關資訊
            Logger.info("ExtractManifest","## 開始計算檔案差異");
            // hashExpect holds file names with the .zip suffix, for comparison with the directory
            // listing, while hashMissing holds bare hashes for building URLs; several paths that
            // share one hash add a single entry to each set.
            HashSet<String> hashMissing = new HashSet<>();
            HashSet<String> hashExpect = new HashSet<>();
            Iterator<String> pathIt = files.keys();
            while(pathIt.hasNext()){
                String key = pathIt.next();
                String sha1 = files.getString(key);
                String zip = sha1+".zip";
                hashExpect.add(zip);
                File expectedFile = new File(destHashPack , zip);
                if(!expectedFile.exists() || !expectedFile.isFile()){
                    if(!hashMissing.contains(sha1)){
                        hashMissing.add(sha1);
                    }
                }
            }
            //清除多餘的檔案
            Logger.info("ExtractManifest","## 開始汰除多餘檔案");
            File[] currPacks = destHashPack.listFiles();
            int numRemoved = 0;
            // Files whose names the manifest does not list are deleted and counted; the count is
            // only used in the log line.
            for(File file : currPacks){
                if(!hashExpect.contains(file.getName())){
                    numRemoved++;
                    file.delete();
                }
            }
            Logger.info("ExtractManifest","## 差異分析結果: +"+ hashMissing.size()+", -"+numRemoved);
            // After a download round the loop starts again, so the diff is recomputed and
            // extraction happens only in a pass that finds no pack missing.
            if(!hashMissing.isEmpty()){
                //開始下載差異檔案
                AppState.getInstance().progress.setTotal(hashMissing.size());
                Logger.info("ExtractManifest","## 開始下載差異檔案: " + hashMissing.size());
                for(String hash: hashMissing){
                    // The pack URL joins the manifest fields with dashes: base B, path /p,
                    // platform X, env E, sha G and hash H give B/p/X-E-G-H.zip.
                    String hashFileUrl = baseUrl+path+"/"+platformName+"-"+env+"-"+gitSha+"-"+hash+".zip";
                    File zipFile = downloadFile(hashFileUrl ,"hashfile-"+hash+".zip");
                    if(zipFile==null){
                        throw new Exception("Cannot download hash file: "+ hash);
                    }
                    // The download lands under a temporary name and is moved to <hash>.zip; if a
                    // file with that name already exists, it is kept as it is and not verified
                    // again.
                    File targetHashFile = new File(destHashPack , hash+".zip");
                    Logger.info("ExtractManifest","Hashfile 下載完成 "+hashFileUrl+" ("+ zipFile.length() +")");
                    Thread.sleep(50);
                    if(zipFile.exists()){
                        //移動檔案
                        if(!targetHashFile.exists()){
                            if(!FileUtils.moveFile(zipFile , targetHashFile)){
                                Logger.warn("ExtractManifest","檔案搬移失敗!!");
                                throw new Exception("Move file failed: "+ targetHashFile.getName());
                            }
                            zipFile.delete();
                            //校驗檔案
                            if (!FileUtils.verifySha1(targetHashFile, hash)) {
                                Logger.warn("ExtractManifest","檔案校驗失敗(sha1): "+ targetHashFile.getName());
                                targetHashFile.delete();
                                throw new Exception("Hash-file verification failed: "+ targetHashFile.getName());
                            }
                        }else{
                            Logger.info("ExtractManifest","hash file already exists!! "+hash+".zip");
                        }
                        AppState.getInstance().progress.step();
                    }
                }
            }else{
                // retryCount counts only extraction attempts, capping them at three, because
                // download rounds do not increment it; after an extraction, the existence check at
                // the top of the loop returns the directory.
                Logger.info("ExtractManifest","## 開始解壓縮檔案 ##");
                if(retryCount>=3){
                    throw new Exception("Cannot find asset (dir or zip)");
                }
                FileUtils.extractManifest(manifest , "asset_"+bundleTag);
                retryCount++;
            }
        }while(true);
    }

}
