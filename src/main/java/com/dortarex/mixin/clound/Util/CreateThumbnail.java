package com.dortarex.mixin.clound.Util;

import android.graphics.Bitmap;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.MediaUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;

import java.io.File;

/**
 * 创建缩略图工具类
 */
public class CreateThumbnail {
    private static AppContext ac = AppContext.getApplication();

    /**
     * randKey is stored encrypted. password decrypts it into the file key, which both decrypts the
     * video and encrypts the thumbnail. A failure there is printed, and null is returned.
     */
    public static String getVideoImageThumbnail(String sysTempPath, String encryptedPath, String randKey, String password) {

        String file_randKey = "";
        try {
            file_randKey = AESFileUtils.decryptText(randKey, password);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // 解密视频文件
        String file = ThreadToDecryption(sysTempPath, encryptedPath, file_randKey);
        if (file == null) {
            return null;
        }
        Bitmap bitmap = MediaUtils.getVideoThumbnail(file, 2);

        //存放临时文件
        String tempFileUrl = sysTempPath + "temp_" + System.currentTimeMillis() + ".jpg";
        String thumbFileUrl = sysTempPath + "Thumb_" + System.currentTimeMillis() + ".jpg";
        ImageUtils.saveBitmap2file(bitmap, tempFileUrl);
        AESFileUtils.encryptFile(tempFileUrl, thumbFileUrl, file_randKey);
        // Both plain copies, the thumbnail and the decrypted video, are removed before returning.
        deleteFile(tempFileUrl);
        deleteFile(file);//删除解密文件

        return thumbFileUrl;
    }


    /**
     * For a source that is already plain. randKey is used as the key directly, and here the bitmap
     * is recycled after saving.
     */
    public static String getVideoImageThumbnailNoDecrypt(String sysTempPath, String file, String randKey) {
        Bitmap bitmap = MediaUtils.getVideoThumbnail(file, 2);

        //存放临时文件
        String tempFileUrl = sysTempPath + "temp_" + System.currentTimeMillis() + ".jpg";
        String thumbFileUrl = sysTempPath + "Thumb_" + System.currentTimeMillis() + ".jpg";

        ImageUtils.saveBitmap2file(bitmap, tempFileUrl);//保存临时缩略图

        AESFileUtils.encryptFile(tempFileUrl, thumbFileUrl, randKey);

        deleteFile(tempFileUrl);//删除临时缩略图

        ImageUtils.recycleBitmap(bitmap);//释放bitmap

        return thumbFileUrl;//返回加密好的缩略图
    }

    /**
     * Like the video variant, but the image is scaled to at most 800 by 500 first. A compression
     * or encryption failure is printed, and null is returned.
     */
    public static String getPicImageThumbnail(String sysTempPath, String encryptedPath, String randKey, String password) {

        String file_randKey = "";
        try {
            file_randKey = AESFileUtils.decryptText(randKey, password);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // 解密图片文件
        String files = ThreadToDecryption(sysTempPath, encryptedPath, file_randKey);
        if (files == null) {
            return null;
        }

        //存放临时文件
        String tempFileUrl = sysTempPath + "temp_" + System.currentTimeMillis() + ".jpg";
        String thumbFileUrl = sysTempPath + "Thumb_" + System.currentTimeMillis() + ".jpg";


        try {
            //该源文件解密后存放的目录 镀数压缩图片到指定大小  缩放图片最大宽度 缩放图片最大高度
            ImageUtils.createCompressedImage(ac, files, tempFileUrl, 800, 500);
            AESFileUtils.encryptFile(tempFileUrl, thumbFileUrl, file_randKey);
        } catch (Exception e) {
            e.printStackTrace();
            deleteFile(tempFileUrl);
            deleteFile(thumbFileUrl);
            deleteFile(files);//删除解密文件
            return null;
        }
        deleteFile(tempFileUrl);
        deleteFile(files);//删除解密文件

        return thumbFileUrl;
    }


    /**
     * Keeps a .png or .jpg suffix. Any other extension gives file names without a suffix.
     */
    public static String getPicImageThumbnailNoDecrypt(String sysTempPath, String file, String randKey) {
        String splitSuffix = "";
        String fileName = file.toLowerCase().trim();
        if (fileName.endsWith(".png")) {
            splitSuffix = ".png";
        } else if (fileName.endsWith(".jpg")) {
            splitSuffix = ".jpg";
        }
        //存放临时文件
        String tempFileUrl = sysTempPath + "temp_" + System.currentTimeMillis() + splitSuffix;
        String thumbFileUrl = sysTempPath + "Thumb_" + System.currentTimeMillis() + splitSuffix;

        try {
            //源文件 压缩图片到指定大小  缩放图片最大宽度 缩放图片最大高度
            ImageUtils.createCompressedImage(ac, file, tempFileUrl, 800, 500);
            AESFileUtils.encryptFile(tempFileUrl, thumbFileUrl, randKey);
        } catch (Exception e) {
            e.printStackTrace();
            deleteFile(tempFileUrl);
            deleteFile(thumbFileUrl);
            return "";
        }

        deleteFile(tempFileUrl);

        return thumbFileUrl;
    }

    /**
     * The decrypted copy is named from the text between the last '/' and the last '-' of the
     * source. For example, "/x/ab-12" gives sysTempPath + "Decry_thumab". A '-' must follow the
     * last '/', or substring throws. When decrypting fails, the partial copy is removed and null
     * is returned.
     */
    private static String ThreadToDecryption(String sysTempPath, String encryptedPath, String randKey) {
        int i = encryptedPath.lastIndexOf("/");
        int index = encryptedPath.lastIndexOf("-");
        String decryptedPath = sysTempPath + "Decry_thum" + encryptedPath.substring(i + 1, index);
        File file = new File(decryptedPath);

        // A leftover copy of the same name is removed before decrypting into it.
        if (file.exists()) {
            file.delete();
        }

        try {
            AESFileUtils.decryptFile(encryptedPath, decryptedPath, randKey);
        } catch (Exception e1) {
            e1.printStackTrace();
            deleteFile(decryptedPath);
            return null;
        }
        return decryptedPath;
    }

    /**
     * Does nothing for an empty path or a missing file.
     */
    private static void deleteFile(String filePath) {
        if (!"".equals(filePath) && filePath.length() > 0) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

}
