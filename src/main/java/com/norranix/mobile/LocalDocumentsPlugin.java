/*
 * Saves a Base64 document sent by the page into the app's external Documents folder and resolves
 * with the file's absolute path. It rejects the call before touching storage when the name is
 * empty, missing or contains a slash, or when data is missing.
 */
package com.norranix.mobile;

import android.os.Environment;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "LocalDocuments")
public class LocalDocumentsPlugin extends Plugin {
    @PluginMethod
    public void save(PluginCall call) {
        String name = call.getString("name");
        String data = call.getString("data");
        // The name must be a plain file name, so the file stays in the app's Documents folder.
        if (name == null || name.isEmpty() || name.contains("/")) {
            call.reject("Invalid document name");
            return;
        }
        if (data == null) {
            call.reject("Missing document data");
            return;
        }
        File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // The stream has already created or truncated the file when decoding runs, so data
            // that is not valid Base64 rejects the call below and leaves an empty file under that
            // name; an existing file of the same name is overwritten.
            stream.write(Base64.decode(data, Base64.DEFAULT));
            JSObject result = new JSObject();
            result.put("path", file.getAbsolutePath());
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("Could not save the document", exception);
        }
    }
}
