/*
 * Runs image-file decodes one at a time on a single background thread through one shared
 * QBarAIDecoder, and reports results to callers by task id. Three maps guarded by syncObject track
 * the work: task id to path, task id to callback, and path to the ids waiting on it, so several
 * tasks for the same path share one decode. The decoder is initialized lazily on the worker under
 * its own lock and released once no path is left waiting. Callbacks run on the worker thread while
 * syncObject is held, or on the caller's thread when the queue is full.
 */
package com.tencent.scanlib.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.tencent.qbar.QbarNative;
import com.tencent.scanlib.model.ScanResult;

import sdk.scan.core.decoder.QBarAIDecoder;
import sdk.scan.core.util.ScanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDecodeQueue
{
    private static final String TAG = "FileDecodeQueue";
    /**
     * Limits distinct waiting paths, not task ids: extra ids for a path already queued are
     * accepted whenever that path is still waiting.
     */
    private static final int MAX_WAIT_NUM = 5;
    /**
     * Compared with width times height times 3, so an image whose product exceeds 10485760 gets
     * subsampled.
     */
    private static final int MAX_BITMAP_SIZE = 10 * 1024 * 1024;

    private static FileDecodeQueue instance = new FileDecodeQueue();
    private int[] readers = {2, 1};
    private Map<Long, String> fileMap = new HashMap<Long, String>();
    private Map<Long, FileDecodeCallBack> callBackMap = new HashMap<Long, FileDecodeCallBack>();
    /**
     * A key exists from the first submission of a path until its decode delivers results or its
     * last task is cancelled.
     */
    private Map<String, List<Long>> decodeMap = new HashMap<String, List<Long>>();
    private Object syncObject = new Object();
    private QBarAIDecoder qBarAIDecoder = new QBarAIDecoder(TAG);
    private ExecutorService decodeThreadPool = Executors.newSingleThreadExecutor();

    private FileDecodeQueue()
    {
    }

    public static FileDecodeQueue getInstance()
    {
        return instance;
    }

    public void addDecodeTask(Context context, long taskId, String filePath, FileDecodeCallBack callBack)
    {
        synchronized (syncObject)
        {
            if (decodeMap.size() < MAX_WAIT_NUM)
            {
                Log.i(TAG, String.format("submit decode task %d %s", taskId, filePath));
                fileMap.put(taskId, filePath);
                if (callBack != null)
                {
                    callBackMap.put(taskId, callBack);
                }
                // Only the first task for a path schedules a decode; later ones just join its id
                // list.
                if (!decodeMap.containsKey(filePath))
                {
                    decodeMap.put(filePath, new ArrayList<Long>());
                    decodeThreadPool.execute(new DecodeFileTask(filePath,
                            ScanUtils.getAiModelParam(context)));
                }
                decodeMap.get(filePath).add(taskId);
            }
            else
            {
                Log.w(TAG, "too many files are waiting!");
                if (callBack != null)
                {
                    // Refused tasks get a null result at once on the calling thread and are not
                    // recorded.
                    callBack.afterDecode(taskId, null);
                }
            }
        }
    }

    public void cancelDecodeTask(long taskId)
    {
        synchronized (syncObject)
        {
            if (fileMap.containsKey(taskId))
            {
                String filePath = fileMap.get(taskId);
                if (decodeMap.containsKey(filePath))
                {
                    // taskId is a long, which cannot narrow to the int index overload, so it is
                    // boxed and removed by value.
                    decodeMap.get(filePath).remove(taskId);
                    if (decodeMap.get(filePath).isEmpty())
                    {
                        // Emptying the list drops the path, so a decode already queued for it
                        // still runs but finds no entry and delivers nothing.
                        decodeMap.remove(filePath);
                    }
                }
                fileMap.remove(taskId);
                callBackMap.remove(taskId);
            }
        }
    }

    public void setReaders(int[] readers)
    {
        if ((readers != null) && (readers.length > 0))
        {
            // Locking the decoder keeps reader changes from overlapping a decode; without an
            // initialized decoder the array is only stored and applied at the next init in run.
            synchronized (qBarAIDecoder)
            {
                this.readers = readers;
                if (qBarAIDecoder.isInitialized())
                {
                    qBarAIDecoder.setReaders(this.readers);
                }
            }
        }
    }

    public static abstract interface FileDecodeCallBack
    {
        public abstract void afterDecode(long taskId, List<ScanResult> scanResultList);
    }

    public class DecodeFileTask implements Runnable
    {
        private QbarNative.QbarAiModelParam aiModelParam;
        private String filePath;

        public DecodeFileTask(String filePath, QbarNative.QbarAiModelParam aiModelParam)
        {
            this.filePath = filePath;
            this.aiModelParam = aiModelParam;
        }

        public void run()
        {
            Bitmap bitmap = null;
            try
            {
                BitmapFactory.Options param = new BitmapFactory.Options();
                param.inJustDecodeBounds = true;
                // The bounds-only pass reads dimensions without allocating pixels; e.g. 2000 x
                // 2000 x 3 = 12000000 exceeds the limit and is decoded at half size, 1000 x 1000,
                // while 1800 x 1800 x 3 = 9720000 is not sampled.
                BitmapFactory.decodeFile(filePath, param);
                BitmapFactory.Options option = new BitmapFactory.Options();
                if (param.outWidth * param.outHeight * 3 > MAX_BITMAP_SIZE)
                {
                    Log.i(TAG, String.format("bitmap too large %d x %d, sample", param.outWidth, param.outHeight));
                    option.inSampleSize = 2;
                }
                bitmap = BitmapFactory.decodeFile(filePath, option);
            } catch (Exception exp) {
                Log.e(TAG, "decode file to bitmap error! " + exp.getMessage());
            }

            List<ScanResult> scanResults = null;
            synchronized (qBarAIDecoder)
            {
                // Initialization uses the model parameters of whichever task first finds the
                // decoder uninitialized, and readers are applied only when init succeeds.
                if (!qBarAIDecoder.isInitialized())
                {
                    qBarAIDecoder.init(1, aiModelParam);
                    if (qBarAIDecoder.isInitialized())
                    {
                        qBarAIDecoder.setReaders(readers);
                    }
                }
                if (bitmap != null) {
                    Log.i(TAG, String.format("%s,%s", bitmap.getWidth(), bitmap.getHeight()));
                    // getPixels fills one packed ARGB int per pixel, row by row with a stride
                    // equal to the width.
                    int[] pixels = new int[(bitmap.getWidth() * bitmap.getHeight())];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                            bitmap.getHeight());
                    scanResults = qBarAIDecoder.decode(pixels, new Point(bitmap.getWidth(), bitmap.getHeight()));
                    Log.i(TAG, String.format("get %d decode results", scanResults == null ? 0 : scanResults.size()));
                    if (scanResults != null && !scanResults.isEmpty()) {
                        for(ScanResult scanResult : scanResults){
                            Log.i(TAG, "result " + scanResult.getTypeName() + "," + scanResult.getData());
                        }
                    }
                }
            }

            synchronized (syncObject)
            {
                if (decodeMap.containsKey(filePath))
                {
                    // Every id still waiting on this path gets the same list, and its callback and
                    // path entries are cleared so each fires once.
                    for (long taskId : decodeMap.get(filePath))
                    {
                        if (callBackMap.containsKey(taskId))
                        {
                            callBackMap.get(taskId).afterDecode(taskId, scanResults);
                            callBackMap.remove(taskId);
                        }
                        fileMap.remove(taskId);
                    }
                    decodeMap.remove(filePath);
                }
                // The native decoder is freed whenever nothing is left waiting, so the next task
                // initializes it again.
                if (decodeMap.isEmpty())
                {
                    Log.i(TAG, "release QBar");
                    qBarAIDecoder.release();
                }
            }
        }
    }
}
