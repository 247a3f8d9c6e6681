/*
 * Exposes file operations to JavaScript by registering seven object-argument methods, each backed
 * by a FileSystemMethod built with this executor and a distinct index from 0 to 6. Two helpers
 * serve those methods. resolveFile turns a JS argument object holding "path" and an optional
 * "root" into a File through ContentsManager. getFileInfo describes a File as a map of path, name
 * and existence details to return to JS.
 */
package jp.co.gallarix.hybridapp.appbase.api.filesystem;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import filesystemimpl.FileSystemMethod;

/**
 * ファイル入出力操作にアクセスするためのクラスです。
 */
public final class FileSystem extends ApiExecutor {

  /**
   * コンストラクタ。
   *
   * @param context   Context インスタンス。
   */
  public FileSystem(Context context) {
    super(context);
    registerObjectArgsMethod("getFiles", new FileSystemMethod(this, 0));
    registerObjectArgsMethod("createDirectory", new FileSystemMethod(this, 1));
    registerObjectArgsMethod("copyFile", new FileSystemMethod(this, 2));
    registerObjectArgsMethod("removeFile", new FileSystemMethod(this, 3));
    registerObjectArgsMethod("readFile", new FileSystemMethod(this, 4));
    registerObjectArgsMethod("writeFile", new FileSystemMethod(this, 5));
    registerObjectArgsMethod("getStatistics", new FileSystemMethod(this, 6));
  }

  // JSの引数からファイルを特定する
  public final File resolveFile(JSONObject jsonObject) {
    String root;
    String path;
    try {
      // "root" is optional: orNull() yields null when it is absent, and that case is handled
      // below.
      root = JSONUtilities.readOptionalString("root", jsonObject).orNull();
      // "path" is required: get() throws NoSuchElementException when it is missing, and the catch
      // turns that into a null return, so callers must check for null.
      path = JSONUtilities.readOptionalString("path", jsonObject).get();
    } catch (JSONException | NoSuchElementException e) {
      return null;
    }
    // A missing or unrecognised root leaves this null, and it is passed as-is to resolveLocalFile;
    // for example {"root":"cache","path":"a/b.txt"} selects CACHE, while {"root":"tmp",...} passes
    // null.
    ContentsManager.LocalDirectoryRoot directoryRoot = null;
    if (root != null) {
      switch (root) {
        case "contents":
          directoryRoot = ContentsManager.LocalDirectoryRoot.CONTENTS;
          break;
        case "files":
          directoryRoot = ContentsManager.LocalDirectoryRoot.FILES;
          break;
        case "cache":
          directoryRoot = ContentsManager.LocalDirectoryRoot.CACHE;
          break;
        case "external-cache":
          directoryRoot = ContentsManager.LocalDirectoryRoot.EXTERNAL_CACHE;
          break;
      }
    }

    return ContentsManager.getInstance().resolveLocalFile(context, path, directoryRoot);
  }

  // ファイル情報を収集する
  public final HashMap getFileInfo(File file) {
    HashMap ret = new HashMap();
    // If the file cannot be expressed relative to a known root, path is null and the map comes
    // back empty.
    File path = ContentsManager.getInstance().toRootRelativeFile(context, file);
    if (path != null) {
      // The reported path is the file URI of the root-relative File, not of the absolute location.
      ret.put("path", Uri.fromFile(path).toString());
      ret.put("name", file.getName());
      ret.put("exists", file.exists());
      // isFile and isDirectory are added only for existing files, and size only for regular files,
      // so JS must treat those keys as optional.
      if (file.exists()) {
        ret.put("isFile", file.isFile());
        if (file.isFile()) {
          ret.put("size", file.length());
        }
        ret.put("isDirectory", file.isDirectory());
      }
    }

    return ret;
  }

}
