/*
 * Robolectric shadow standing in for pdfium's native renderer, whose libraries are built for
 * Android devices only: documents are read and pages drawn with Apache PDFBox.
 */
package com.rennotra.shadows;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = PdfiumCore.class, isInAndroidSdk = false)
public class ShadowPdfiumCore {

    /** pdfium's document keeps its native page handles in a support-library map, not served here. */
    @Implements(value = PdfDocument.class, isInAndroidSdk = false)
    public static class ShadowPdfDocument {
        @Implementation
        protected void __constructor__() {
        }
    }

    private final Map<PdfDocument, PDDocument> documents = new ConcurrentHashMap<>();

    /** The real one loads pdfium's native libraries. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        PdfDocument document = ReflectionHelpers.callConstructor(PdfDocument.class);
        documents.put(document, Loader.loadPDF(new FileInputStream(fd.getFileDescriptor()).readAllBytes()));
        return document;
    }

    @Implementation
    public long openPage(PdfDocument document, int pageIndex) {
        documents.get(document).getPage(pageIndex);
        // Returns the page index, where the real PdfiumCore returns a native page pointer.
        return pageIndex;
    }

    /** Draws the page scaled to sizeX x sizeY with its top left corner at startX, startY. */
    @Implementation
    public void renderPageBitmap(PdfDocument document, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int sizeX, int sizeY) throws IOException {
        PDDocument pdf = documents.get(document);
        PDRectangle page = pdf.getPage(pageIndex).getCropBox();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.translate(startX, startY);
        new PDFRenderer(pdf).renderPageToGraphics(pageIndex, graphics,
                sizeX / page.getWidth(), sizeY / page.getHeight());
        graphics.dispose();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    public void closeDocument(PdfDocument document) throws IOException {
        PDDocument pdf = documents.remove(document);
        if (pdf != null) {
            pdf.close();
        }
    }
}
