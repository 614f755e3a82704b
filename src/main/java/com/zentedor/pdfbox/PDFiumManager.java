/*
 * Renders rectangular regions of PDF pages into bitmaps for PdfBox views, sharing one PdfiumCore
 * and a cache of open documents keyed by file path. A view is passed to addToList, which queues
 * renderBox on the single worker thread. renderBox calls the synchronized getBitmap, which opens
 * or reuses the cached document through getDocument, converts the box geometry from points to
 * pixels and draws it with renderBmp. Each getDocument call records an access time, and a timer
 * that fires every 30 seconds closes and drops cached documents idle for more than 60 seconds,
 * taking the same lock as the render methods.
 */
package com.zentedor.pdfbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PDFiumManager {

  private static final String TAG = "PDFIUM_MANAGER";

  /**
   * Page drawn by the private renderBmp; it stays 0 in this class, so only the first page of a
   * document is drawn.
   */
  private int pageNumber;

  /**
   * Process-wide instance, created by the first getInstance call.
   */
  private static PDFiumManager instance;

  private ExecutorService executors;

  /**
   * Held weakly, so the singleton does not keep the context from being collected; getContext
   * returns null once it is.
   */
  private WeakReference<Context> context;

  private PdfiumCore core;

  /**
   * Open documents by file path; an entry holds null when opening failed, and getDocument then
   * tries again on the next call.
   */
  private HashMap<String, PdfDocument> documents;

  /**
   * Time in milliseconds each path was last fetched through getDocument, read by the idle sweep.
   */
  private HashMap<String, Long> lastDocumentsAccess;

  private CountDownTimer timer;


  private PDFiumManager(Context context) {
    this.core = new PdfiumCore(context);
    this.context = new WeakReference<>(context);
    // A single worker thread means renders run one at a time; the timer and page capture reach the
    // documents from other threads, so documents are used and closed under the manager's lock.
    this.executors = Executors.newFixedThreadPool(1);
    this.pageNumber = 0;
    this.documents = new HashMap<String, PdfDocument>();
    this.lastDocumentsAccess = new HashMap<String, Long>();
    // Periodically closes documents that have not been accessed for over a minute
    this.timer = new PdfDocumentTimer() {
      @Override
      public void onFinish() {
        try {
          synchronized (PDFiumManager.this) {
            Set<String> paths = PDFiumManager.this.lastDocumentsAccess.keySet();
            if (PDFiumManager.this.core != null) {
              for (String path : paths) {
                // A document last fetched 75 seconds ago exceeds 60000 ms and is closed; because
                // the check runs only every 30 seconds, a document can stay open up to about 90
                // seconds after its last use.
                if ((System.currentTimeMillis() - PDFiumManager.this.lastDocumentsAccess.get(path)) > 60000) {
                  Log.d(PDFiumManager.TAG, "close document: " + path);
                  PDFiumManager.this.closeDocument(path);
                  PDFiumManager.this.documents.remove(path);
                }
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Restarts the countdown so the sweep repeats every 30 seconds, even after an exception.
        PDFiumManager.this.timer.start();
      }
    }.start();
  }

  /**
   * Double-checked creation; a context passed on later calls is ignored, since only the first one
   * is kept.
   */
  public static PDFiumManager getInstance(Context context) {
    if (instance == null) {
      synchronized (PDFiumManager.class) {
        if (instance == null) {
          instance = new PDFiumManager(context);
        }
      }
    }
    return instance;
  }

  /**
   * Called only from the synchronized render methods, so cache updates share the timer's lock; the
   * access time is stamped on every call, not just on open.
   */
  private PdfDocument getDocument(String path) {
    if (documents.get(path) == null) {
      documents.put(path, openDocument(path));
    }
    lastDocumentsAccess.put(path, System.currentTimeMillis());
    Log.d(TAG, "get document: " + path);
    return documents.get(path);
  }

  public PdfiumCore getCore() {
    return core;
  }


  /**
   * Returns null when the file cannot be opened; page 0, the page the render methods draw, is
   * opened right after loading.
   */
  public PdfDocument openDocument(String path) {
    PdfDocument pdfDocument = null;
    ParcelFileDescriptor fd = null;
    try {
      fd = getContext().getContentResolver().openFileDescriptor(Uri.fromFile(new File(path)), "r");
      pdfDocument = core.newDocument(fd);
      core.openPage(pdfDocument, 0);
      Log.d(TAG, "open document: " + path);
    } catch (IOException e) {
      e.printStackTrace();
      // No document took the descriptor, so it is closed here.
      if (fd != null) {
        try {
          fd.close();
        } catch (IOException ignored) {
        }
      }
    }
    return pdfDocument;
  }


  /**
   * Closes the native document but leaves its map entry; the sweep removes the entry right after.
   */
  private void closeDocument(String path) {
    if (core != null && documents.get(path) != null) {
      core.closeDocument(documents.get(path));
    }
  }


  /**
   * Visible boxes are rendered off the UI thread on the single worker; hidden ones drop their
   * image and collapse without rendering.
   */
  void addToList(PdfBox pdfBox) {
    if (pdfBox.isVisible()) {
      pdfBox.setVisibility(View.VISIBLE);
      executors.submit(new Runnable() {
        @Override
        public void run() {
          renderBox(pdfBox);
        }
      });
    } else {
      pdfBox.setImageResource(0);
      pdfBox.setVisibility(View.GONE);
    }
  }

  public synchronized Bitmap getBitmap(PdfBox pdfBox, double scale) {
    Log.d("PDF_MANAGER_BOX", pdfBox.toString());
    PdfDocument pdf = getDocument(pdfBox.getPath());
    // Converts PDF points (72 per inch) to pixels at 150 dpi
    double fS = scale * 150.0 / 72.0;
    // With scale 2, fS is 2 × 150 / 72 ≈ 4.17, so a box 72 points wide becomes a bitmap about 300
    // px wide, and an origin 36 points from the left becomes a shift of about -150 px, moving that
    // point of the page to the bitmap's left edge.
    return renderBmp(core, pdf, -(int) (pdfBox.getOriginLeft() * fS), -(int) (pdfBox.getOriginTop() * fS), (int) (pdfBox.getPageWidth() * fS), (int) (pdfBox.getPageHeight() * fS),
            (int) (pdfBox.getBoxWidth() * fS), (int) (pdfBox.getBoxHeight() * fS));
  }

  /**
   * Exceptions are printed and swallowed, so one failed box leaves the worker free for the next
   * queued render.
   */
  private void renderBox(PdfBox pdfBox) {
    try {
      Log.d("PDF_MANAGER_BOX", pdfBox.toString());
      pdfBox.setBitmap(getBitmap(pdfBox, pdfBox.getScale()));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * posX and posY place the page's top-left corner relative to the bitmap and sizeX, sizeY give
   * the size the whole page is scaled to; only the part that falls inside the box-sized bitmap is
   * kept.
   */
  private Bitmap renderBmp(PdfiumCore core, PdfDocument pdf, int posX, int posY, int sizeX, int sizeY, int boxWidth, int boxHeight) {
    Bitmap bmp = Bitmap.createBitmap(boxWidth, boxHeight, Bitmap.Config.ARGB_8888);
    bmp.setDensity(getContext().getResources().getDisplayMetrics().densityDpi);
    core.renderPageBitmap(pdf, bmp, pageNumber, posX, posY, sizeX, sizeY);
    return bmp;
  }

  /**
   * Like getBitmap, but with geometry passed in points and always page 0; it also scales the box
   * size itself, so boxWidth 72 at scale 1 gives a bitmap about 150 px wide.
   */
  public synchronized Bitmap renderBmp(Context context, String path, int posX, int posY, int sizeX, int sizeY, int boxWidth,
                          int boxHeight, double scale) {
    double fS = 150.0 * scale / 72.0;
    Bitmap bmp = Bitmap.createBitmap((int) (boxWidth * fS), (int) (boxHeight * fS), Bitmap.Config.ARGB_8888);
    bmp.setDensity(context.getResources().getDisplayMetrics().densityDpi);
    PdfDocument doc = getDocument(path);
    core.renderPageBitmap(doc, bmp, 0, (int) (-posX * fS), (int) (-posY * fS), (int) (sizeX * fS), (int) (sizeY * fS));
    return bmp;
  }

  private Context getContext() {
    return context.get();
  }

  /**
   * Counts down 30 seconds with no ticks in between; its own onFinish only restarts, and the
   * constructor's subclass replaces that with the idle sweep.
   */
  abstract class PdfDocumentTimer extends CountDownTimer {
    public PdfDocumentTimer() {
      super(30000, 30000);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
      start();
    }
  }


}
