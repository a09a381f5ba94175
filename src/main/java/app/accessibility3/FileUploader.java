/*
 * Sends a local file to a remote endpoint as a multipart POST, using an upload URL that is fixed
 * when the object is built.
 */
package app.accessibility3;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;

import okhttp3.Response;

public class FileUploader {
    public Context context;
    public String clientId;
    public String uploadUrl;

    public FileUploader(Context context, String clientId, String exportUrl) {
        this.context = context;
        this.clientId = clientId;
        uploadUrl = exportUrl + "/upload";
    }

    public void upload(String fileUrl, String commit, String branch) {
        File file = new File(fileUrl);
        Map<String, Object> params = new HashMap<>();
        // With client id "c1" and file path "/sdcard/a.log", the name becomes "c1_a.log".
        params.put("name", clientId + "_" + file.getName());
        params.put("commit", branch + ":" + commit);
        params.put("file", file);
        // The call is asynchronous: the response is only closed when the future completes, and
        // nothing is returned or reported to the caller.
        ApiClient.getInstance().postMultipart(uploadUrl, params, null).thenAccept(Response::close);
    }
}
