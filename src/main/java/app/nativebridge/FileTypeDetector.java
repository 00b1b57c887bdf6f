/*
 * Identifies a file's format from the first bytes of its contents and maps that format to a file
 * extension. detectType tests fixed byte signatures in order and returns the first match as a
 * short type name, or "unknown" if none match. extensionFor turns such a name into an extension.
 * The constructor is private, so callers use the one static instance, and no state is kept between
 * calls.
 */
package app.nativebridge;

public final class FileTypeDetector {
  public static final FileTypeDetector instance = new FileTypeDetector();

  private FileTypeDetector() {
  }

    /**
     * length gives how many bytes of header count. Each test checks length first and then each
     * byte through byteAt. The tests run in the order written and the first match wins: with
     * length 3 and bytes FF D8 FF, the pdf, zip and ole2 tests fail their length checks, so the
     * result is "jpeg".
     */
    public final String detectType(byte[] header, int length) {
        // PDF: 25 50 44 46
        return length >= 4 && byteAt(length, header, 0) == 0x25 && byteAt(length, header, 1) == 0x50 && byteAt(length, header, 2) == 0x44 && byteAt(length, header, 3) == 0x46 ? "pdf"
                // DOCX/PPTX/XLSX are ZIP containers: 50 4B 03/05/07
                : length >= 4 && byteAt(length, header, 0) == 0x50 && byteAt(length, header, 1) == 0x4B && (byteAt(length, header, 2) == 0x03 || byteAt(length, header, 2) == 0x05 || byteAt(length, header, 2) == 0x07) ? "zip"
                // PPT (legacy OLE): D0 CF 11 E0 A1 B1 1A E1
                : length >= 8 && byteAt(length, header, 0) == 0xD0 && byteAt(length, header, 1) == 0xCF && byteAt(length, header, 2) == 0x11 && byteAt(length, header, 3) == 0xE0 && byteAt(length, header, 4) == 0xA1 && byteAt(length, header, 5) == 0xB1 && byteAt(length, header, 6) == 0x1A && byteAt(length, header, 7) == 0xE1 ? "ole2"
                // JPEG: FF D8 FF
                : length >= 3 && byteAt(length, header, 0) == 0xFF && byteAt(length, header, 1) == 0xD8 && byteAt(length, header, 2) == 0xFF ? "jpeg"
                // PNG: 89 50 4E 47
                : length >= 8 && byteAt(length, header, 0) == 0x89 && byteAt(length, header, 1) == 0x50 && byteAt(length, header, 2) == 0x4E && byteAt(length, header, 3) == 0x47 ? "png"
                // WebP: RIFF....WEBP
                : length >= 12 && byteAt(length, header, 0) == 0x52 && byteAt(length, header, 1) == 0x49 && byteAt(length, header, 2) == 0x46 && byteAt(length, header, 3) == 0x46 && byteAt(length, header, 8) == 0x57 && byteAt(length, header, 9) == 0x45 && byteAt(length, header, 10) == 0x42 && byteAt(length, header, 11) == 0x50 ? "webp"
                // GIF: 47 49 46
                : length >= 4 && byteAt(length, header, 0) == 0x47 && byteAt(length, header, 1) == 0x49 && byteAt(length, header, 2) == 0x46 ? "gif"
                // BMP: BM
                : length >= 2 && byteAt(length, header, 0) == 0x42 && byteAt(length, header, 1) == 0x4D ? "bmp"
                // HEIF/HEIC/AVIF: ISO BMFF ftyp box at offset 4
                : length >= 12 && byteAt(length, header, 4) == 0x66 && byteAt(length, header, 5) == 0x74 && byteAt(length, header, 6) == 0x79 && byteAt(length, header, 7) == 0x70 ? "heif"
                : "unknown";
    }

    /**
     * Any name not listed, including "unknown", yields "bin". For example, detectType's "jpeg"
     * becomes "jpg" and "heif" becomes "heic".
     */
    public final String extensionFor(String fileType) {
        switch (fileType) {
            case "pdf":
                return "pdf";
            case "jpeg":
                return "jpg";
            case "png":
                return "png";
            case "heif":
                return "heic";
            case "webp":
                return "webp";
            case "gif":
                return "gif";
            case "bmp":
                return "bmp";
            case "zip":
                return "pptx";
            case "ole2":
                return "ppt";
            default:
                return "bin";
        }
    }

    /**
     * Masking with 0xFF reads the byte as an unsigned value from 0 to 255, so a byte such as 0xD0
     * equals the int literal. Offsets at or past length give -1, which matches none of the tested
     * values.
     */
    private static int byteAt(int length, byte[] header, int offset) {
        return offset < length ? (header[offset] & 0xFF) : -1;
    }
}
