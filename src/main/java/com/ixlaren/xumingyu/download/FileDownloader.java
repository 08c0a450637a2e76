/*
 * Fetches one HTTP resource on the calling thread and saves it to a file, either streaming chunks
 * to disk or, for short or unknown-length responses, buffering them in memory and writing them
 * through createFile. The constructor prepares the parent directory, and download then reads in 10
 * KB chunks, posting a progress message to the handler after each chunk. Any exception in download
 * becomes a single failure message.
 */
package com.ixlaren.xumingyu.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to saveFile on the calling thread, reporting progress to the handler as
 * Bundles with "totalLength" and "fileSize"; a failure is reported as totalLength -1, and a
 * response of unknown length ends with a message whose fileSize is the length read.
 */
public class FileDownloader {
    private File saveFile;
    private String downloadURL;

    private int fileSize = 0;
    private Handler handler;
    /**
     * Set to true by download when the reported length is under 10000, which includes -1 for an
     * unknown length; it selects the in-memory path.
     */
    private Boolean cache = false;

    public FileDownloader(String downloadURL, File saveFile, Handler handler) {
        this.downloadURL = downloadURL;
        this.saveFile = saveFile;
        this.handler = handler;
        // Creating the parent directories here lets FileOutputStream create saveFile later.
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }
    }

    public void download() {
        try {
            URL url = new URL(this.downloadURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            // This is -1 when the server sends no length, and -1 < 10000, so such responses are
            // buffered.
            this.fileSize = conn.getContentLength();
            if (this.fileSize < 10000) {
                cache = true;
            } //小于10K的文件再内存中操作
            InputStream ins = conn.getInputStream();
            byte[] buf = new byte[1024 * 10];
            OutputStream os;
            if (cache) {
                os = new ByteArrayOutputStream();
            } else {
                os = new FileOutputStream(this.saveFile);
            }
            int downlength = 0;
            int length;
            while ((length = ins.read(buf)) != -1) {
                os.write(buf, 0, length);
                downlength += length;
                // For a known length, e.g. 8000 bytes arriving in one read, downlength reaches
                // 8000 here and the buffer is written at once, so the check after the loop is
                // skipped.
                if (downlength == fileSize) {
                    if (cache) createFile(this.saveFile, ((ByteArrayOutputStream) os).toByteArray());
                    Log.i("FileDownloader", "下载完成!");
                }

                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("totalLength", downlength);
                bundle.putInt("fileSize", this.fileSize);
                message.setData(bundle);
                // Each chunk sends one message, so the handler sees totalLength grow toward
                // fileSize.
                handler.sendMessage(message);
            }
            // 长度未知或不符时, 缓存的内容在此写入文件
            if (cache && downlength != fileSize) {
                createFile(this.saveFile, ((ByteArrayOutputStream) os).toByteArray());
            }
            os.flush();
            os.close();
            ins.close();
            // 长度未知时, 以实际长度通知下载完成
            if (fileSize < 0) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("totalLength", downlength);
                bundle.putInt("fileSize", downlength);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Failures from createFile also end up here, because its IOException propagates out of
            // download's try block.
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("totalLength", -1);
            bundle.putInt("fileSize", 0);
            message.setData(bundle);
            handler.sendMessage(message);
        }

    }

    /**
     * file:要写入的文件
     *
     * @throws IOException
     */
    public void createFile(File file, byte[] content) throws IOException {
        // This overwrites any existing file, and the finally block closes the stream even when the
        // write fails.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(content);
            fos.flush();
        } finally {
            fos.close();
        }
    }
}
