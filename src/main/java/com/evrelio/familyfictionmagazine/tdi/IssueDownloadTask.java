package com.evrelio.familyfictionmagazine.tdi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.evrelio.familyfictionmagazine.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Downloads an issue for offline reading. The issue's folder (its url) holds files.xml, whose
 * file elements name every file of the issue by its path in that folder: index.html, its pages
 * and the rest. Each one is saved under the same path in the issue's localPath.
 */
public class IssueDownloadTask extends AsyncTask<Void, Integer, Boolean> {

    private TdiIssue issue;
    private Context context;

    public IssueDownloadTask(TdiIssue issue, Context context){
        this.issue = issue;
        this.context = context;
    }

    @Override
    protected void onPreExecute(){
        // Set on the main thread before the download starts, so a second tap on the issue pauses
        // this task instead of starting another one.
        issue.setDownloadState(TdiIssue.DOWNLOAD_STATE.DOWNLOADING);
    }

    @Override
    protected Boolean doInBackground(Void... params){
        try {
            ArrayList<String> files = readFileList(issue.url + "files.xml");
            issue.setNumFilesToDownload(files.size());

            for (int i = 0; i < files.size(); i++) {
                // A pause cancels the task. The next start downloads every file again.
                if(isCancelled()){
                    return false;
                }
                saveFile(issue.url + files.get(i), new File(issue.localPath + files.get(i)));
                publishProgress((i + 1) * 100 / files.size());
            }
            return true;
        } catch (Exception e) {
            Log.e("IssueDownloadTask", "Download failed: " + issue.url, e);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress){
        issue.updateProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean success){
        if(success){
            issue.completeDownload();
        }else{
            // A failed download is left paused, so tapping the issue starts it again.
            issue.pauseDownloading();
            Toast.makeText(context, R.string.download_f, Toast.LENGTH_LONG).show();
        }
    }

    private ArrayList<String> readFileList(String listUrl) throws IOException, XmlPullParserException {
        ArrayList<String> files = new ArrayList<String>();
        InputStream in = new URL(listUrl).openStream();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            int event = parser.getEventType();
            while(event != XmlPullParser.END_DOCUMENT){
                if(event == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("file")){
                    files.add(parser.nextText().trim());
                }
                event = parser.next();
            }
        } finally {
            in.close();
        }
        return files;
    }

    private void saveFile(String fileUrl, File outputFile) throws IOException {
        outputFile.getParentFile().mkdirs();
        InputStream in = new URL(fileUrl).openStream();
        OutputStream out = new FileOutputStream(outputFile);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
