/*
 * Exposes web cache files through a content provider and keeps a small string map in one cache
 * file. openFile maps a URI under the web cache prefix to a relative cache file and returns it
 * read-only, refusing names that contain a ".." segment. The other ContentProvider overrides
 * return fixed values. The static helpers use the cache file keyed by CONTENT_URI: queryProvider
 * reads the map. savePorvider and deletePorvider read the whole map, change one key, then rewrite
 * the file while holding a non-blocking file lock, returning 1 on success and 0 on failure.
 */
package com.jalvedex.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

public class PapayaWebContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.jalvedex.web.papayawebContentprovider";
	public static final String DB_NAME="papaya_provider";
	public static final String TABLE_NAME="PapayaSQLite";
	public final static Uri     CONTENT_URI = Uri.parse("content://" +AUTHORITY+"/"+TABLE_NAME);
	/**
	 * Both constants hold the value 1.
	 */
	public static final int TYPE_0 =1;
	public static final int TYPE_1=1 ;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		ParcelFileDescriptor parcel = null;
		try {
			String uriString = uri.toString();
			String filename = null;
			boolean bundle = true;
			if (uriString.startsWith("file:///android_asset/")) {
				bundle = true;
				filename = uriString.substring("file:///android_asset/".length());
			} else if (uriString.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX)) {
				bundle = false;
				filename = uriString.substring(WebConstants.CONTENT_WEB_CACHE_PREFIX.length());
			}
			// only web cache files are served; bundled assets are not opened here
			if (filename != null && !bundle) {
				// Testing the decoded form as well catches a ".." that is only visible after
				// percent-decoding.
				if (hasParentSegment(filename) || hasParentSegment(Uri.decode(filename))) {
					LogUtils.w("invalid cache file name %s", uri);
					return null;
				}
				File cacheFile = CacheManagerBase.getWebCache().getRelativeFile(filename);
				// A missing file is only logged; the open below then throws, and the catch returns
				// null.
				if (!cacheFile.exists()) {
					LogUtils.w("cache file doesn't exist %s", cacheFile);
				}
				parcel = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		} catch (Exception e) {
			LogUtils.w(e, "openFile failed %s", uri);
		}
		return parcel;
	}

	/**
	 * Backslashes count as separators, so "a\\..\\b" splits into "a", "..", "b" and returns true,
	 * while "a..b" is one segment and returns false.
	 */
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	/**
	 * Returns null when the map file does not exist or cannot be opened, and "" when the key is
	 * absent. On an IOException while parsing, it returns whatever ret held at that point.
	 */
	public static String queryProvider(String key){
		InputStream instream = null;
		WebCache webCache = CacheManagerBase.getWebCache();
		File file = webCache.getCacheFile(PapayaWebContentProvider.CONTENT_URI.toString());
		String ret = "";
		
		if (file.exists()) {
            try {
                instream = new FileInputStream(file);
                Map<String, String> map = new HashMap<String, String>();
                IOUtils.mapFromStream(instream,map);
               
                // An absent key gives "" rather than null, so callers can tell "no entry" from "no
                // file".
                if(map.containsKey(key)){
                    ret = map.get(key);
                }else {
                	ret="";
				}            
                
            } catch (FileNotFoundException e) {
                LogUtils.e(e, "error in read file");
                return null;
            }catch (IOException e) {
            LogUtils.e(e, "error in inputstrame");
            }finally {
				IOUtils.close(instream);
				instream=null;
						
			}
		}else {
			ret=null;
		}
		
		return ret;
	}
	/*
	 * 0, failed to save
	 * 1, success to save
	 * 
	 * */
	public static int savePorvider(String key,String value) {
		WebCache webCache = CacheManagerBase.getWebCache();
		File file = webCache.getCacheFile(PapayaWebContentProvider.CONTENT_URI.toString());
		if(!file.exists()){
			if (LogUtils.D) {
				LogUtils.d("the provider file is NOT exist!!");
			}
			
			try {
				LogUtils.d("new a file");
				IOUtils.mkdirs(file);
				file.createNewFile();
			} catch (IOException e) {
				LogUtils.e(e, "error in create new file");
				return 0;
			}
		}
			
		InputStream instream = null;
		OutputStream outStream = null;
		FileLock flock = null;
        Map<String, String> map = new HashMap<String, String>();
		try {
			instream = new FileInputStream(file);
			//read from file ,if fail it will go to catch file not found Exception
			IOUtils.mapFromStream(instream,map);
			
		} catch (FileNotFoundException e) {
            LogUtils.e(e, "error in read file");
            return 0;
        } finally {
			IOUtils.close(instream);
			instream = null;
		}
		
		map.put(key, value);
	    FileChannel fc = null;
        try {
            // The stream opens in append mode, but the channel is truncated to zero after locking,
            // so the file ends up holding only the new serialization.
            outStream = new FileOutputStream(file, true);
            fc = ((FileOutputStream)outStream).getChannel();
            flock = fc.tryLock();
            // tryLock returns null when another process holds an overlapping lock; the call then
            // gives up with 0 instead of waiting.
            if (flock == null){
                fc.close();
                IOUtils.close(outStream);
                return 0;
            }
            
            fc.truncate(0);
            String s = IOUtils.outFromMap(map);
            byte[] b = s.getBytes("UTF-8");
            ((FileOutputStream) outStream).write(b);
        } catch (IOException e) {
            LogUtils.e(e, "error in outputstream");
            return 0;
        } finally {
            if (flock != null) {
                try {
                    flock.release();
                } catch (IOException e) {
                    LogUtils.e(e, "io erro in filelock release");
                }
                flock = null;
            }
            IOUtils.close(outStream);
            outStream = null;
        }
		return 1;// success
		
	}
	
	/**
	 * Same read-modify-rewrite as savePorvider, but returns -1 and leaves the file untouched when
	 * the key is absent. A missing file is created empty without creating its parent directories.
	 */
	public static int deletePorvider(String key) {
		WebCache webCache = CacheManagerBase.getWebCache();
		File file = webCache.getCacheFile(CONTENT_URI.toString());
		if (!file.exists()) {
			try {
				LogUtils.d("new a file");
				file.createNewFile();
			} catch (IOException e) {
				LogUtils.e(e, "error in create new file");
				return 0;
			}
		}
		InputStream instream = null;
		OutputStream outStream = null;
		FileLock flock = null;
        Map<String, String> map = new HashMap<String, String>();
        try {
            instream = new FileInputStream(file);
            //read from file ,if fail it will go to catch file not found Exception
            IOUtils.mapFromStream(instream,map);
            
        } catch (FileNotFoundException e) {
            LogUtils.e(e, "error in read file");
          return 0;
        } finally {
            IOUtils.close(instream);
            instream = null;
        }
        
        if (map.containsKey(key)) {
            map.remove(key);
        }else {
			return -1;// the key you want to delete not found
		}
        FileChannel fc = null;
        try {
            outStream = new FileOutputStream(file, true);
            fc = ((FileOutputStream) outStream).getChannel();
            flock = fc.tryLock();
            if (flock == null){
                fc.close();
                IOUtils.close(outStream);
                return 0;
            }
            
            // Truncating before the write keeps entries that were removed from appearing in the
            // file.
            fc.truncate(0);
            String s = IOUtils.outFromMap(map);
            if (LogUtils.D) {
                LogUtils.d("string from map is %s", s);
            }
            byte[] b = s.getBytes("UTF-8");
            ((FileOutputStream) outStream).write(b);
        } catch (IOException e) {
            LogUtils.e(e, "error in outputstream");
            return 0;
        } finally {
            if (flock != null) {
                try {
                    flock.release();
                } catch (IOException e) {
                    LogUtils.e(e, "io erro in filelock release");
                }
                flock = null;
            }
            IOUtils.close(outStream);
            outStream = null;
        }
        return 1;// success
        
	}
	

}
