package com.dalvolor.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Android framework's PDF writer (android.graphics.pdf.PdfDocument), which
 * Robolectric lacks: a shadow, registered for every run in robolectric.properties. A page's canvas
 * records what is drawn on it (drawText with the paint's text size, drawBitmap with a matrix);
 * finishPage turns that into a PDF page of the PageInfo's size, y measured from the top as on the
 * canvas. The PDF work is handed on to Apache PDFBox, text in the Liberation Sans that its jar
 * bundles.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    private final PDDocument document = new PDDocument();
    private final List<Object[]> drawn = new ArrayList<>();
    private PDFont font;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // The framework throws IllegalStateException when a page is already open; this starts the
        // new page anyway and drops what the open one recorded.
        drawn.clear();
        // Only these two calls are recorded, and the paint's color and typeface are not kept.
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(new Object[] {text, x, y, paint.getTextSize()});
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
                float[] values = new float[9];
                matrix.getValues(values);
                drawn.add(new Object[] {image, values});
            }
        };
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        float width = page.getInfo().getPageWidth();
        float height = page.getInfo().getPageHeight();
        PDPage pdfPage = new PDPage(new PDRectangle(width, height));
        document.addPage(pdfPage);
        try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
            for (Object[] item : drawn) {
                if (item[0] instanceof String) {
                    content.beginText();
                    content.setFont(font(), (Float) item[3]);
                    content.newLineAtOffset((Float) item[1], height - (Float) item[2]);
                    content.showText((String) item[0]);
                    content.endText();
                } else {
                    // Bitmap pixel (u, v) lands on the canvas at (a u + c v + e, b u + d v + f);
                    // PDF draws an image into the unit square, its top row at y = 1.
                    BufferedImage image = (BufferedImage) item[0];
                    float[] m = (float[]) item[1];
                    int w = image.getWidth();
                    int h = image.getHeight();
                    content.drawImage(LosslessFactory.createFromImage(document, image),
                            new org.apache.pdfbox.util.Matrix(m[Matrix.MSCALE_X] * w, -m[Matrix.MSKEW_Y] * w,
                                    -m[Matrix.MSKEW_X] * h, m[Matrix.MSCALE_Y] * h, m[Matrix.MSKEW_X] * h + m[Matrix.MTRANS_X],
                                    height - m[Matrix.MSCALE_Y] * h - m[Matrix.MTRANS_Y]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        drawn.clear();
    }

    private PDFont font() throws IOException {
        if (font == null) {
            try (InputStream in = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
                font = PDType0Font.load(document, in);
            }
        }
        return font;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        document.save(out);
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
