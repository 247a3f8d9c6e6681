/*
 * Runs one filesystem method for a page call, chosen by the index fixed at construction. Arguments
 * are read first, and any JSON error or empty option rejects with 1 before the resolved file is
 * checked. getFiles, createDirectory, removeFile and getStatistics answer inside the switch.
 * readFile, writeFile and copyFile fall through to a shared stream copy whose source and sink
 * depend on the index. Each branch returns right after its one success or rejection call on the
 * FileSystem under the callback id.
 */
package filesystemimpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.FileUtilities;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * filesystem methods by index: 0 getFiles, 1 createDirectory, 2 copyFile, 3 removeFile, 4
 * readFile, 5 writeFile, 6 getStatistics. A file is named by {root, path} (see
 * FileSystem.resolveFile); copyFile takes two of them as "source" and "destination". Errors: 1 bad
 * argument or a file outside the roots, 1000 a file where a directory is needed or the reverse,
 * 1001 no such file, 1002 the file system refused.
 */
public final class FileSystemMethod implements ApiExecutor.ObjectArgsMethod {
    public final FileSystem fileSystem;
    public final int index;

    public FileSystemMethod(FileSystem fileSystem, int index) {
        this.fileSystem = fileSystem;
        this.index = index;
    }

    @Override
    public final void invoke(String callbackId, JSONObject args) {
        FileSystem fileSystem = this.fileSystem;
        File file;
        File destination = null;
        String data = null;
        boolean recursive = false;
        try {
            // copyFile checks the destination here; the shared null check below covers the source,
            // and both give error 1.
            if (2 == this.index) {
                file = fileSystem.resolveFile(args.getJSONObject("source"));
                destination = fileSystem.resolveFile(args.getJSONObject("destination"));
                if (null == destination) {
                    fileSystem.rejectWithCode(1, callbackId);
                    return;
                }
            } else {
                file = fileSystem.resolveFile(args);
            }
            // Only removeFile reads recursive, which defaults to false, and only writeFile reads
            // data; an empty option from either read makes get throw NoSuchElementException,
            // rejected below as 1.
            if (3 == this.index) {
                recursive = JSONUtilities.readBooleanOrDefault(args, "recursive", false).get();
            } else if (5 == this.index) {
                data = JSONUtilities.readOptionalString("data", args).get();
            }
        } catch (JSONException | NoSuchElementException e) {
            fileSystem.rejectWithCode(1, callbackId);
            return;
        }
        if (null == file) {
            fileSystem.rejectWithCode(1, callbackId);
            return;
        }

        switch (this.index) {
            case 0: {
                if (!file.exists()) {
                    fileSystem.rejectWithCode(1001, callbackId);
                    return;
                }
                // listFiles gives null when the path is not a directory or cannot be listed, and
                // that is reported as 1000.
                File[] children = file.listFiles();
                if (null == children) {
                    fileSystem.rejectWithCode(1000, callbackId);
                    return;
                }
                ArrayList files = new ArrayList();
                for (File child : children) {
                    files.add(fileSystem.getFileInfo(child));
                }
                fileSystem.invokeSuccessCallback(callbackId, files);
                return;
            }
            case 1: {
                if (file.exists() && !file.isDirectory()) {
                    fileSystem.rejectWithCode(1000, callbackId);
                    return;
                }
                // An existing directory is accepted as it is, so createDirectory also succeeds
                // when it already exists; mkdirs makes any missing parents as well.
                if (!file.exists() && !file.mkdirs()) {
                    fileSystem.rejectWithCode(1002, callbackId);
                    return;
                }
                fileSystem.invokeSuccessCallback(callbackId, fileSystem.getFileInfo(file));
                return;
            }
            case 3: {
                if (!file.exists()) {
                    fileSystem.rejectWithCode(1001, callbackId);
                    return;
                }
                // Without "recursive" a directory goes only when it is empty.
                if (!FileUtilities.deleteFile(file, recursive)) {
                    fileSystem.rejectWithCode(1002, callbackId);
                    return;
                }
                fileSystem.invokeSuccessCallback(callbackId);
                return;
            }
            // getStatistics makes no existence check here, so what getFileInfo returns for a
            // missing file decides the answer.
            case 6:
                fileSystem.invokeSuccessCallback(callbackId, fileSystem.getFileInfo(file));
                return;
            // Indexes 2, 4 and 5 (copyFile, readFile, writeFile) continue below.
            default:
                break;
        }

        // readFile and copyFile read an existing file; writeFile and copyFile write one whose
        // parent directories are made as needed.
        if (5 != this.index) {
            if (!file.exists()) {
                fileSystem.rejectWithCode(1001, callbackId);
                return;
            }
            if (!file.isFile()) {
                fileSystem.rejectWithCode(1000, callbackId);
                return;
            }
        }
        // copyFile writes to destination and writeFile writes to file itself; readFile writes only
        // to memory, so these target checks are skipped for it.
        File target = 2 == this.index ? destination : file;
        if (4 != this.index) {
            if (target.isDirectory()) {
                fileSystem.rejectWithCode(1000, callbackId);
                return;
            }
            // Copying a file onto itself is refused before any stream opens, because opening the
            // FileOutputStream would truncate the source first.
            if (2 == this.index && target.equals(file)) {
                fileSystem.rejectWithCode(1, callbackId);
                return;
            }
            // getParentFile is null for a bare name, and then no directories are made.
            File parent = target.getParentFile();
            if (null != parent && !parent.exists() && !parent.mkdirs()) {
                fileSystem.rejectWithCode(1002, callbackId);
                return;
            }
        }
        // writeFile opens no input, and readFile collects into a byte array instead of a file;
        // both streams close when the block exits, on error too.
        try (InputStream input = 5 == this.index ? null : new FileInputStream(file);
             OutputStream output = 4 == this.index ? new ByteArrayOutputStream() : new FileOutputStream(target)) {
            if (null == input) {
                output.write(data.getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] buffer = new byte[4096];
                int read;
                // read returns -1 at end of stream; each chunk of up to 4096 bytes is written as
                // soon as it is read.
                while (0 <= (read = input.read(buffer))) {
                    output.write(buffer, 0, read);
                }
            }
            output.flush();
            // readFile answers with the bytes decoded as UTF-8, so a file holding the UTF-8 bytes
            // of "héllo" answers "héllo".
            if (4 == this.index) {
                fileSystem.invokeSuccessCallback(callbackId,
                        new String(((ByteArrayOutputStream) output).toByteArray(), StandardCharsets.UTF_8));
                return;
            }
        } catch (IOException e) {
            // Any failure to open, read, write or flush is reported as 1002.
            fileSystem.rejectWithCode(1002, callbackId);
            return;
        }
        // writeFile and copyFile answer with the info of the file that was written.
        fileSystem.invokeSuccessCallback(callbackId, fileSystem.getFileInfo(target));
    }
}
