// Stand-in for android-pdfview (com.joanzapata.pdfview), which no registry serves: the members the app calls.
// It shows one page of a PDF file at a time, drawn by Android's PdfRenderer; a tap turns to the next page.
// Where PdfRenderer can't open the file (no renderer on this host), the pages are counted from the file's
// page objects and shown blank.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends ImageView {
    private PdfRenderer renderer;
    private OnPageChangeListener listener;
    private int page;
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page < pageCount)
                    jumpTo(page + 1);
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private int defaultPage = 1;
        private OnPageChangeListener onPageChange;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        public void load() {
            recycle();
            listener = onPageChange;
            try {
                renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                pageCount = renderer.getPageCount();
            } catch (IOException | RuntimeException | LinkageError e) {
                renderer = null;
                pageCount = countPages(file);
            }
            jumpTo(Math.max(1, Math.min(defaultPage, pageCount)));
        }
    }

    public void jumpTo(int page) {
        this.page = page;
        Bitmap bitmap = null;
        if (renderer != null && page >= 1) {
            PdfRenderer.Page shown = renderer.openPage(page - 1);
            bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xffffffff);
            shown.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            shown.close();
        }
        setImageBitmap(bitmap);
        if (listener != null)
            listener.onPageChanged(page, pageCount);
    }

    public void recycle() {
        if (renderer != null)
            renderer.close();
        renderer = null;
    }

    private static int countPages(File file) {
        try {
            Matcher pages = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])")
                    .matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
            int count = 0;
            while (pages.find())
                count++;
            return count;
        } catch (IOException e) {
            return 0;
        }
    }
}
