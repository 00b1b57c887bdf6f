/* Stand-in for Nearby Connections' Payload; see README. */
package com.google.android.gms.nearby.connection;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.UUID;

/**
 * There is no fromStream or fromFile(ParcelFileDescriptor) here, so a Payload this stub builds
 * never has type STREAM.
 */
public class Payload {
  public @interface Type {
    int BYTES = 1;
    int FILE = 2;
    int STREAM = 3;
  }

  private final long id;
  private final int type;
  private final byte[] bytes;
  private final File file;

  Payload(long id, byte[] bytes, File file) {
    this.id = id;
    this.type = bytes != null ? Type.BYTES : Type.FILE;
    this.bytes = bytes;
    this.file = file;
  }

  public static Payload fromBytes(byte[] bytes) {
    return new Payload(UUID.randomUUID().getMostSignificantBits(), bytes, null);
  }

  public static Payload fromFile(java.io.File javaFile) throws FileNotFoundException {
    if (!javaFile.isFile()) throw new FileNotFoundException(javaFile.getPath());
    return new Payload(UUID.randomUUID().getMostSignificantBits(), null, new File(javaFile));
  }

  public long getId() {
    return id;
  }

  public int getType() {
    return type;
  }

  public byte[] asBytes() {
    return bytes;
  }

  public File asFile() {
    return file;
  }

  /** Nearby releases a file payload's descriptor here; this stand-in's file payload holds none. */
  public void close() {
  }

  /** A file payload: on the receiving side, the file the radio wrote. */
  public static class File {
    private final java.io.File javaFile;

    File(java.io.File javaFile) {
      this.javaFile = javaFile;
    }

    public java.io.File asJavaFile() {
      return javaFile;
    }

    public ParcelFileDescriptor asParcelFileDescriptor() throws FileNotFoundException {
      return ParcelFileDescriptor.open(javaFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public Uri asUri() {
      return Uri.fromFile(javaFile);
    }
  }
}
