/*
 * Resolves a bundle tag to an unpacked directory named asset_<tag> under the app's asset cache,
 * and call returns that directory. Each pass of the loop first looks for the directory; for the
 * builtin tag it also compares a stored checksum with one computed from the packaged
 * asset_bundle.zip, and deletes the directory if they differ. A missing builtin bundle is unzipped
 * from the app's assets. A missing other bundle is downloaded and unzipped in modes other than
 * SOFT and NONE, while in SOFT or NONE the tag falls back to the installed one. Each pass ends in
 * a return, a throw or another pass.
 */
package com.melvimex.ggwin.futures;

import android.content.Context;
import android.content.res.AssetManager;

import com.melvimex.ggwin.utils.AppState;
import com.melvimex.ggwin.utils.FileUtils;
import com.melvimex.ggwin.utils.LoadMode;
import com.melvimex.ggwin.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class AssetBundleExtractor extends BaseDownloadTask {

    private final String baseUrl;
    private final LoadMode loadMode;
    private Context context;
    private AssetManager assetManager;
    private String bundleTag;

    /**
     * bundleTag is not final because call can replace it with the installed tag; the asset manager
     * from ctx is kept for opening the packaged zip during extraction.
     */
    public AssetBundleExtractor( Context ctx, String bundleTag, String assetBundleRemoteBaseUrl, LoadMode loadMode) {
        context = ctx;
        this.bundleTag = bundleTag;
        this.baseUrl = assetBundleRemoteBaseUrl;
        this.loadMode = loadMode;
        assetManager = ctx.getAssets();
    }
    
    @Override
    public File call() throws Exception {

        File destAssetCache = AppState.getInstance().getAssetCacheDir();

        // In NONE mode the requested tag is ignored and the installed tag is used from the first
        // pass.
        if(loadMode== LoadMode.NONE){
            bundleTag = AppState.getInstance().getInstalledBundleTag();
        }

        int retryCount = 0;
        do{
            Logger.debug("ExtractAssetBundle","Checking Asset Cache: "+ bundleTag);
            //內建資產才計算 checksum
            String checksum = null;
            // The checksum is computed only for the builtin tag, so a cached non-builtin directory
            // is accepted on its existence alone; the packaged zip is read again on every pass.
            if(bundleTag.equals(AppState.getInstance().getBuiltinBundleTag())) {
                checksum = FileUtils.computeChecksum(context.getAssets().open("asset_bundle.zip"));
            }
            //目標資產目錄
            File targetDir = new File(destAssetCache , "asset_"+bundleTag );
            if(targetDir.exists() && targetDir.isDirectory() ){
                Logger.debug("ExtractAssetBundle","Asset Bundle Ready: "+targetDir.getAbsolutePath());
                if(checksum!=null) {
                    File checksum_file = new File(targetDir , "checksum");
                    String file_checksum = "";
                    boolean isValid = false;
                    if(checksum_file.exists() && checksum_file.isFile()){
                        //讀出已存的 checksum
                        file_checksum = FileUtils.readString(new FileInputStream(checksum_file));
                        Logger.debug("ExtractAssetBundle","verifying checksum");
                        isValid = checksum.equals(file_checksum);
                    }
                    // A missing checksum file counts as a mismatch too; once the directory is
                    // deleted, the next pass finds no directory and falls through to the builtin
                    // extraction below.
                    if(!isValid){
                        Logger.warn("ExtractAssetBundle","checksum 衝突，重新解壓縮");
                        if(!FileUtils.deleteRecursively(targetDir)){
                            Logger.warn("ExtractAssetBundle","刪除失敗");
                            throw new Exception("Cannot delete asset: "+ targetDir.getName());
                        }
                        continue;
                    }
                }
                return targetDir;
            }
            //強制安裝內建的遊戲資產
            if(bundleTag.equals(AppState.getInstance().getBuiltinBundleTag())){
                // The post-increment allows extraction while the count is 0, 1 or 2; the fourth
                // time through, with the count at 3, it throws.
                if(retryCount++>=3){
                    throw new Exception("Cannot extract builtin asset bundle");
                }
                try(InputStream in = assetManager.open("asset_bundle.zip")){
                    String destFolder = "asset_"+ AppState.getInstance().getBuiltinBundleTag();
                    ZipInputStream zipInput = new ZipInputStream(in);
                    FileUtils.unzip(zipInput , destFolder);
                    targetDir = new File(AppState.getInstance().getAssetCacheDir() , destFolder);
                    // The checksum written here comes from the same zip that was just unpacked,
                    // which is what lets the checksum check at the top accept this directory.
                    if(targetDir.exists() && targetDir.isDirectory()){
                        File checksum_file = new File(targetDir,"checksum");
                        FileUtils.writeString(checksum_file , checksum);
                        FileUtils.processDirectory(targetDir , null);
                    }
                }
                Logger.warn("ExtractAssetBundle","完成 Asset Bundle (Origin) 解壓縮");
                // Builtin extraction counts toward retryCount; the next pass checks the checksum
                // that was just written.
                continue;
            }
            // In SOFT or NONE mode nothing is downloaded: a missing bundle is retried once under
            // the installed tag, and the call fails if the installed tag's directory is missing
            // too. If the installed tag is the builtin one, that retry goes through builtin
            // extraction instead.
            if(loadMode == LoadMode.SOFT || loadMode == LoadMode.NONE){
                if(bundleTag.equals(AppState.getInstance().getInstalledBundleTag())){
                    throw new Exception("Load asset failed");
                }
                //切換為目前系統上的資產版本
                Logger.warn("ExtractAssetBundle","檢查失敗，替換為目前系統上的 Asset Bundle");
                bundleTag = AppState.getInstance().getInstalledBundleTag();
                continue;
            }
            // Downloads are capped the same way: retryCount rises after each unpacked download, so
            // the fourth pass that finds no directory throws.
            if(retryCount>=3){
                throw new Exception("Cannot find asset (dir or zip)");
            }
            // The remote file is named asset-<tag>.zip while the unpacked directory is
            // asset_<tag>; a null result from downloadFile is treated as failure.
            File zipFile = downloadFile(baseUrl + "/asset-" + bundleTag + ".zip", "asset-" + bundleTag + ".zip");
            if(zipFile!=null){
                //解壓縮下載的ZIP
                try(InputStream in = new FileInputStream(zipFile)){
                    ZipInputStream zis = new ZipInputStream(in);
                    FileUtils.unzip(zis , "asset_"+ bundleTag);
                }
                //清掉暫存檔
                Logger.info("ExtractAssetBundle","Asset bundle unpacked, remove zip pack file: "+ zipFile.delete());
            }else{
                throw new Exception("Cannot download newest asset bundle");
            }
            // No success check follows the unzip; the directory check at the top of the next pass
            // decides whether it worked.
            retryCount++;
        } while (true);
    }

}
