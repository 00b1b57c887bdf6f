/*
 * Stand-in for the system's documents provider behind the Storage Access Framework (Robolectric
 * has none, and its ContentResolver cannot query an android DocumentsProvider; see README): a
 * provider over a local folder (cache/documents; document ids "root" and "root/<path>") that
 * answers the document calls PageTools reaches: query of a document and of its children, create,
 * delete, rename and open. Tests register it.
 */
package com.telsavex.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class LocalDocumentsProvider extends ContentProvider {
  public static final String AUTHORITY = "com.telsavex.host.documents";
  private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
      Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

  public File root() {
    return new File(getContext().getCacheDir(), "documents");
  }

  private File file(String documentId) throws FileNotFoundException {
    File file = new File(root(), documentId.substring("root".length()));
    if (!file.exists()) throw new FileNotFoundException(documentId);
    return file;
  }

  @Override public boolean onCreate() {
    return true;
  }

  /** A document, or its children when the uri ends in /children. */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String documentId = DocumentsContract.getDocumentId(uri);
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
    try {
      if ("children".equals(uri.getLastPathSegment())) {
        String[] names = file(documentId).list();
        Arrays.sort(names);
        for (String name : names) addRow(cursor, documentId + "/" + name, file(documentId + "/" + name));
      } else {
        addRow(cursor, documentId, file(documentId));
      }
    } catch (FileNotFoundException e) {
      return null;
    }
    return cursor;
  }

  private static void addRow(MatrixCursor cursor, String documentId, File file) {
    MatrixCursor.RowBuilder row = cursor.newRow();
    row.add(Document.COLUMN_DOCUMENT_ID, documentId);
    row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
    row.add(Document.COLUMN_MIME_TYPE, mimeType(file));
    row.add(Document.COLUMN_SIZE, file.length());
    // Every row gets these same three flags; the system's file provider also marks writable
    // folders with FLAG_DIR_SUPPORTS_CREATE, which this stub never sets.
    row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME);
  }

  private static String mimeType(File file) {
    // All files are typed application/octet-stream here, unlike the system provider, which takes
    // the type from the file's extension.
    return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
  }

  @Override public String getType(Uri uri) {
    try {
      return mimeType(file(DocumentsContract.getDocumentId(uri)));
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
  }

  /** DocumentsContract's create, rename and delete calls; the uri comes in the "uri" extra. */
  @Override public Bundle call(String method, String arg, Bundle extras) {
    Uri uri = extras.getParcelable("uri", Uri.class);
    String documentId = DocumentsContract.getDocumentId(uri);
    Bundle out = new Bundle();
    try {
      File file = file(documentId);
      String newId = null;
      switch (method) {
        case "android:createDocument": {
          String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
          File child = new File(file, name);
          boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? child.mkdir() : child.createNewFile();
          // An existing name fails here, whereas the system provider picks a free name such as "a
          // (1).txt".
          if (!made) throw new IOException("exists: " + name);
          newId = documentId + "/" + name;
          break;
        }
        case "android:renameDocument": {
          String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
          if (!file.renameTo(new File(file.getParentFile(), name))) throw new IOException("rename failed");
          newId = documentId.substring(0, documentId.lastIndexOf('/') + 1) + name;
          break;
        }
        case "android:deleteDocument":
          // A folder with anything in it cannot be deleted here, whereas the system provider
          // deletes its contents too.
          if (!file.delete()) throw new IOException("delete failed");
          break;
        default:
          throw new UnsupportedOperationException(method);
      }
      if (newId != null) {
        out.putParcelable("uri", DocumentsContract.isTreeUri(uri) ? DocumentsContract.buildDocumentUriUsingTree(uri, newId)
            : DocumentsContract.buildDocumentUri(AUTHORITY, newId));
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
