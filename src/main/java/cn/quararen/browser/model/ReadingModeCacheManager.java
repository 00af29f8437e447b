package cn.quararen.browser.model;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.controller.ReadingModeController.ReadingData;
import cn.quararen.browser.util.QuararenConstants;
import cn.quararen.common.MD5;
import cn.quararen.rssparser.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps reading-mode pages on disk, one file per page URL, named by the URL's MD5 hash. It also
 * keeps an in-memory list of ordered page chains. The lock on sCachedList guards the list, and the
 * lock on LOG_TAG guards page-file I/O. The two locks are never held together.
 */
public class ReadingModeCacheManager {
    public static final class CacheData {
        public ReadingData data;
        public String      fileName;
    }

    private static final String LOG_TAG = "cn.quararen.browser.model.ReadingModeCacheManager";

    private static final String CACHE_LIST_FILE_NAME = "CacheList";

    private static final String CACHE_LIST_ALL      = "cached_list";
    private static final String CACHE_LIST_URL_LIST = "url_list";

    private static final String CACHE_FIELD_TITLE     = "title";
    private static final String CACHE_FIELD_CONTENT   = "contentData";
    private static final String CACHE_FIELD_NEXT_LINK = "nextLink";

    /**
     * The structure of the cached list:<br/>
     * Each time switching branch, the reading mode reads a text file, stores the links
     * which have not been read in the file. When the user switches to a different branch, the program reads these
     * cached data.<br/>
     * <code>
     * [ { 'file name 10':'file name 10',...},
     *   { 'file name 20':'file name 20',...},
     *    ...
     * ]
     * </code>
     *
     */
    private static final ArrayList<LinkedHashMap<String, String>> sCachedList =
            new ArrayList<LinkedHashMap<String, String>>();

    /* guarded by sCachedList; set once the background load has finished */
    private static boolean sListLoaded = false;

    /* must be called while holding the lock on sCachedList */
    private static void waitForCacheList() {
        while (!sListLoaded) {
            try {
                sCachedList.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    static {
        /* load the cache list when the model is loaded */
        new Thread() {
            @Override
            public void run() {
                // The load runs on its own thread, not on the tasks' serial executor, where a task
                // that is the first caller would wait for it forever; callers wait for it in
                // waitForCacheList.
                synchronized(sCachedList) {
                    StringBuilder fileName = new StringBuilder(QuararenConstants.CACHE_PATH);

                    /* make sure the path exists */
                    File storePath = new File(fileName.toString());
                    if (!storePath.exists()) {
                        storePath.mkdirs();
                    }

                    fileName.append(CACHE_LIST_FILE_NAME);

                    FileInputStream fis = null;
                    try {
                        File file = new File(fileName.toString());
                        // An empty file is created here, so the next start parses "" and gets a
                        // JSONException. That is logged and the list simply stays empty.
                        if (!file.exists()) {
                            /* file not found, create it */
                            file.createNewFile();
                            return;
                        }

                        fis = new FileInputStream(file);

                        String str = Strings.convertStreamToString(fis);
                        JSONObject obj = new JSONObject(str);
                        // The expected layout is {"cached_list":[{"url_list":[name, ...]}, ...]},
                        // which is the layout writeBackCachedList produces. Each inner array
                        // becomes one chain, and its order is kept.
                        JSONArray allLists = obj.getJSONArray(CACHE_LIST_ALL);

                        for (int i = 0; i < allLists.length(); ++i) {
                            obj = allLists.getJSONObject(i);
                            JSONArray lists = obj.getJSONArray(CACHE_LIST_URL_LIST);

                            LinkedHashMap<String, String> linedList = new LinkedHashMap<String, String>();
                            for (int j = 0; j < lists.length(); ++j) {
                                String key = lists.getString(j);
                                // Key and value are the same file name. Only the keys and the
                                // map's insertion order are used, and that order is the page
                                // order.
                                linedList.put(key, key);
                            }

                            // If a parse error happens partway through, the chains added before it
                            // stay in the list.
                            sCachedList.add(linedList);
                        }
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "error when opening the file", e);
                    } catch(JSONException e) {
                        Log.e(LOG_TAG, "cannot parse the file", e);
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch(IOException e) {
                                Log.e(LOG_TAG, "cannot close the stream", e);
                            }
                        }
                        sListLoaded = true;
                        sCachedList.notifyAll();
                    }
                }
            }

        }.start();
    }

    public static boolean isUrlInCache(String url) {
        String fileName = MD5.MD5_32(url);
        synchronized(sCachedList) {
            waitForCacheList();
            for (LinkedHashMap<String, String> oneList : sCachedList) {
                if (oneList.containsKey(fileName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts the pages from this URL's page to the end of its chain, this page included. For
     * example, in a chain of 5 where the URL is 3rd, index becomes 2 and the result is 3. The
     * result is 0 when the URL is not cached.
     */
    public static int getCachedPageNumber(String url) {
        synchronized(sCachedList) {
            waitForCacheList();
            String fileName = MD5.MD5_32(url);
            for (LinkedHashMap<String, String> oneList : sCachedList) {
                if (!oneList.containsKey(fileName)) {
                    continue;
                }

                /* count the rest size */
                int index = 0;
                Iterator<Map.Entry<String, String>> it = oneList.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    if (entry.getKey().equals(fileName)) {
                        break;
                    }

                    ++index;
                }

                // Only the first chain that contains the name is counted.
                return oneList.size() - index;
            }
        }

        return 0;
    }

    public static void deleteListFromCache(String url) {
        LinkedHashMap<String, String> urlsToBeDeleted = null;

        synchronized(sCachedList) {
            waitForCacheList();
            String fileName = MD5.MD5_32(url);
            for (LinkedHashMap<String, String> oneList : sCachedList) {
                if (oneList.containsKey(fileName)) {
                    // Removing inside the for-each is only valid because the loop breaks straight
                    // after. Continuing to iterate would throw ConcurrentModificationException.
                    sCachedList.remove(oneList);
                    urlsToBeDeleted = oneList;
                    break;
                }
            }
        }

        // The files are deleted under the file lock after the list lock is released. The removed
        // chain is no longer reachable from sCachedList, so the list lock is not needed here.
        synchronized(LOG_TAG) {
            if (urlsToBeDeleted != null) {
                /*
                 * delete corresponding files. Note that it is necessary to store them outside the sCacheList object
                 * so that there is a good data parallelism.
                 */
                Iterator<Map.Entry<String, String>> iterator = urlsToBeDeleted.entrySet().iterator();
                while(iterator.hasNext()) {
                    /* find the corresponding data */
                    Map.Entry<String, String> entry = iterator.next();
                    StringBuilder filePath = new StringBuilder(QuararenConstants.CACHE_PATH);
                    // The key is a bare file name, so CACHE_PATH must end with a separator.
                    filePath.append(entry.getKey());
                    File fileToBeDeleted = new File(filePath.toString());
                    if (fileToBeDeleted.exists()) {
                        fileToBeDeleted.delete();
                    }
                }
            }
        }
    }

    public static void markAsRead(String url) {
        String filePath = getCacheFilePathFromUrl(url);

        /* delete the file */
        synchronized(LOG_TAG) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }

        /* delete its information from the data structure */
        synchronized(sCachedList) {
            waitForCacheList();
            // This assumes CACHE_PATH ends with "/", so the text after the last slash is exactly
            // the MD5 name used as the key.
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            for(LinkedHashMap<String, String> oneList : sCachedList) {
                if (!oneList.containsKey(fileName)) {
                    continue;
                }

                // The same break-after-remove rule applies here. A chain is never left empty in
                // the list.
                oneList.remove(fileName);

                if (oneList.isEmpty()) {
                    /*
                     * when there is no corresponding files remaining in the cache list, remove the
                     * map from the array list
                     */
                    sCachedList.remove(oneList);
                }

                break;
            }
        }
    }

    /**
     * Replaces the whole list file with the current in-memory chains. The write runs
     * asynchronously, so changes made after the task takes the lock are not included.
     */
    public static void writeBackCachedList() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                synchronized(sCachedList) {
                    waitForCacheList();
                    StringBuilder fileName = new StringBuilder(QuararenConstants.CACHE_PATH);
                    fileName.append(CACHE_LIST_FILE_NAME);

                    FileOutputStream fos = null;
                    try {
                        // FileOutputStream truncates the existing file, so a failure after this
                        // point can leave a partial or empty list file. On the next load, that
                        // parses as an error and the list comes back empty.
                        fos = new FileOutputStream(fileName.toString());

                        /* convert the whole cached list to a JSON object and store it */
                        JSONObject obj = new JSONObject();

                        JSONArray allList = new JSONArray();
                        obj.put(CACHE_LIST_ALL, allList);

                        for (LinkedHashMap<String, String> oneList : sCachedList) {
                            Iterator<Map.Entry<String, String>> it = oneList.entrySet().iterator();

                            JSONObject listObj = new JSONObject();
                            JSONArray  listArray = new JSONArray();
                            listObj.put(CACHE_LIST_URL_LIST, listArray);
                            
                            while(it.hasNext()) {
                                Map.Entry<String, String> entry = it.next();
                                listArray.put(entry.getKey());
                            }

                            allList.put(listObj);
                        }

                        /* write it back to the file */
                        fos.write(obj.toString().getBytes());
                        fos.flush();
                    } catch (FileNotFoundException e) {
                        /* the file stream cannot be opened, do not write back */
                        Log.e(LOG_TAG, "the cache file is not found", e);
                    } catch (JSONException e) {
                        /* cannot construct the JSON object, do not write back */
                        Log.e(LOG_TAG, "construct the JSON object error", e);
                    } catch (IOException e) {
                        /* an I/O error occurs when writing,
                         * do not care */
                        Log.e(LOG_TAG, "write file error", e);
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch(IOException e) {
                                Log.e(LOG_TAG, "close stream error", e);
                            }
                        }
                    }
                }

                return null;
            }

        }.execute();
    }

    /**
     * Read the last page (maybe not the final page) which is prefetched in the cache whose URL is 'url'.
     * This method may also return 0, which means there is no prefetched page in the cache folder.
     *
     * @param url URL to operate on.
     * @param outData The place to store the data. Note that if 'outData' is null, the function will not load
     *                any data, but only using it as an 'boolean' function, which is to say, whether there is
     *                prefetched pages in cache for the given 'url' can still be retrieved through the returned
     *                value.
     *
     * @return >0 when there is prefetched pages, or in other cases, return 0.
     *
     * @throws IOException
     */
    public static int getLastCachedDataFromUrl(String url, CacheData outData) throws IOException {
        // ret uses the same rule as getCachedPageNumber: the pages remaining from the URL's page
        // onward.
        int ret = 0;
        String fileName = MD5.MD5_32(url);
        String lastPageFileName = null;
        synchronized(sCachedList) {
            waitForCacheList();
            for (LinkedHashMap<String, String> oneList : sCachedList) {
                if (!oneList.containsKey(fileName)) {
                    continue;
                }

                Map.Entry<String, String> entry = null;

                int pages = 0;
                /* iterate the whole list to get the rest cache size */
                Iterator<Map.Entry<String, String>> iterator = oneList.entrySet().iterator();
                // The loop does not break at the match, so entry ends on the last page of the
                // chain. That last page is what gets loaded.
                while(iterator.hasNext()) {
                    entry = iterator.next();
                    if (entry.getKey().equals(fileName)) {
                        ret = oneList.size() - pages;
                    }

                    ++pages;
                }

                // The outer loop keeps going too, so if several chains contain the name, the last
                // matching chain sets the result.
                if (entry != null) {
                    lastPageFileName = entry.getKey();
                }
            }
        }

        // With a null outData, only the count is returned. If the last page file is missing or
        // unreadable, outData is left untouched while ret can still be above 0.
        if (lastPageFileName != null && outData != null) {
            StringBuilder filePath = new StringBuilder(QuararenConstants.CACHE_PATH);
            filePath.append(lastPageFileName);
            ReadingData data = loadCachedDataFromFile(filePath.toString());
            if (data != null) {
                outData.data = new ReadingData();
                outData.data.content = data.content;
                outData.data.nextLink = data.nextLink;
                outData.data.title = data.title;
                // The url is set to the stored page's next link, so the caller continues from the
                // page after the last one cached.
                outData.data.url = data.nextLink;
                outData.fileName = lastPageFileName;
            }
        }

        return ret;
    }

    public static ReadingData getCachedData(String url) throws IOException {
        String filePath = getCacheFilePathFromUrl(url);
        ReadingData data = loadCachedDataFromFile(filePath);
        if (data != null) {
            // The stored JSON holds no URL, so the URL is restored from the argument.
            data.url = url;
        }

        return data;
    }

    private static ReadingData loadCachedDataFromFile(String filePath) throws IOException {
        synchronized(LOG_TAG) {
            ReadingData ret = null;

            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }

            FileInputStream fis = new FileInputStream(file);
            String str = Strings.convertStreamToString(fis);

            try {
                ret = new ReadingData();
                JSONObject obj = new JSONObject(str);
                // getString throws when a field is absent, which is why writeCacheData never
                // stores a null nextLink.
                ret.title = obj.getString(CACHE_FIELD_TITLE);
                ret.content = obj.getString(CACHE_FIELD_CONTENT);
                ret.nextLink = obj.getString(CACHE_FIELD_NEXT_LINK);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "parse JSON object error", e);
                ret = null;
            }

            return ret;
        }
    }

    public static String writeCacheData(ReadingData data, String lastFileName) throws IOException {
        synchronized(LOG_TAG) {
            /* store the data into file system */
            String filePath = getCacheFilePathFromUrl(data.url);
            JSONObject obj = new JSONObject();

            // Writing is skipped with a null result when external storage is not mounted. The
            // cache path is expected to live there.
            String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                return null;
            }

            FileOutputStream fos = null;
            File file = new File(filePath.toString());

            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            // If the page file already exists, its content is not rewritten. The name is still
            // linked into the chain, so repeated visits keep one file per URL.
            if (!file.createNewFile()) {
                addCacheList(fileName, lastFileName);
                return fileName;
            }

            try {
                obj.put(CACHE_FIELD_CONTENT, data.content);
                obj.put(CACHE_FIELD_TITLE, data.title);
                // JSONObject.put with a null value removes the key, and getString would then fail
                // on load. An empty string stands in for "no next page", and the caller's object
                // is changed too.
                if (data.nextLink == null) {
                    data.nextLink = "";
                }
                obj.put(CACHE_FIELD_NEXT_LINK, data.nextLink);
                fos = new FileOutputStream(file);
                fos.write(obj.toString().getBytes());
                fos.flush();

                // The page is registered only after its file is written, so a listed name never
                // points to a half-built page. This happens except on an IOException: that leaves
                // the created file behind without registering it.
                addCacheList(fileName, lastFileName);
            } catch (JSONException e) {
                /* when encounter a JSON parse error, cancel storing */
                Log.e(LOG_TAG, "Create JSON object error", e);
                return null;
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }

            return fileName;
        }
    }

    /**
     * Appends curFileName to the chain that holds lastFileName. If there is no previous name, or
     * that name is no longer listed, a new chain is started. A name already in the chain keeps its
     * original position.
     */
    private static void addCacheList(String curFileName, String lastFileName) {
        synchronized(sCachedList) {
            waitForCacheList();
            /* update the cache list */
            if (!TextUtils.isEmpty(lastFileName)) {
                /* try to add it into the last branch */
                for(LinkedHashMap<String, String> oneList : sCachedList) {
                    if (oneList.containsKey(lastFileName)) {
                        if (!oneList.containsKey(curFileName)) {
                            oneList.put(curFileName, curFileName);
                        }

                        return;
                    }
                }
            }

            /* if not found, create a new branch */
            LinkedHashMap<String, String> newList = new LinkedHashMap<String, String>();
            newList.put(curFileName, curFileName);
            sCachedList.add(newList);
        }
    }

    private static String getCacheFilePathFromUrl(String url) {
        // The same URL always maps to the same file, so a page is cached at most once under its
        // URL.
        String fileName = MD5.MD5_32(url);
        StringBuilder filePath = new StringBuilder(QuararenConstants.CACHE_PATH);

        filePath.append(fileName);

        return filePath.toString();
    }
}
