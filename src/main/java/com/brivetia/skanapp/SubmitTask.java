/*
 * Runs one camera capture off the UI thread, showing capture feedback on the overlay before it and
 * resetting the overlay after it. doWork hands each overlay step to the UI thread and blocks on a
 * shared zero-permit semaphore until that step ends, so feedback, capture and reset happen in that
 * order. handleResult then either opens the review or reports the error and the camera state.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.util.concurrent.Semaphore;

public class SubmitTask extends AsyncTask<Void,Integer,Boolean> {
    private static final String TAG = "DoSubmitAsync";

    @Override
    protected Boolean doInBackground(Void[] objects) {
        return doWork(objects);
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        handleResult(isSuccess);
    }

    @Override
    protected void onProgressUpdate(Integer[] progressValue) {
        updateProgress(progressValue);
    }

    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private ICameraCallback session = null;
    private int errorFlags = 0;
    /**
     * Bit in errorFlags that marks a session that was neither ready nor opening.
     */
    private int errorBit = 1;
    private PreviewOverlay overlay = null;
    private boolean flag = false;

    public SubmitTask(ICameraCallback s, boolean f, PreviewOverlay ov, ProgressBar pb, MainActivity main) {
        session = s;
        overlay = ov;
        progressBar = pb;
        activity = main;
    }

    protected Boolean doWork(Void... voids) {
        try {
            if (! session.isReady()) {
                // A session that is still opening fails without setting the bit or a message, so
                // handleResult does nothing visible.
                if (! session.isOpening())
                    errorFlags |= errorBit;
                return false;
            }

            final Semaphore semaphore = new Semaphore(0);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        overlay.showCaptureFeedback();
                        overlay.postInvalidate();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Released in finally so the waiting background thread wakes even if the
                        // overlay call throws.
                        semaphore.release();
                    }
                }
            });
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }

            // Runs only after the feedback step has finished on the UI thread.
            session.capture(MainActivity.continuousCapture);

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        overlay.resetAfterDelay(true,false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        semaphore.release();
                    }
                }
            });
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } finally {
                semaphore.release();
            }

        } catch (Exception err) {
            errorMessage = err.getMessage();
            return false;
        }

        return true;
    }

    protected void updateProgress(Integer[] progressValue) {
        if (progressBar != null)
            progressBar.setProgress(progressValue[0]);
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void handleResult(Boolean isSuccess) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }

        if (isSuccess) {
            // Auto review opens only when it is enabled, the preview is idle, continuous capture
            // is off and no review is already showing.
            if (MainActivity.autoReview && !activity.mPreview.isBusy()
                    && !MainActivity.continuousCapture && !activity.isReviewShowing())
                activity.showReview();
        }
        else {
            if (errorMessage != null && activity != null)
                activity.showMessage(errorMessage);

            if ((errorFlags & errorBit) > 0) {
                activity.onCameraNotReady();
            }
        }
    }
}
