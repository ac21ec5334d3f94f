/*
 * Keeps two certificate files in the app's private "Cert" directory in step with copies held on a
 * server. checkAndUpdate_Record fetches the server's MD5 values and download URLs on a cached-pool
 * thread. It compares each value with the local file through checkUpdate_Need, downloads any
 * mismatched file through download, and then restarts the push service. checkUpdate_Need first
 * seeds a missing local file from the bundled asset of the same name, so a fresh install compares
 * against the packaged copy. download records the matching MD5 and clears the need-download flag
 * on the AppContext only once a downloaded file matches the server MD5.
 */
package com.dortarex.mixin.clound.Util;

import android.content.Context;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.ui.service.PushUtil;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class UpdateCheck
{
    private AppContext ac;

    private static final int MAX_DOWNLOAD_ATTEMPTS = 3;

    public UpdateCheck(AppContext ac)
    {
        this.ac = ac;
    }

    /**
     * Type 1 selects cacert.pem and type 2 selects tpnclient.p12; the result is true when the
     * local file's MD5 differs from ser_file_md5.
     */
    public boolean checkUpdate_Need(int type, String ser_file_md5)
    {

        File dir;

        File file = null;
        InputStream is = null;
        // pem
        if (type == 1)
        {
            dir = ac.getDir("Cert", Context.MODE_PRIVATE);
            file = new File(dir, "cacert.pem");
            if (!file.exists())
            {
                try
                {
                    is = ac.getAssets().open("cacert.pem");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                FileUtils.copyFile(is, file);
            }
        }
        // p12
        else if (type == 2)
        {
            dir = ac.getDir("Cert", Context.MODE_PRIVATE);
            file = new File(dir, "tpnclient.p12");
            if (!file.exists())
            {
                try
                {
                    is = ac.getAssets().open("tpnclient.p12");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                FileUtils.copyFile(is, file);
            }
        }

        String local_file_md5 = FileDigest.getFileMD5(file);

        // Starts as true, so a null server MD5 or an unreadable local file counts as needing an
        // update.
        boolean isNeedUpdate = true;

        if (ser_file_md5 != null && local_file_md5 != null && ser_file_md5.equals(local_file_md5))
        {
            isNeedUpdate = false;
        }

        return isNeedUpdate;
    }

    public void checkAndUpdate_Record()
    {
        ThreadPoolManager.setThreadToCachePool(new Runnable()
          {
            @Override
            public void run()
            {
                try
                {
                    Map<?, ?> result = BusinessClient.getBusinessClient().getMD5(ac);

                    String pem_MD5_server = (String) result.get("cacert_md5");
                    String p12_MD5_server = (String) result.get("tpnclient_md5");

                    String pem_URL_server = (String) result.get("cacert_downloadUrl");
                    String p12_URL_server = (String) result.get("tpnclient_downloadUrl");

                    // Both checks also seed missing files from the assets before anything is
                    // compared.
                    boolean isNeed_DOWN_PEM = checkUpdate_Need(1, pem_MD5_server);

                    boolean isNeed_DOWN_P12 = checkUpdate_Need(2, p12_MD5_server);

                    // The push service is restarted whenever either file mismatched, even when a
                    // download below is skipped because its server MD5 or URL is empty.
                    if (isNeed_DOWN_PEM || isNeed_DOWN_P12)
                    {
                        // Both the server MD5 and the URL must be non-empty, because download
                        // matches against the MD5 and fetches from the URL.
                        if (isNeed_DOWN_PEM && !TextUtils.isEmpty(pem_MD5_server)
                          && !TextUtils.isEmpty(pem_URL_server) && ac != null)
                        {
                            download(pem_MD5_server, "pem_md5_info", pem_URL_server, "cacert.pem", "Cert",
                              "file_md5_pem_isneeddown");
                        }

                        if (isNeed_DOWN_P12 && !TextUtils.isEmpty(p12_MD5_server)
                          && !TextUtils.isEmpty(p12_URL_server) && ac != null)
                        {
                            download(p12_MD5_server, "p12_md5_info", p12_URL_server, "tpnclient.p12", "Cert",
                              "file_md5_p12_isneeddown");
                        }

                        PushUtil.restartPushService(ac);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    LogUtil.i("UpdateCheck", e);
                }
            }
        });

    }

    /**
     * key names where the verified MD5 is stored, and needDown_Key names the flag cleared on
     * success; name and folder pick the target file.
     */
    public void download(String file_md5_Server, String key, String path, String name, String folder,
      String needDown_Key)
    {
        File file = FileUtils.downloadHttpFileToLib(ac, path, name, folder);
        if (file != null && file.exists())
        {
            String file_MD5_new = FileDigest.getFileMD5(file);
            int attempts = 0;
            // The retry loop runs only while the network is connected; if it drops, the method
            // exits without recording the MD5.
            while (NetworkHelper.isNetConnected(ac))
            {
                if (!TextUtils.isEmpty(file_MD5_new) && file_MD5_new.equals(file_md5_Server))
                {
                    ac.setFile_MD5_LOCAL(file_MD5_new, key);

                    ac.setFile_MD5_ISNEEDDOWN(false, needDown_Key);

                    break;
                }
                // The counter reaches 1, 2 and 3 on the re-downloads, so there are at most four
                // downloads in total: the first one plus three retries. At 4 the loop gives up
                // without updating the stored MD5.
                if (++attempts > MAX_DOWNLOAD_ATTEMPTS)
                {
                    break;
                }

                file = FileUtils.downloadHttpFileToLib(ac, path, name, folder);
                file_MD5_new = FileDigest.getFileMD5(file);
            }

        }
        else
        {
            LogUtil.i("UpdateCheck", "file is null ");
        }

    }

}
