package cn.quararen.browser.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.LogSettings;
import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.api_v8.BrowserBookmarksAdapter;
import cn.quararen.browser.api_v8.BrowserInternal;
import cn.quararen.browser.model.BrowserDatabaseHelper;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.util.QuararenConstants;
import cn.quararen.common.Base64Coder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/***
 * 
 * 说明：
 * 1）默认导入路径为备份路径
 */
public class ImportExportBookmarks {

    private static String LOG_TAG = "cn.quararen.browser.controller.ImportExportBookmarks";
    
    /**
     * 导出的书签文件固定文本
     */
    private static String BOOKMARK_FILE_START_TEXT = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n" +
            "	<!--This is an automatically generated file.\n" +
            "	It will be read and overwritten.\n" +
            "	Do Not Edit! -->\n" +
            "<META HTTP-EQUIV=\"Content-Type\" " +
            "CONTENT=\"text/html; charset=UTF-8\">\n" +
            "<Title>Bookmarks</Title>\n" +
            "<H1>Bookmarks</H1>\n";
    
    public static boolean exportBookmarks(Activity ctx, String path) {
        
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        
        File f = new File(path);
        if (!f.exists()) {
            try {
                f.mkdirs();
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "error", e);
                return false;
            }
        }
        
        return exportDataToHtml(ctx, path, true) 
                && exportDataToHtml(ctx, path, false);
    }
    
    private static void exportDataToHtmlBase(Activity ctx, BufferedWriter rdr, String where) {
        
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(
                    BrowserHistoryDataProvider.HISTORY_URI, 
                    BrowserInternal.HISTORY_PROJECTION, 
                    where,
                    null, 
                    null);
            
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    
                    rdr.write("<DT><A");
                    
                    rdr.write(" HREF=\"");
                    if (!TextUtils.isEmpty(c.getString(1))) {
                        rdr.write(TextUtils.htmlEncode(c.getString(1)));
                    }
                    
                    rdr.write("\" ADD_DATE=\"");
                    rdr.write(String.valueOf(c.getLong(11)));
                    
                    rdr.write("\" BOOKMARK=\"");
                    rdr.write(String.valueOf(c.getInt(4)));
                    
                    rdr.write("\" FOLDER_ID=\"");
                    rdr.write(String.valueOf(c.getInt(13)));
                    
                    rdr.write("\" VISITS=\"");
                    rdr.write(String.valueOf(c.getInt(2)));
                    
                    rdr.write("\" POSITION=\"");
                    rdr.write(String.valueOf(c.getDouble(10)));
                    
                    rdr.write("\" DATE=\"");
                    rdr.write(String.valueOf(c.getLong(3)));
                    
                    rdr.write("\" MODE=\"");
                    rdr.write(String.valueOf(c.getInt(12)));
                    
                    if (c.getBlob(6) != null) {
                        rdr.write("\" ICON=\"data:image/png;base64,");
                        rdr.write(String.valueOf(Base64Coder.encode(c.getBlob(6))));
                    }
                    
                    rdr.write("\">");
                    
                    if (!TextUtils.isEmpty(c.getString(5))) {
                        rdr.write(TextUtils.htmlEncode(c.getString(5)));
                    }
                    
                    rdr.write("</A>\n");
                    c.moveToNext();
                }
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "error", e);
            return;
            
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        
    }

    private static boolean exportDataToHtml(Activity ctx, String path, boolean isBookmark) {
        
        String file;
        if (isBookmark) {
            file = String.format("%s%s%s.html", 
                    path, 
                    ctx.getResources().getString(R.string.exported_bookmark_file_name),
                    new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()));
        } else {
            file = String.format("%s%s.html", 
                    path, 
                    ctx.getResources().getString(R.string.exported_data_file_name));
        }
        
        Cursor c = ctx.getContentResolver().query(
                BrowserHistoryDataProvider.FOLDER_URI, 
                BrowserInternal.HISTORY_FOLDER_PROJECTION, 
                "created> 0", 
                null, 
                null);
        
        try {
            BufferedWriter rdr = new BufferedWriter(new FileWriter(file));
            
            rdr.write(BOOKMARK_FILE_START_TEXT);
            
            // 导出书签按照文件夹分类
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    final int folderId = c.getInt(0);
                    rdr.write("<DT><H3");
                    rdr.write(" ADD_DATE=\"");
                    rdr.write(String.valueOf(c.getLong(4)));
                    rdr.write("\">");
                    if (!TextUtils.isEmpty(c.getString(1))) {
                        rdr.write(TextUtils.htmlEncode(c.getString(1)));
                    }
                    rdr.write("</H3>\n");
                    
                    final String where = "bookmark = 1 AND folder_id = " + folderId;
                    rdr.write("<DL><p>\n");
                    
                    exportDataToHtmlBase(ctx, rdr, where);
                    
                    rdr.write("</DL><p>\n");
                    
                    c.moveToNext();
                }
            }
            
            final String where = "bookmark = 1 AND folder_id IS NULL ";
            
            exportDataToHtmlBase(ctx, rdr, where);
            
            // 非书签 历史
            if (isBookmark == false) {
                final String where2 = "bookmark = 0 ";
                exportDataToHtmlBase(ctx, rdr, where2);
            }
            
            rdr.close();
            
        } catch (IOException e) {
            Log.e(LOG_TAG, "error", e);
            return false;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        
        return true;
    }

    public static boolean importBookmarkHistory(Activity ctx) {
        
        String file = String.format("%s%s.html", 
                QuararenConstants.BACKUP_PATH,
                ctx.getResources().getString(R.string.exported_data_file_name));
        
        return importBookmarkHistory(ctx, file);
    }
    
    public static boolean importBookmarkHistory(Activity ctx, String path) {
        
        try {
            BufferedReader rdr = new BufferedReader(new FileReader(path));
            
            int visits = 0;
            long date = 0;
            double pos = 0.0;
            String title = "";
            String aLine;
            
            // 默认不属于任何文件夹
            int folderId = -1;
            
            HashMap<String, String> tmpHash = new HashMap<String, String>();
            ContentResolver cr = ctx.getContentResolver();
            
            while ((aLine = rdr.readLine()) != null) {
                
                if (aLine.length() == 0)
                    continue;
                
                // 书签文件夹
                if (aLine.contains("<DT><H3")) {
                    
                    aLine = aLine.substring(0, aLine.lastIndexOf("<")); // 过滤掉 "</H3>\n"
                    
                    aLine = Html.fromHtml(aLine.substring(aLine.lastIndexOf(">") + 1)).toString(); // 取出标题
                    
                    BookmarkFolder.addBookmarkFolder(null, cr, aLine);
                    
                    final int id = BookmarkFolder.getFolderIdByTitle(cr, aLine);
                    
                    folderId = id;
                    
                    continue;
                } 
                
                if (aLine.contains("<DT><A")) {
                    
                    aLine = aLine.substring(aLine.indexOf("<DT><A") + 6);
                    aLine = aLine.replace("\"", "");
                    
                    String attrStr = aLine.substring(0, aLine.indexOf('>')).trim();
                    
                    String[] tmpArr = attrStr.split(" ");
                    for (String s : tmpArr) {
                        int i = s.indexOf("=");
                        if ((i >= 0) && (i != s.length() - 1)) {
                            tmpHash.put(s.substring(0, i), s.substring(i+1));
                        }
                    }
                    
                    if (aLine.indexOf('>') != -1 && aLine.indexOf('<') != -1) {
                        title = Html.fromHtml(aLine.substring(
                                aLine.indexOf('>') + 1,
                                aLine.lastIndexOf('<'))
                                ).toString();
                    }
                    
                    Bitmap favicon = null;
                    if (tmpHash.containsKey("ICON")) {
                        final String FAVICON_BASE64_PERFIX = "data:image/png;base64,";
                        String tmpStr = tmpHash.get("ICON");
                        tmpStr = tmpStr.substring(FAVICON_BASE64_PERFIX.length());
                        
                        byte[] tmpByte = null;
                        try {
                            tmpByte = Base64Coder.decode(tmpStr);
                        } catch (IllegalArgumentException e) {
                            Log.e(LOG_TAG, "error", e);
                        }
                        
                        if (tmpByte != null) {
                            favicon = BitmapFactory.decodeByteArray(tmpByte, 0, tmpByte.length);
                        }
                    }
                    
                    try {
                        if (tmpHash.containsKey("VISITS")) {
                            visits = Integer.valueOf(tmpHash.get("VISITS"));
                        }
                        
                        // MODE 只做格式校验，不参与导入
                        if (tmpHash.containsKey("MODE")) {
                            Integer.valueOf(tmpHash.get("MODE"));
                        }
                        
                        if (tmpHash.containsKey("DATE")) {
                            date = Long.valueOf(tmpHash.get("DATE"));
                        }
                        
                        if (tmpHash.containsKey("POSITION")) {
                            pos = Double.valueOf(tmpHash.get("POSITION"));
                        }
                        
                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, "error", e);
                    }
                    
                    if (tmpHash.containsKey("BOOKMARK")
                            && tmpHash.get("BOOKMARK").equals("0")) {
                        BrowserBookmarksAdapter.updateVisitedHistory(ctx, cr, Html
                                .fromHtml(tmpHash.get("HREF")).toString(), title, true, 0);
                    } else {
                        
                        SQLiteDatabase d = new BrowserDatabaseHelper(ctx).getWritableDatabase();
                        
                        try {
                            Bookmarks.importBookmark(d, 
                                    Html.fromHtml(tmpHash.get("HREF")).toString(),
                                    title,
                                    null,
                                    favicon,
                                    visits,
                                    date,
                                    pos,
                                    true,
                                    folderId);
                            
                        } catch (NullPointerException e) {
                            LogSettings.reportExceptionAsync(e);
                        } finally {
                            d.close();
                        }
                    }
                    
                    tmpHash.clear();
                    continue;
                }
                
                // END 一个书签夹
                if (aLine.contains("</DL><p>")) {
                    folderId = -1;
                    continue;
                }
            }
            // The rows went in past the provider, so its observers are told here.
            cr.notifyChange(BrowserHistoryDataProvider.HISTORY_URI, null);
        } catch (FileNotFoundException e) {
            Log.v(LOG_TAG, "error", e);
            return false;
        } catch (IOException e) {
            Log.v(LOG_TAG, "error", e);
            return false;
        }
        
        return true;
    }
}
