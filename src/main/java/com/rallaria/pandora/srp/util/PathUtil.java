/*
 * Builds and creates the folders and file names used for recordings and screenshots, and adds
 * small file and bitmap helpers. Most paths come from getVideoPathDir, which adds a per-type
 * subfolder, and optionally TMP, to the app's external files root and creates it on demand. The
 * create*Path methods then add a timestamp name to that folder. getStorePath and
 * getQTVideoRootPath build paths on shared external storage instead, and cleanWorkFolders empties
 * four of the type folders.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.util.log.LogUtil;
import com.rallaria.srp.recorder.FileCleaner;
import com.rallaria.srp.recorder.SrCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PathUtil
{
    private static String TAG = "PSR " + PathUtil.class.getSimpleName();
    
    /**
     * Folder name passed to getExternalFilesDir, so the recording root lives inside the app's own
     * external files area.
     */
    private static final String SCREEN_RECORD_ROOT = "GameJoyRecorder";
    
    /**
     * Subfolder added by getVideoPathDir when tmpFolder is true.
     */
    public static final String DEFAULT_TMP="TMP";
    
    /**
     * 截图文件夹名称
     */
    private static final String IMAGE_FILE_NAME = "ScreenRecordImg";
    private static final String IMAGE_FILE_NAME_OLD = "ScreenRcordImg";
    
    /**
     * 剪切、合并的输出文件夹
     */
    private static final String CUT_MERGE_FILE_NAME = "CutMerge";
    
    private static final String AR_FILE_NAME = "ArRecord";
    private static final String JUDGEMENT_FILE_NAME = "JudgementScreenRecord";
    private static final String MANUAL_FILE_NAME = "ManualScreenRecord";
    private static final String MOMENT_FILE_NAME = "ScreenRecord";
    
    /**
     * 视频后缀
     */
    public static final String SUFFIX_MP4 = ".mp4";
    
    /**
     * 临时文件后缀
     */
    public static final String SUFFIX_TMP = ".tmp";
    
    /**
     * 临时视频文件后缀
     */
    public static final String SUFFIX_TMP_MP4 = "_tmp.mp4";
    
    /** 
     * 获取视频文件存储路径(不一定特别精确)
     */
    public static String createVideoFilePath(int sessionId,int moduleId){
        // Builds a normal timestamp name, then puts the session id before the suffix: stamp.mp4
        // becomes stamp_7.mp4 for session 7. The last dot is always the one in .mp4, so dots in
        // the folder path do not matter.
        String srcPath = createVideoFilePath(moduleId, false);
        String prePath = srcPath.substring(0, srcPath.lastIndexOf("."));
        return prePath + "_" + sessionId + SUFFIX_MP4;
    }
    
    public static String createVideoFilePath(int moduleId,boolean isTmp){
        // A new SimpleDateFormat on each call means concurrent callers never share one, which
        // matters because that class is not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat( COMMON_DATE );
        String timeStamp = simpleDateFormat.format( new Date( System.currentTimeMillis() ) );
        // Names have one-second resolution, so two calls for the same module and folder within one
        // second return the same path.
        return getVideoPathDir( moduleId, isTmp) + timeStamp + SUFFIX_MP4;
    }
    
    private static final String COMMON_DATE = "yyyyMMddHHmmss";
    
    public static String createVideoFilePathTmp(int moduleId){
        // Same name as a normal recording but inside the module's TMP subfolder, e.g.
        // root/ScreenRecord/TMP/stamp.mp4 for the moment type.
        return createVideoFilePath(moduleId, true);
    }
    
    /**
     * 清除录像相关的所有工作目录,在启动录像时建议清除所有工作目录
     */
    public static void cleanWorkFolders(int moduleId){
    	try {
    		// Each getVideoPathDir call also creates its folder if it is missing, before that
    		// folder is cleaned.
    		final String manualFolder  = getVideoPathDir(RecorderTypeMgr.TYPE_MANUAL, false);
    		final String momentFolder  = getVideoPathDir(RecorderTypeMgr.TYPE_MOMENT, false);
    		final String cutMergeFolder = getVideoPathDir(RecorderTypeMgr.TYPE_CUT_MERGE, false);
    		final String snapshotFolder = getVideoPathDir(RecorderTypeMgr.TYPE_IMG, false);
    		
    		final String[] allFolders = {
    			manualFolder, 
    			momentFolder,
    			cutMergeFolder, 
    			snapshotFolder
    		};
    		
    		// Only these four folders are cleaned, in this order; the judgement, AR and other-type
    		// folders are left as they are.
    		for( String clearFolder : allFolders ){
    			File clearFile = new File(clearFolder);
    			FileCleaner.clean(clearFile, true);
    		}
		} catch (Exception e) {
			// An exception on any folder ends the loop, so the folders after it are not cleaned;
			// the error is only logged and never rethrown.
			LogUtil.e(TAG, "cleanWorkFolders failed: "+e.getMessage());
		}
    }
    /** 
     * 获取截图文件存储路径
     */
    public static String createImgPath(int width, int height){
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat( COMMON_DATE );
    	long systemTime = System.currentTimeMillis();
    	String timeStamp = simpleDateFormat.format( new Date( systemTime ) );
    	
    	// Appends the millisecond part so that shots taken in the same second get different names.
    	// It is not zero-padded, so 7 ms adds one digit and 345 ms adds three.
    	timeStamp += systemTime%1000;
    	// With width 1280 and height 720, the name ends in "-1280x720.png".
    	String sizeSuffix = "-"+width+"x"+height;
		// Screenshots go to the ScreenRecordImg folder under the video root, not next to any
		// video.
		String path = getVideoPathDir(RecorderTypeMgr.TYPE_IMG, false);
    	
    	return path + timeStamp+ sizeSuffix +".png";
    }
    /** 
     * 根据视频文件生成截图文件存储路径
     */
    public static String createImgPathFromVideoFile(String srcFile, int width, int height){
        // A null source gives a null result before any file access.
        if (srcFile == null) {
            return null;
        }
        
        String realName = getFileName(srcFile);
        if (realName != null) {
            // Drops the extension from the bare name, so a.mp4 with 1280 and 720 becomes
            // a-1280x720.png.
            String prefixName = realName.substring(0, realName.lastIndexOf("."));
            String sizeSuffix = "-"+width+"x"+height;
            
            String filename =  prefixName + sizeSuffix + ".png";
            String desPath = srcFile.substring(0, srcFile.lastIndexOf(File.separator))
                    + File.separator + IMAGE_FILE_NAME;	//源视频所在目录下的ScreenRecordImg目录
            try {
            	File desFile = new File(desPath);
            	desFile.mkdir();
			} catch (Exception e) {
				// Used only if mkdir throws; a plain false result from mkdir keeps the folder next
				// to the video.
				desPath = getVideoPathDir(RecorderTypeMgr.TYPE_IMG, false);
			}
           
            // mkdir creates just the last level, so the video's own folder must already exist; on
            // a folder that already exists it does nothing.
            new File(desPath).mkdir();	//建ScreenRecordImg目录
            
            return desPath + File.separator + filename;
        } else {
            // getFileName returned null, which happens for a path that is not on disk and has no
            // separator.
            return null;
        }
    }
        
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        
        File file = new File(path);
        // For an existing path, File.getName gives the last segment. Otherwise the text after the
        // last separator is used, and a bare name with no separator gives null.
        if (file.exists()) {
            return file.getName();
        }
        
        if (path.contains(File.separator)) {
            return path.substring(path.lastIndexOf(File.separator) + 1);
        }
        
        return null;
    }
    
    public static String getFileDir(String path) {
        if (path != null) {
            File file = new File(path);
            // Only existing paths give a parent; a missing file and a null path both give null.
            if (file.exists()) {
                return file.getParent();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 获取存储路径：外部存储可写时为外部存储下的mainPath，否则为应用files目录，以"/"结尾
     */
    public static String getStorePath(Context context,String mainPath) {
        String sdcardPath;
        // External storage is used only when it is mounted and writable. mainPath is appended
        // directly, so it should begin with a separator: "/abc" gives <external>/abc/.
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().canWrite() ) {
            File file = new File(Environment.getExternalStorageDirectory().getPath()+mainPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            sdcardPath = file.getAbsolutePath();
        } else {
            // The fallback is the internal files directory, and mainPath is not used there.
            sdcardPath = context.getFilesDir().getAbsolutePath();
        }
        if( !sdcardPath.endsWith("/") ){//得以"/"结尾的保存路径
            sdcardPath += "/";
        }
        return sdcardPath;
    }
    
    public static void deleteFile(File file) {  
        // Deletes the files under a directory and recurses into its other entries, but every
        // directory itself stays in place; an argument that is not a directory is not deleted at
        // all.
        if (file.isDirectory()) {  
            File[] files = file.listFiles();  
            // listFiles returns null on an I/O error or when the directory cannot be read.
            if(files == null)
            	return;
            for (int i = 0; i < files.length; i++) {  
                File f = files[i];  
                if(f.isFile()){
                    f.delete();  
                }else if (file.isDirectory()) {
                    deleteFile(f);  
                }  
            }  
        }  
    }  
    
    // 从asset路径下读取图片
    public static final Bitmap getImageFromAsset(Context context, String fileName) {
        Bitmap image = null;
        InputStream is = null;
        // Any failure to open or decode gives null; exceptions are swallowed and the stream is
        // closed in finally.
        try {
            is = context.getResources().getAssets().open(fileName);
            image = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return image;
    }
    
    // 从存储器上读取图片
    public static final Bitmap getImageFromExtStorage(Context context, String path) {
        Bitmap image = null;
        InputStream is = null;
        try {
            File file = new File(path);
            // A missing file returns null without opening a stream, and a decode failure also
            // gives null.
            if (file.exists()) {
                is = new FileInputStream(file);
                image = BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return image;
    }
    
    public static String getVideoRootPath() {
        // Ends with a separator so callers can append folder names directly.
        return SrCommon.getAppContext().getExternalFilesDir(SCREEN_RECORD_ROOT).getAbsolutePath() + File.separator;
    }
   
    public static String getVideoPathDir(int moduleId,boolean tmpFolder) {
    	StringBuilder pathBuilder = new StringBuilder(getVideoRootPath());
        // 按视频类型选择子目录
        switch (moduleId) {
        
        case RecorderTypeMgr.TYPE_MOMENT:
            pathBuilder.append(MOMENT_FILE_NAME);
            break;
        case RecorderTypeMgr.TYPE_MANUAL:
            pathBuilder.append(MANUAL_FILE_NAME);
            break;
        case RecorderTypeMgr.TYPE_JUDGEMENT:
            pathBuilder.append(JUDGEMENT_FILE_NAME);
            break;
           
        case RecorderTypeMgr.TYPE_AR:
            pathBuilder.append(AR_FILE_NAME);
            break;
        case RecorderTypeMgr.TYPE_CUT_MERGE:
            pathBuilder.append(CUT_MERGE_FILE_NAME);
            break;
        case RecorderTypeMgr.TYPE_IMG:
            pathBuilder.append(IMAGE_FILE_NAME);
            break;
        // Unknown types fall back to a folder named after the value of RecorderTypeMgr.TYPE_OTHER.
        default:
            pathBuilder.append(RecorderTypeMgr.TYPE_OTHER);
            break;
        }
        pathBuilder.append(File.separator);
        
        // With tmpFolder set, TYPE_MANUAL gives root/ManualScreenRecord/TMP/.
        if( tmpFolder ){
        	pathBuilder.append(DEFAULT_TMP).append(File.separator);
        }
        
        File file = new File(pathBuilder.toString());
        if (!file.exists()) {
            boolean rst = file.mkdirs();
            // A mkdirs failure is only logged; the path is still returned, so callers can receive
            // a folder that does not exist.
            if (!rst) {
                LogUtil.e(TAG, "create source video file path fail : " + pathBuilder);
            }
        }
        return pathBuilder.toString();
    }
    
    public static String getQTVideoRootPath() {
        final File externalStorageDirectory = Environment.getExternalStorageDirectory();
        final String absolutePath = externalStorageDirectory.getAbsolutePath();
        final String childFileName = "tencent";
        final File childFile = new File(absolutePath + File.separator + childFileName);
        final String rootFolderName;
        // Uses the lowercase folder if it already exists and the capitalized name otherwise, then
        // creates it if needed; the result ends with a separator.
        if (!childFile.exists()) {
            rootFolderName = "Tencent";
        } else {
            rootFolderName = childFileName;
        }
        final String desPath = absolutePath + File.separator + rootFolderName + File.separator;
        File desDir = new File(desPath);
        if (!desDir.exists()) {
            boolean result = desDir.mkdirs();
            if (!result) {
                LogUtil.e(TAG, "create video root path failed :" + desPath);
            }
        }
        return desPath;
    }
    
}
