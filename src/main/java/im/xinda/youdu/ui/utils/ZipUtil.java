/*
 * Packs the given files into one flat archive at path/name.zip, copying each file through a 10 KB
 * buffer into an entry named by its base name. It returns true on success and otherwise prints the
 * trace and throws a RuntimeException wrapping the I/O error, so it never returns false.
 */
package im.xinda.youdu.ui.utils;

import im.xinda.youdu.sdk.lib.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    public static boolean filesToZip(List<File> files, String path, String name) {
        ZipOutputStream zos = null;
        BufferedInputStream bis = null;

        long start = System.currentTimeMillis();
        try {
            File zipFile = new File(path + "/" + name + ".zip");
            // An existing archive is only logged; FileOutputStream then truncates and overwrites
            // it.
            if (zipFile.exists()) {
                Logger.debug(path + "path exists file named:" + name + ".zip , has been overwrote");
            }
            FileOutputStream fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(new BufferedOutputStream(fos));

            // 读写缓冲区
            byte[] bufs = new byte[1024 * 10];
            for (File file : files) {
                //创建ZIP实体，并添加进压缩包
                ZipEntry zipEntry = new ZipEntry(file.getName());
                zos.putNextEntry(zipEntry);

                //读取待压缩的文件并写进压缩包里
                bis = new BufferedInputStream(new FileInputStream(file), 1024 * 10);
                int read = 0;
                // Only the bytes actually read are written, e.g. a 25000-byte file goes out as
                // 10240, 10240 and 4520.
                while ((read = bis.read(bufs, 0, bufs.length)) != -1) {
                    zos.write(bufs, 0, read);
                }
                bis.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            Logger.debug("Compress complete, using time：" + (System.currentTimeMillis() - start) + " ms");
            //关闭流
            try {
                if (null != bis)
                    bis.close();
                // Closing the zip stream writes the archive's central directory and closes the
                // file stream beneath it; without this the archive is unreadable.
                if (null != zos)
                    zos.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }
}
