/*
 * Stand-in for Android's PdfRenderer (its pdfium renderer is the device's part and does not run
 * under Robolectric; see README): a Robolectric shadow, registered in robolectric.properties, that
 * hands page count, page size and drawing to Apache PDFBox. Page sizes are in points, as Android
 * gives them; a password-protected file throws SecurityException, as on Android.
 */
package com.telsavex.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  private PDDocument document;
  @RealObject private PdfRenderer realRenderer;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
    try {
      document = Loader.loadPDF(bytes);
    } catch (InvalidPasswordException e) {
      throw new SecurityException("password required or incorrect password");
    } catch (IOException e) {
      throw new IOException("file not in PDF format or corrupted", e);
    }
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
  }

  @Implementation
  protected void finalize() {
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private ShadowPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer outer, int index) {
      this.renderer = Shadow.extract(outer);
      this.index = index;
    }

    private PDRectangle box() {
      return renderer.document.getPage(index).getCropBox();
    }

    /** A page turned by /Rotate 90 or 270 has its width and height swapped, as Android gives them. */
    private boolean turned() {
      return renderer.document.getPage(index).getRotation() % 180 != 0;
    }

    private float pageWidth() {
      return turned() ? box().getHeight() : box().getWidth();
    }

    private float pageHeight() {
      return turned() ? box().getWidth() : box().getHeight();
    }

    @Implementation
    protected int getWidth() {
      return Math.round(pageWidth());
    }

    @Implementation
    protected int getHeight() {
      return Math.round(pageHeight());
    }

    /**
     * Draws the page over the bitmap's pixels, turned by its rotation (PDFBox turns it) and scaled
     * to the bitmap (clip and matrix not used).
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
      int w = destination.getWidth();
      int h = destination.getHeight();
      int[] pixels = new int[w * h];
      destination.getPixels(pixels, 0, w, 0, 0, w, h);
      BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, w, h, pixels, 0, w);
      // PDFBox clears its area with the background colour first: draw the page on a transparent
      // layer, then over the bitmap's pixels.
      BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = page.createGraphics();
      graphics.setBackground(new Color(0, true));
      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics, w / pageWidth(), h / pageHeight());
      graphics.dispose();
      Graphics2D over = image.createGraphics();
      over.drawImage(page, 0, 0, null);
      over.dispose();
      image.getRGB(0, 0, w, h, pixels, 0, w);
      destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void finalize() {
    }
  }
}
