/*
 * Builds a map from root name to canonical directory for a content provider by reading the path
 * XML in its manifest meta-data, and offers a string test of whether a path lies inside a root.
 * Only files-path and cache-path entries are mapped, against the app's files and cache
 * directories; every other tag is skipped.
 */
package provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/** The named roots of a file provider, read from its FILE_PROVIDER_PATHS meta-data in the manifest. */
public final class ProviderRoots {
    public final String authority;
    public final Map<String, File> roots = new HashMap<>();

    public ProviderRoots(String authority) { this.authority = authority; }

    public static ProviderRoots get(Context context, String authority) {
        ProviderRoots result = new ProviderRoots(authority);
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("No provider for " + authority);
        try (XmlResourceParser parser = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            // A missing meta-data resource leaves parser null, so the loop never runs and roots
            // stays empty.
            for (int type; parser != null && (type = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (type != XmlPullParser.START_TAG) continue;
                File base = "files-path".equals(parser.getName()) ? context.getFilesDir()
                        : "cache-path".equals(parser.getName()) ? context.getCacheDir() : null;
                if (base != null) {
                    // Paths are canonicalized, which resolves ".." and symlinks; a repeated name
                    // keeps the last entry.
                    result.roots.put(parser.getAttributeValue(null, "name"),
                            new File(base, parser.getAttributeValue(null, "path")).getCanonicalFile());
                }
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse FILE_PROVIDER_PATHS meta-data", e);
        }
        return result;
    }

    public static boolean isWithinRoot(String path, String rootPath) {
        // The trailing slash stops sibling prefixes: with root /data/files, /data/files2/a is
        // outside while /data/files/a is inside.
        return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }
}
