/*
 * Keeps a downloadable context library (release.dex plus model and config files) in
 * device-protected storage, updates it from a server and loads it into a ContextEngine.
 * checkAndUpdate chooses either a debug folder listing or a version lookup. Either way,
 * downloadFileWithCheck puts every file into the update folder, and replaceDir then swaps that
 * folder into the save folder. A shared AtomicBoolean marks a check in progress, and lastCheckTime
 * lets a flag older than one minute be treated as stale. loadEngine builds a DexClassLoader over
 * the saved release.dex, and the event methods reach the engine only while one is loaded;
 * extractAssetsIfMissing restores the bundled copy from assets when a required file is absent.
 */
package contextloader;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.velsatro.shared.communicate.config.RequestConfig;
import com.velsatro.shared.communicate.listener.ActionListener;
import com.velsatro.shared.communicate.listener.ContextListener;
import com.velsatro.shared.communicate.result.ActionResult;
import com.velsatro.shared.communicate.result.ContextResult;
import com.velsatro.shared.communicate.result.RequestResult;
import com.velsatro.shared.communicate.status.Heartbeat;

import app.prefs.PreferenceHelper;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.EventReporter;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import app.api.ApiClient;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pcg.talkbackplus.AssistantService;

import app.log.LogManager;

public class ContextLibLoader {

    /**
     * Overwritten by parseVersion with the body of each successful version response, or with an
     * empty string when reading that body fails.
     */
    public static String version = "未知";
    /**
     * Name of the manifest fetched first in the release flow; downloadVersionFiles reads it back
     * from updateDir to learn which files to fetch, and after the swap it sits in saveDir with the
     * rest.
     */
    public static String configFileName = "config-files.json";

    /**
     * Returns the lowercase hex SHA-256 of the file, or null when the file does not exist or
     * hashing throws; callers treat null as having no usable local copy.
     */
    public static String sha256Of(File file) {
        try {
            if (!file.exists()) {
                return null;
            }
            return computeDigest(MessageDigest.getInstance("SHA-256"), file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Streams the file through the given digest 1024 bytes at a time and renders the result as two
     * lowercase hex digits per byte, so SHA-256 always yields 64 characters.
     */
    public static String computeDigest(MessageDigest hash, File file)
            throws IOException {

        FileInputStream fileInputStream = new FileInputStream(file);

        byte[] bytes = new byte[1024];
        int read = -1;
        while ((read = fileInputStream.read(bytes)) != -1) {
            hash.update(bytes, 0, read);
        }

        fileInputStream.close();

        byte[] messageDigest = hash.digest();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messageDigest.length; i++) {
            // Adding 0x100 forces a three-digit hex string so that substring(1) keeps a leading
            // zero: byte 0x0A becomes 0x10A, then "10a", then "0a".
            sb.append(Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Joins lines without their line breaks, which keeps JSON intact; on a read error it returns
     * whatever was read before the failure, possibly nothing.
     */
    public static String readFileText(File file) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String temp;
            while ((temp = br.readLine()) != null) {
                sb.append(temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Files whose presence in saveDir counts as a complete install: extractAssetsIfMissing
     * restores the assets when any is missing, and onCheckError picks its result code from them.
     */
    public static String[] requiredFiles = new String[]{
            "release.dex",
            "config.json",
            "combined.tflite",
            "ResultModel.tflite",
            "tap7cls_pixel4.tflite",
            "pocket.tflite"
    };

    public Context context;

    /**
     * Set together with dexClassLoader by loadEngine and cleared together by unloadEngine; null
     * means no library is loaded and the forwarding methods do nothing.
     */
    public ContextEngine engine;
    public DexClassLoader dexClassLoader;

    /**
     * Milliseconds when the last check started; checkAndUpdate clears the updating flag once this
     * is more than 60 seconds old.
     */
    public long lastCheckTime = 0L;

    /**
     * True while a check runs; set in checkAndUpdate and reset to false by the listing, download
     * and replace steps when they fail.
     */
    public AtomicBoolean updating;
    /**
     * Live library folder that loadEngine reads release.dex and the model files from.
     */
    public File saveDir;
    /**
     * Staging folder that each check fills with a full set of files before it is swapped into
     * saveDir.
     */
    public File updateDir;
    /**
     * Receives the old saveDir contents during replaceDir and is deleted afterwards; it is not
     * created here because replaceDir produces it by renaming.
     */
    public File tempDir;


    public ContextListener contextListener;
    public ActionListener actionListener;

    /**
     * Resolves the three working folders under device-protected storage, so they are usable before
     * the user first unlocks the device. It creates the save and update folders and substitutes
     * default listeners for null ones.
     */
    public ContextLibLoader(Context context, ContextListener listener, ActionListener actionListener) {

        this.context = context;
        this.updating = new AtomicBoolean(false);

        saveDir = new File(this.context.createDeviceProtectedStorageContext().getFilesDir(), "context-lib");
        updateDir = new File(this.context.createDeviceProtectedStorageContext().getFilesDir(), "context-lib-update");
        tempDir = new File(this.context.createDeviceProtectedStorageContext().getFilesDir(), "context-lib-temp");
        LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "is context save dir null?" + (saveDir == null));
        if (saveDir == null) {
            File filesDir = this.context.createDeviceProtectedStorageContext().getFilesDir();
            saveDir = new File(filesDir, "context-lib");
            updateDir = new File(filesDir, "context-lib-update");
            tempDir = new File(filesDir, "context-lib-temp");
        }
        if (saveDir == null || updateDir == null) {
            LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "CONTEXT_SAVE_DIR null?: " + (saveDir == null) + "UPDATE_SAVE_DIR null?:" + (updateDir == null));
        } else {
            if (!saveDir.exists()) {
                saveDir.mkdir();
            }
            if (!updateDir.exists()) {
                updateDir.mkdir();
            }
            LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "context dirs: save(" + saveDir.getAbsolutePath() + "), update(" + updateDir.getAbsolutePath() + ")");
        }

        // A null context listener is replaced with one that forwards every result to
        // onContextResult.
        if (listener == null) {
            contextListener = (result) -> {
                onContextResult(result);
            };
        } else {
            contextListener = listener;
        }

        // A null action listener is replaced with one that takes each action and gives no
        // response.
        if (actionListener == null) {
            this.actionListener = new ActionListener() {
                @Override
                public void onAction(ActionResult result) {
                    new StringBuilder().append("action received:").append(result.getAction()).append(", but no response");
                }
            };
        } else {
            this.actionListener = actionListener;
        }
    }

    public static void onContextResult(ContextResult result) {
    }

    /**
     * Writes the response body to destinationFile and reports whether the whole body arrived. A
     * non-2xx response gives false. An unknown length (-1) is read in one piece with body.bytes();
     * otherwise the body is streamed and the byte count must equal the advertised length, e.g.
     * 1000 advertised but 800 written gives false.
     */
    public static Boolean saveResponseToFile(final File destinationFile, final String url, Response response) {
        new StringBuilder().append("downloadFile <").append(destinationFile.getName()).append(">, get response!");
        ResponseBody body = response.body();
        // This throw happens inside the completion stage of downloadFileAsync, so
        // downloadFileWithCheck sees it through exceptionally as onDownloadError and a false
        // result.
        if (body == null) throw new IllegalStateException("Response does not contain a file");
        if (!response.isSuccessful()) {
            LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "download file <" + url + "> response code: " + response.code());
            response.close();
            return false;
        }
        final long contentLength = body.contentLength();
        File parent_file = destinationFile.getParentFile();
        // Parent folders are created so that the write below has a folder to land in.
        if (!parent_file.exists()) parent_file.mkdirs();
        new StringBuilder().append("downloadFile <").append(destinationFile.getName()).append(">, content length:").append(contentLength);
        // contentLength is -1 when the length is unknown
        if (contentLength == -1) {
            try {
                OutputStream writer = new FileOutputStream(destinationFile);
                writer.write(body.bytes());
                writer.close();
            } catch (IOException e) {
                new StringBuilder().append("Exception ").append(e.getMessage()).append("when download file").append(url);
                e.printStackTrace();
                response.close();
                return false;
            }
            response.close();
            return true;
        }
        OutputStream output = null;
        try {
            output = new FileOutputStream(destinationFile);
            BufferedInputStream input = null;

            input = new BufferedInputStream(body.byteStream());
            byte dataBuffer[] = new byte[1024];
            int count;
            long total = 0;
            while ((count = input.read(dataBuffer)) != -1) {
                total += count;
                output.write(dataBuffer, 0, count);
            }
            input.close();
            output.close();
            response.close();
            new StringBuilder().append("file: <").append(destinationFile.getName()).append("> saved, total ").append(total).append("bytes!");
            // A short or over-long stream counts as a failed download, which verifyDownload then
            // reports as incomplete.
            return total == contentLength;
        } catch (IOException e) {
            new StringBuilder().append("Exception ").append(e.getMessage()).append("when download file").append(url);
            LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "Exception when download file <" + url + ">: " + e.getMessage());
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Second stage after saveResponseToFile. A false write result fails at once. With a checksum,
     * the file's SHA-256 from sha256Of must exist and equal it exactly, so the expected value has
     * to be lowercase hex. A null checksum skips the hash check, as for the manifest and the debug
     * listing.
     */
    public static Boolean verifyDownload(String fileName, String fileCheckSum, File destinationFile, Boolean result) {
        if (!result) {
            new StringBuilder().append("download file <").append(fileName).append("> not complete!");
            LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "download file <" + fileName + "> not complete!");
            return false;
        }
        if (fileCheckSum != null) {
            String cs = sha256Of(destinationFile);
            if (cs == null) {
                new StringBuilder().append("local file <").append(fileName).append("> not exist or calculate sha256 error!");
                LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "local file <" + fileName + "> not exist or calculate sha256 error!");
                return false;
            }
            if (!cs.equals(fileCheckSum)) {
                new StringBuilder().append("downloaded file <").append(fileName).append("> checksum not same!, local: <").append(cs).append("> , expected <").append(fileCheckSum).append(">");
                LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "downloaded file <" + fileName + "> checksum not same!, local: <" + cs + "> , expected <" + fileCheckSum + ">");
                return false;
            }
        }
        return true;
    }

    /**
     * Used in exceptionally so that a failed request, or a throw while saving, becomes a plain
     * false for downloadFileWithCheck.
     */
    public static Boolean onDownloadError(String fileUrl, Throwable e) {
        new StringBuilder().append("downloadFile ").append(fileUrl).append(" request exception!");
        LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "downloadFile<" + fileUrl + ">exception:" + e.getMessage());
        e.printStackTrace();
        return false;
    }

    /**
     * Holds a partial wake lock, which keeps the CPU running, only while the running
     * AssistantService finishes all its task components; with no service instance it just acquires
     * and releases the lock.
     */
    private void wakeUpService(){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
        wakeLock.acquire();
        if (AssistantService.getInstance() != null) {
            AssistantService.getInstance().getTaskManager().finishAllComponents(null);
        }
        wakeLock.release();
    }

    // swaps updateFolder into oldFolder's place, using tempFolder for the old content
    public static boolean replaceDir(File oldFolder, File updateFolder, File tempFolder) {
        // Both folders must exist, otherwise nothing is moved and false is returned.
        if (!oldFolder.exists() || !updateFolder.exists()) {
            if (!oldFolder.exists()) {
                new StringBuilder().append("oldFolder:").append(oldFolder.getAbsolutePath()).append("not exists!");
                LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "oldFolder:" + oldFolder.getAbsolutePath() + "not exists!");
            }
            if (!updateFolder.exists()) {
                new StringBuilder().append("updateFolder:").append(updateFolder.getAbsolutePath()).append("not exists");
                LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "updateFolder:" + updateFolder.getAbsolutePath() + "not exists");
            }
            return false;
        }
        try {
            // A temp folder left from an earlier swap is removed first so the rename into that
            // name can succeed.
            if (tempFolder.exists() && !deleteRecursive(tempFolder)) {
                new StringBuilder().append("deleting before rename:").append(tempFolder.getAbsolutePath()).append("fail!");
                LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "deleting: " + tempFolder.getAbsolutePath() + "error!");
                return false;
            }
            // The old content moves aside first; if this rename fails, saveDir is left untouched.
            if (!oldFolder.renameTo(tempFolder)) {
                return false;
            }
            // A rename that reports success but leaves the old folder in place would block the
            // next rename, so the swap stops here.
            if (oldFolder.exists()) {
                return false;
            }
            // If the update cannot take the old name, the old content is moved back so that
            // saveDir keeps a library. Callers use saveDir.exists() after a false result to tell
            // this case (code 3) apart from a lost folder (code 2).
            if (!updateFolder.renameTo(oldFolder)) {
                // rename back
                if (tempFolder.exists()) {
                    tempFolder.renameTo(oldFolder);
                }
                return false;
            }

            // By this point the swap is complete, so a failed cleanup is only logged and the
            // result stays true.
            if (tempFolder.exists() && !deleteRecursive(tempFolder)) {
                new StringBuilder().append("in replace::deleting after rename:").append(tempFolder.getAbsolutePath()).append("fail!");
                LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "deleting: " + tempFolder.getAbsolutePath() + "error!");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the whole file with a channel transfer, creating or truncating dest; both channels
     * are closed even when the transfer throws.
     */
    public static void copyFile(File src, File dest) throws IOException {
        new StringBuilder().append("copying from <").append(src.getAbsolutePath()).append("> to <").append(dest.getAbsolutePath()).append(">");

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dest).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Deletes children depth-first and stops at the first failure, returning false and leaving the
     * remaining entries in place; a plain file goes straight to delete().
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        new StringBuilder().append("deleteRecursive file <").append(fileOrDirectory.getAbsolutePath()).append("> ...");
        LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "deleteRecursive file<" + fileOrDirectory.getAbsolutePath() + ">");

        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            for (File child : children) {
                if (!deleteRecursive(child))
                    return false;
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Chains saveResponseToFile onto the GET future from ApiClient.get3, so the returned future
     * yields the write result for this one file.
     */
    public static CompletableFuture<Boolean> downloadFileAsync(String fileUrl, File file) {
        return ApiClient.getInstance().get3(fileUrl).thenApply(response -> {
            return saveResponseToFile(file, fileUrl, response);
        });
    }

    /**
     * Debug-mode path: the body is a JSON array of file names in the remote folder. Each name is
     * fetched from the /file endpoint into updateDir without a checksum, and updateDir then
     * replaces saveDir. Codes: 0 for success, 2 for a failure with nothing replaced, 3 when the
     * swap fails but saveDir still exists.
     */
    private Integer onDirListing(String dir, Response response) {
        try {
            String bodyStr = response.body().string();
            new StringBuilder().append("files:").append(bodyStr);
            JSONArray jsonArray = new JSONArray(bodyStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                // The remote name is the folder, a slash and the entry, e.g. folder "test" and
                // entry "config.json" give filename=test/config.json.
                String url = new app.service.ConfigStore(context).getAiToolsUrl() + "/file?filename=" + dir + "/" + jsonArray.getString(i);
                boolean result = downloadFileWithCheck(url, jsonArray.getString(i), null);
                if (!result) {
                    response.close();
                    updating.set(false);
                    return 2;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            response.close();
            updating.set(false);
            return 2;
        } catch (JSONException e) {
            e.printStackTrace();
            response.close();
            updating.set(false);
            return 2;
        }
        // replace the save folder with the update folder
        boolean result = replaceDir(saveDir, updateDir, tempDir);
        if (!result) {
            updating.set(false);
            if (saveDir.exists()) {
                return 3;
            }
            return 2;
        }
        updating.set(false);
        if (response != null) {
            response.close();
        }
        return 0;
    }

    /**
     * Maps an exception from the debug listing to a code by checking saveDir: 3 if any required
     * file is missing (say pocket.tflite), otherwise 2.
     */
    private Integer onCheckError(Throwable ex) {
        ex.printStackTrace();
        for (String item : requiredFiles) {
            File file = new File(saveDir, item);
            if (!file.exists()) {
                return 3;
            }
        }
        return 2;
    }

    /**
     * Uses the body text of a successful version response as the version identifier and stores it
     * in version. A non-2xx response returns an empty string without touching version, and a read
     * failure sets both to the empty string.
     */
    public static String parseVersion(Response response) {
        if (!response.isSuccessful()) {
            //  negative response code
            response.close();
            return "";
        }
        String scene = "";
        try {
            scene = response.body().string();
        } catch (IOException e) {
            LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "exception in parse /version reponse:" + e.getMessage());
            e.printStackTrace();
            response.close();
        }
        version = scene;
        return scene;
    }

    /**
     * Turns a failed version request into an empty version so that the chain in checkAndUpdate
     * still reaches downloadVersionFiles.
     */
    public static String onVersionError(Throwable e) {
        LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "exception in post /version:" + e.getMessage());
        return "";
    }

    /**
     * Release path: fetches the manifest for the given version into updateDir, then each listed
     * file checked against its SHA-256, and finally swaps updateDir into saveDir. Returns the same
     * codes as onDirListing: 0, 2, or 3 when the swap fails but saveDir still exists.
     */
    private Integer downloadVersionFiles(String result) {
        LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "getVersion: <" + result + ">");
        // The version string becomes a path segment of the manifest location, so each version has
        // its own manifest.
        String configUrl = "https://files.example/scenes/" + result + "/config-files.json";

        boolean activeUpdating = downloadFileWithCheck(configUrl, configFileName, null);
        if (!activeUpdating) {
            LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "download <" + configUrl + "> fail");
            updating.set(false);
            return 2;
        }

        File filePath = new File(updateDir, configFileName);
        String mContent = readFileText(filePath);
        try {
            // The manifest must be an object with a "file" array whose entries carry fileName,
            // fileLink and fileCheckSum; a missing key throws JSONException, which ends the update
            // with code 2.
            JSONObject jsonObject = new JSONObject(mContent);
            JSONArray fileObj = jsonObject.getJSONArray("file");
            if (fileObj == null) {
                updating.set(false);
                return 2;
            }
            for (int i = 0; i < fileObj.length(); i++) {
                JSONObject item = fileObj.getJSONObject(i);
                String fName = item.getString("fileName");
                String fUrl = item.getString("fileLink");
                String sha256 = item.getString("fileCheckSum");
                // A file whose checksum already matches the copy in saveDir is copied locally
                // instead of downloaded, so after the loop updateDir holds every listed file.
                boolean activeUpdate = downloadFileWithCheck(fUrl, fName, sha256);
                if (!activeUpdate) {
                    updating.set(false);
                    return 2;
                }
            }
            LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "all files download and check complete!");
        } catch (JSONException e) {
            LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "exception parsing config-files: " + e.getMessage());
            e.printStackTrace();
            updating.set(false);
            return 2;
        }

        // replace the context lib folder with the update folder
        LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "Copying update files ...");
        // The whole folder is replaced, so any file in saveDir that the manifest does not list is
        // gone after the swap.
        boolean replaceResult = replaceDir(saveDir, updateDir, tempDir);
        if (!replaceResult) {
            LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "replace update files error!");
            updating.set(false);
            if (saveDir.exists()) {
                return 3;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Releases any loaded engine, then loads saveDir/release.dex, which must already be present,
     * through a DexClassLoader whose parent is this class's loader. It starts a ContextEngine with
     * the listeners, handleRequest as the request callback, the save folder path with a trailing
     * separator, and the service URL. Collectors start only once the policy has been agreed.
     */
    public void loadEngine() {
        unloadEngine();

        LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "context lib load start!");
        // If getDir returns null, a "dex" folder under the files directory serves as the
        // optimized-output folder instead.
        File optimizedDirectory = context.createDeviceProtectedStorageContext().getDir("dex", Context.MODE_PRIVATE);
        if (optimizedDirectory == null) {
            LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "dex dir null!");
            File filesDir = context.createDeviceProtectedStorageContext().getFilesDir();
            optimizedDirectory = new File(filesDir, "dex");
            if (!optimizedDirectory.exists()) {
                optimizedDirectory.mkdir();
            }
            LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "dex dir:" + optimizedDirectory.getAbsolutePath());
        }
        dexClassLoader = new DexClassLoader(saveDir.getAbsolutePath() + File.separator + "release.dex", optimizedDirectory.getAbsolutePath(), null, getClass().getClassLoader());
        engine = new ContextEngine(context, dexClassLoader);

        engine.initialize(actionListener, contextListener, (request) -> {
            return handleRequest(request);
        }, saveDir.getAbsolutePath() + File.separator, new app.service.ConfigStore(context).getAiToolsUrl());

        if (LocalConfigManager.isPolicyAgreed()) {
            LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "context lib load and start, policy agreed, start collectors!");
            engine.startCollectors();
        } else {
            LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "context lib load and start, policy not agreed, do not start collectors!");
        }

    }

    /**
     * This and the forwarding methods below pass each callback to the engine and do nothing while
     * no engine is loaded.
     */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (engine != null) {
            engine.onAccessibilityEvent(event);
        }
    }

    public void onCustomEvent(Bundle bundle) {
        if (engine != null) {
            // The bundle is converted to a string only when an engine exists to take the event.
            new StringBuilder().append("get custom event:").append(bundle.toString());
            engine.onCustomEvent(bundle);
        }
    }


    public void onKeyEvent(KeyEvent event) {
        if (engine != null) {
            engine.onKeyEvent(event);
        }
    }

    public void onInterrupt() {
        if (engine != null) {
            engine.onInterrupt();
        }
    }

    public void onStop() {
        if (engine != null) {
            engine.onStop();
        }
    }

    /**
     * Releases the engine and drops the class loader reference so a later loadEngine starts fresh;
     * does nothing when nothing is loaded.
     */
    public void unloadEngine() {
        if (engine != null) {
            engine.release();
            engine = null;
            dexClassLoader = null;
        }
    }

    /**
     * Starts one update check and yields a status code: 1 if another check began less than a
     * minute ago, otherwise the code from onDirListing, onCheckError or downloadVersionFiles. The
     * preferences pick the mode: context_lib_debug true lists the remote folder named by
     * context_lib_path (default "test"), and false asks the /version endpoint for the current
     * version.
     */
    public CompletableFuture<Integer> checkAndUpdate() {

        SharedPreferences preferences = PreferenceHelper.getPreferences(context, "setting_context_lib");
        String remotePath = preferences.getString("context_lib_path", "test");
        boolean debugMode = preferences.getBoolean("context_lib_debug", false);
        LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "debug?:" + debugMode + ", context_lib_path_remote:" + remotePath);

        // A flag set long ago is cleared, e.g. a check that started 90000 ms ago, so that an
        // earlier run that never finished cannot block later checks.
        if (System.currentTimeMillis() - lastCheckTime > 60 * 1000) {
            updating.set(false);
        }

        if (updating.get()) {
            LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "check and update: still in progress!");
            return CompletableFuture.completedFuture(1);
        }

        // The flag and timestamp are set before any request starts, so calls made while this one
        // runs return 1.
        updating.set(true);
        lastCheckTime = System.currentTimeMillis();

        if (debugMode) {
            String dirUrl = new app.service.ConfigStore(context).getAiToolsUrl() + "/dir?name=" + remotePath;
            return ApiClient.getInstance().get3(dirUrl)
                    .thenApply((dirResponse) -> {
                        return onDirListing(remotePath, dirResponse);
                    }).exceptionally(ex -> onCheckError(ex));

        } else {
            String serverUrl = new app.service.ConfigStore(context).getAiToolsUrl() + "/version";
            // The body carries device identifiers, OS, model, a timestamp and fixed app version
            // fields; a JSONException is only logged, and the partly filled body is still sent.
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("cid", DeviceUtils.getDeviceId());
                requestData.put("dev", DeviceUtils.getAndroidId());
                requestData.put("os", DeviceUtils.getOsVersion());
                requestData.put("phone", DeviceUtils.getDeviceModel());
                requestData.put("market", "huawei");
                requestData.put("timestamp", System.currentTimeMillis());
                requestData.put("version_code", 97);
                requestData.put("version_name", "3.3.1");
                requestData.put("flavor", "huawei");
            } catch (JSONException e) {
                LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "exception: " + e.getMessage());
                e.printStackTrace();
            }

            ApiClient client = ApiClient.getInstance();
            return client.post(serverUrl, requestData.toString(), null).thenApply(response -> {
                return parseVersion(response);
            }).exceptionally(ex -> onVersionError(ex)).thenApply((result) -> {
                return downloadVersionFiles(result);
            });
        }

    }

    /**
     * Puts one file into updateDir and returns true once it is there. With a checksum, a saveDir
     * copy whose SHA-256 already matches is copied instead of downloaded; without one, the file is
     * always downloaded and only its length is checked. It blocks on future.get(), so the files of
     * one check are fetched one after another.
     */
    public final boolean downloadFileWithCheck(String fileUrl, String fileName, String fileCheckSum) {
        try {
            // updateDir is recreated here because each successful replaceDir renames it away.
            if (updateDir.exists() == false) {
                updateDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        File updateFile = new File(updateDir, fileName);
        CompletableFuture<Boolean> future;
        new StringBuilder().append("download file with check: file<").append(fileName).append(">, link:<").append(fileUrl).append(">,sha:<").append(fileCheckSum).append(">");
        LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "download file with check: file<" + fileName + ">, link:<" + fileUrl + ">,sha:<" + fileCheckSum + ">");
        // check sha256sum
        if (fileCheckSum != null) {
            File currentFile = new File(saveDir, fileName);
            String cs = sha256Of(currentFile);
            new StringBuilder().append("file <").append(fileName).append("> local checksum: <").append(cs).append("> ");
            LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "file <" + fileName + "> local checksum: <" + cs + "> ");
            if (cs != null && cs.equals(fileCheckSum)) {
                new StringBuilder().append("file <").append(fileName).append("> SHA256 checksum not changed, do not need to update!");
                LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "file <" + fileName + "> SHA256 checksum not changed, do not need to update!");
                try {
                    copyFile(currentFile, updateFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogManager.log(Log.ERROR, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "copy local file to update folder exception:" + e.getMessage());
                    return false;
                }
                return true;
            }
        }
        // Request errors, thrown write failures, short downloads and checksum mismatches all
        // collapse into a false result.
        future = downloadFileAsync(fileUrl, updateFile).thenApply((result) -> {
            return verifyDownload(fileName, fileCheckSum, updateFile, result);
        }).exceptionally((e) -> {
            return onDownloadError(fileUrl, e);
        });
        // get() can still throw, for example when the waiting thread is interrupted, and that also
        // counts as failure.
        try {
            if (future.get()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Returns null while no engine is loaded.
     */
    public Heartbeat getHeartbeat() {
        return engine == null ? null : engine.getHeartbeat();
    }

    /**
     * Restores the bundled library from the "contextlib" asset folder when any required file is
     * missing from saveDir; when all of them exist, it does nothing, whatever their contents.
     */
    public void extractAssetsIfMissing() {
        if (saveDir == null) {
            return;
        }

        boolean needCopy = false;
        for (String file : requiredFiles) {
            if (!new File(saveDir, file).exists()) {
                needCopy = true;
                break;
            }
        }

        if (!needCopy) return;

        // clear the folder and restore the bundled copy from assets
        File[] files = saveDir.listFiles();
        // Results of the deletions are ignored; copyAssetsRecursive skips any target file that
        // still exists.
        for (File f : files) {
            deleteRecursive(f);
        }

        String assetDir = "contextlib";
        // The empty assetDir makes the first call list the asset root folder itself and copy into
        // saveDir.
        copyAssetsRecursive(context, assetDir, "", saveDir);
    }

    /**
     * Walks the asset tree. A path with no listed children is opened and copied as a file, and a
     * path with children becomes a folder under targetDir. Each child is visited with rootDir
     * extended by the current assetDir. An existing target file is skipped, not overwritten, and
     * an IOException is printed and ends the walk of that branch.
     */
    public final void copyAssetsRecursive(Context context, String rootDir, String assetDir, File targetDir) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        String fileStr = rootDir + assetDir;
        LogManager.log(Log.INFO, "LoaderManager", "TYPE_CONTEXT_LIB_INFO", "put asstes <" + fileStr + "> to <" + targetDir.getAbsolutePath() + ">");
        try {
            files = assetManager.list(fileStr);
            if (files.length == 0) {
                InputStream in = assetManager.open(fileStr);
                int bytesRead = -1;
                byte[] buffer = new byte[1024];
                // Only the last path part is kept, with its leading slash, which File joins as a
                // child name: "contextlib/release.dex" gives "/release.dex" under targetDir.
                File targetFile = new File(targetDir, fileStr.substring(fileStr.lastIndexOf('/')));
                if (!targetFile.exists()) {
                    targetFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(targetFile);
                    while ((bytesRead = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    fos.flush();
                    in.close();
                    fos.close();
                }
            } else {
                // With the empty assetDir of the first call this is targetDir itself, so top-level
                // assets land directly in saveDir.
                File child_target_dir = new File(targetDir, assetDir);
                if (!child_target_dir.exists()) {
                    child_target_dir.mkdirs();
                }
                for (String child : files) {
                    copyAssetsRecursive(context, rootDir + assetDir + File.separator, child, child_target_dir);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers queries from the loaded library, adding one result entry for each key present in the
     * request, so one call can answer several. The tap queries get fixed values, getWindows gets
     * the accessibility window list and getDeviceId the device id. A pushLog string is forwarded
     * to EventReporter, and a wake request runs wakeUpService.
     */
    public final RequestResult handleRequest(RequestConfig config) {
        RequestResult result = new RequestResult();
        if (config.getString("getAppTapBlockValue") != null) {
            result.putValue("getAppTapBlockValueResult", 0);
        }
        if (config.getBoolean("getCanTapTap") != null) {
            result.putValue("getCanTapTapResult", true);
        }
        if (config.getBoolean("getCanTopTap") != null) {
            result.putValue("getCanTopTapResult", true);
        }
        if (config.getValue("getWindows") != null) {
            // getWindows is left out of the result when no AssistantService instance exists.
            AccessibilityService service = AssistantService.getInstance();
            if (service != null) {
                result.putObject("getWindows", service.getWindows());
            }
        }
        if (config.getString("getDeviceId") != null) {
            result.putObject("getDeviceId", DeviceUtils.getDeviceId());
        }
        if (config.getString("pushLog") != null) {
            EventReporter.reportCustomMessage("TYPE_CONTEXT_LIB_INFO", "Release.dex", config.getString("pushLog"), null);
        }
        // wake needs the value true, not just the key; the work is posted to the main looper, so
        // the result returns without waiting for it.
        if (config.getBoolean("wake") != null && config.getBoolean("wake")) {
            try {
                new Handler(Looper.getMainLooper()).post(() -> {
                    wakeUpService();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
