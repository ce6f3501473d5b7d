/*
 * Writes, checks, reads and deletes files of Java-serialized objects in an Activity's private
 * internal storage, through one shared instance. The file name is the only link between a write
 * and a later read, and readObjectFileFromInternalStorage returns a plain Object that the caller
 * casts to the type it wrote.
 */
package oracle.cloud.mobile.analytics.offlineanalytics;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialized object files in the Activity's internal storage.
 */
class FileManager {

    private static final FileManager sInstance = new FileManager();

    private FileManager() {
    }

    static FileManager getInstance() {
        return sInstance;
    }

    void writeObjectFileInInternalStorage(Activity activity, String fileName, Object object) throws IOException {
        // Without the append flag, MODE_PRIVATE replaces any file of that name. Try-with-resources
        // closes the stream even when writeObject throws, for example on a field that isn't
        // Serializable.
        try (ObjectOutputStream out = new ObjectOutputStream(activity.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        }
    }

    boolean isObjectFileExistsInInternalStorage(Activity activity, String fileName) {
        return activity.getFileStreamPath(fileName).exists();
    }

    Object readObjectFileFromInternalStorage(Activity activity, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(activity.openFileInput(fileName))) {
            return in.readObject();
        }
    }

    void removeFile(Activity activity, String fileName) {
        // Removing a name that has no file is allowed; deleteFile then returns false, and that
        // result is dropped here.
        activity.deleteFile(fileName);
    }
}
