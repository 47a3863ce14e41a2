/*
 * Timer-driven job that starts a download from the stored URL through DownloadFileFromURL, handing
 * it the information handler and context so the fetched data can be processed.
 */
package ch.landerel.ccorebtlib;

import android.content.Context;

import java.util.TimerTask;

class UpdateTask extends TimerTask {
    private static final String TAG = "UpdateTask";
    private final Logger logger = Logger.getDefault();
    public boolean isRunning = false;
    String url;
    InformationHandler informationHandler;
    Context context;

    //Constructor
    public UpdateTask(String url_, InformationHandler informationHandler_, Context context_){
        url = url_;
        informationHandler = informationHandler_;
        context = context_;
    }

    @Override
    public void run() {
        // The public isRunning flag lets only the first run start a download; later timer firings
        // just log a warning until code outside this class resets the flag.
        if (!(isRunning)){
            isRunning = true;
            logger.d(TAG, "reservationUpdate!!");
            new DownloadFileFromURL().execute(new DownloadFileFromURL.UrlAndContext(url, informationHandler, context));

        }else {
            logger.w(TAG, "Update already running...");
        }
    }
}
