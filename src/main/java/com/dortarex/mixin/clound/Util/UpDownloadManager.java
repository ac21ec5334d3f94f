/*
 * Keeps two static in-memory registries keyed by a file ID string: one for DownloadFile entries
 * and one for HttpUploadedFile entries. Each registry has register, remove, lookup and whole-map
 * accessors. Both maps are shared by every caller in the process, and the list getters return the
 * live maps, so callers see and affect the same entries. cleanManager walks both registries on a
 * pooled thread, pausing each download and stopping each upload, but leaves the entries in place.
 */
package com.dortarex.mixin.clound.Util;

import java.util.HashMap;
import java.util.Map;

public class UpDownloadManager
{
    /**
     * Shared by every caller through the static methods; an entry stays until removeDownloadl or a
     * replacing setDownload.
     */
    private static Map<String, DownloadFile> downloadlist = new HashMap<String, DownloadFile>();

    private static Map<String, HttpUploadedFile> uploadlist = new HashMap<String, HttpUploadedFile>();

    /**
     * 获取正在下载的文件数量
     *
     * @return 下载数量
     */
    public static int getDownLoadCnt()
    {
        return downloadlist.size();
    }

    /**
     * 设置下载文件列表
     *
     * @param fileID 文件ID
     * @param list   下载文件类
     */
    public static void setDownload(String fileID, DownloadFile list)
    {
        // Removing first and then putting means a second registration under the same ID replaces
        // the first, so the size stays the same.
        if (downloadlist.containsKey(fileID))
        {
            downloadlist.remove(fileID);
        }
        downloadlist.put(fileID, list);

    }

    /**
     * 删除要下载的文件
     *
     * @param fileID 文件ID
     */
    public static void removeDownloadl(String fileID)
    {
        if (downloadlist.containsKey(fileID))
        {
            downloadlist.remove(fileID);
        }
    }

    /**
     * 获取要下载文件内容
     *
     * @param fileID 文件ID
     * @return 要下载文件DownloadFile类
     */
    public static DownloadFile getDownload(String fileID)
    {
        // An unregistered ID yields null instead of throwing.
        return downloadlist.containsKey(fileID) ? downloadlist.get(fileID) : null;
    }

    /**
     * 获取下载文件列表
     *
     * @return Map<String arg0, DownloadFile arg1> 下载文件列表
     */
    public static Map<String, DownloadFile> getDownloadList()
    {
        // The returned map is the registry itself, so changes made through it alter what
        // getDownloadCnt and getDownload report.
        return downloadlist;
    }

    /**
     * 设置上传文件列表
     *
     * @param fileID 文件ID
     * @param list   上传文件类
     */
    public static void setUpload(String fileID, HttpUploadedFile list)
    {
        if (uploadlist.containsKey(fileID))
        {
            uploadlist.remove(fileID);
        }
        uploadlist.put(fileID, list);
    }

    /**
     * 删除要上传的文件
     *
     * @param fileID 文件ID
     */
    public static void removeUpload(String fileID)
    {
        if (uploadlist.containsKey(fileID))
        {
            uploadlist.remove(fileID);
        }
    }

    /**
     * 获取要上传的文件类内容
     *
     * @param fileID 文件ID
     * @return 要上传的文件类内容
     */
    public static HttpUploadedFile getUpload(String fileID)
    {
        return uploadlist.containsKey(fileID) ? uploadlist.get(fileID) : null;
    }

    /**
     * 获取要上传文件列表
     *
     * @return 要上传文件列表
     */
    public static Map<String, HttpUploadedFile> getUploadList()
    {
        return uploadlist;
    }

    public static void cleanManager()
    {
        // Runs asynchronously, so this call returns before any transfer has been paused or
        // stopped.
        ThreadPoolManager.setThreadToSelfPool(new Runnable()
          {
            @Override
            public void run()
            {
                for (Map.Entry<String, DownloadFile> entry : downloadlist.entrySet())
                {
                    entry.getValue().pause();
                }

                for (Map.Entry<String, HttpUploadedFile> entry : uploadlist.entrySet())
                {
                    entry.getValue().stop();
                }
            }
        });
    }

    public static Boolean queryDownload(String fileID)
    {
        // Only reports whether the ID is registered, without looking at the state of the download;
        // the result is boxed.
        return downloadlist.containsKey(fileID) ? true : false;
    }

}
