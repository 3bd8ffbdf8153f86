package io.anyline2.legacy.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files out of the app's assets.
 */
public final class AssetUtil {
    private AssetUtil() {
    }

    /**
     * Copies an asset into targetDir under its file name only ("models/x.any" becomes
     * targetDir/x.any), creating targetDir when needed.
     *
     * @param overwrite whether an existing file is replaced; otherwise it is kept
     * @throws IOException when the asset is missing or the file can't be written
     */
    public static void copyAssetFileWithoutPath(Context context, String assetPath, File targetDir, boolean overwrite) throws IOException {
        File target = new File(targetDir, new File(assetPath).getName());
        if (target.exists() && !overwrite) return;
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            throw new IOException("cannot create " + targetDir);
        }
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        }
    }
}
