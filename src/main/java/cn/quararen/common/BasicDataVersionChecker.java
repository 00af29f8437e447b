/*
 * Brings locally stored data sets up to the versions named in a remote version XML, then deletes
 * files in the versionable folder that no data set still needs. Each BasicVersionableData supplies
 * its key, its local version, the upgrade step, version persistence and a post-upgrade hook.
 * RemoteDataVersionParser turns the "dat_"-prefixed attributes of version elements into a map from
 * key to version. The upgrade pass and the cleanup pass are separate try blocks, so a
 * SecurityException or IOException while upgrading still lets cleanup run.
 */
package cn.quararen.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks and upgrades application data to the latest version.
 */
public class BasicDataVersionChecker {

    private static final String LOG_TAG = "common/BasicDataVersionChecker";
    /**
     * A null or empty array makes doUpgrade return at once, which skips cleanup too.
     */
    private BasicVersionableData[] mVersionableData;
    
    public BasicDataVersionChecker(BasicVersionableData[] versionableData) {
        mVersionableData = versionableData;
    }
    
    /**
     * When versionXml is null or empty, no upgrade is attempted, but obsolete files are still
     * cleaned up.
     */
    public void doUpgrade(final Context context, String versionXml) {
        if (mVersionableData == null || mVersionableData.length == 0) {
            return;
        }
        
        // Upgrade data, and clean up the files that are no longer needed
        try {
            if (!TextUtils.isEmpty(versionXml)) {
                // If got the latest version config information, do an upgrade
                RemoteDataVersionParser remoteVersionParser = new RemoteDataVersionParser();
                remoteVersionParser.parseXML(versionXml);
                
                for (BasicVersionableData data : mVersionableData) {
                    String key = data.getVersionDataKey();
                    int localVersion = data.getLocalVersion(context);
                    int remoteVersion = remoteVersionParser.getRemoteDataVersion(key);
                    // Integer.MIN_VALUE marks a key absent from the remote XML; such data is left
                    // alone.
                    if (remoteVersion != Integer.MIN_VALUE) {
                        // Try to find the remote version of data
                        if (remoteVersion != localVersion && data.doUpgradeNow(context, localVersion, remoteVersion)) {
                            Log.v(LOG_TAG, "data upgrade was successful");
                            data.persistLocalVersion(context, remoteVersion);
                            data.doPostUpgradeAction(context, remoteVersion);
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "error in cleaning up cache...", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "error in downloading...", e);
        }
        
        try {
            // Always try to clean up data files that are no longer needed.
            File dir = BasicVersionableData.getVersionableFileFolder(context);
            if (!dir.exists() || !dir.isDirectory()) {
                return;
            }
            
            // A file is selected for deletion only when every data set agrees it can be deleted; a
            // single refusal spares it.
            File[] fileList = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (mVersionableData != null) {
                        for (BasicVersionableData data : mVersionableData) {
                            if (!data.canDeleteFile(context, filename)) {
                                return false;
                            }
                        }
                    }
                    
                    return true;
                }
            });
            
            // Never trust the file system
            if (fileList == null) {
                return;
            }
            
            for (File file : fileList) {
                // Only regular files are deleted, and the result of delete is ignored.
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "error in cleaning up cache...", e);
        }
    }
    
    /**
     * A SAX handler that collects version numbers. parseXML must run before getRemoteDataVersion,
     * or every lookup returns Integer.MIN_VALUE.
     */
    private static class RemoteDataVersionParser extends DefaultHandler {
        private static final String DataKey_Prefix = "dat_";
        private Map<String, Integer> mDataToVersionMap = new HashMap<String, Integer>();
        
        /**
         * Lookups are case-insensitive because both stored and queried keys are lower-cased. An
         * empty key throws.
         */
        public int getRemoteDataVersion(String key) {
            if (TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException("Empty data key provided");
            }
            
            key = key.toLowerCase();
            return mDataToVersionMap.containsKey(key) ? mDataToVersionMap.get(key) : Integer.MIN_VALUE;
        }
        
        public void parseXML(String xml) {
            try {
                // getBytes encodes with the platform default charset.
                SaxXmlParserWrapper.parse(new ByteArrayInputStream(xml.getBytes()), this);
            } catch (SaxXmlParserWrapper.ConfigParserException e) {
                // A parse failure is logged and keeps whatever entries were collected before it,
                // possibly none.
                Log.e(LOG_TAG, "Failed to parse XML " + xml);
            }
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // Example: <version dat_Bookmarks="4" other="1"/> stores "bookmarks" mapped to 4 and
            // ignores "other". An attribute named only "dat_" is skipped.
            if (localName.equalsIgnoreCase("version")  &&  attributes != null && attributes.getLength() > 0) {
                for (int i = 0; i < attributes.getLength(); ++i) {
                    String key = attributes.getLocalName(i);
                    // Falls back to the qualified name when the parser reports an empty local
                    // name.
                    if (TextUtils.isEmpty(key)) {
                        key = attributes.getQName(i);
                    }

                    if (!TextUtils.isEmpty(key)) {
                        key = key.toLowerCase();
                        if (key.startsWith(DataKey_Prefix)) {
                            key = key.substring(DataKey_Prefix.length());
                            if (!TextUtils.isEmpty(key)) {  // Don't add empty entries
                                // A later duplicate key overwrites an earlier one. A value that is
                                // not an integer makes Integer.valueOf throw
                                // NumberFormatException.
                                mDataToVersionMap.put(key, Integer.valueOf(attributes.getValue(i)));
                            }
                        }
                    }
                }
            }
        }
    }
}
