package pers.XiaoShadiao.skydiao.utils;

import java.io.File;

// TODO(issue): skeleton
public final class MultiThreadDownloader {
    private MultiThreadDownloader() {
    }

    public static DownloadTask download(String url, File target, String md5) {
        return new DownloadTask();
    }

    public static final class DownloadTask {
        public DownloadTask addToTitle() {
            return this;
        }

        public void waitOrThrowThrowableIfFailed() throws Throwable {
            throw new UnsupportedOperationException("download not written yet");
        }
    }
}
