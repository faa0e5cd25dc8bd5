/*
 * Uploads JPEG bytes from fileByteBuffer as a multipart form POST along with the current user's
 * name and password, then posts the server's reply text to the main handler. doInBackground builds
 * the body with CreateMultipartByteBuffer and sends it with PerformHttpPostRequest. The reply is
 * kept in resultStr, which onPostExecute sends using currentTask as the message code.
 * fileByteBuffer must be set before the task is executed.
 */
package taldato.dianbao.network;

import taldato.dianbao.bean.Constant;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.UserManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public class HttpPostFileAsyncTask extends BaseAsyncTask {
    /**
     * Stays 0 if doInBackground gets no bundle; onPostExecute then posts code 0 with a null
     * object.
     */
    private int currentTask = 0;
    private String resultStr = null;
    public static final int HTTP_TASK_UPLOAD_PHOTO_FINISHED = 2001;
    /**
     * Used both in the Content-Type header and as the part separator in the body, so the two stay
     * in step.
     */
    private static final String CONST_BOUNDARY = "simpleboundary";

    /**
     * Must be array-backed with its position at the start: its whole backing array length is
     * counted in the body size, while put copies only its remaining bytes.
     */
    public ByteBuffer fileByteBuffer = null;
    public Handler handler;
    @Override
    public Long doInBackground(Bundle... args)
    {
        if(args.length > 0) {
            Bundle params = args[0];

            currentTask = HTTP_TASK_UPLOAD_PHOTO_FINISHED;
            String url = Constant.SERVER + "/smtweb/api2/user/uploadPhoto";
            Pair<String, String> nameAndPassword = UserManager.getInstance().getCurrentUserNameAndPassword();

            ByteBuffer buffer = CreateMultipartByteBuffer(fileByteBuffer, nameAndPassword);

            resultStr = PerformHttpPostRequest(url, buffer);
         }

        return 0L;
    }

    // Perform HTTP Request
    private String PerformHttpPostRequest(String url, ByteBuffer buffer) {
        // Stays null on an IOException, and the caller then posts null as the message object.
        String result = null;
        HttpURLConnection httpcon = null;
        OutputStream os = null;
        BufferedReader br = null;
        try {
            httpcon = (HttpURLConnection) ((HttpURLConnection) new URL(url).openConnection());
            httpcon.setDoOutput(true);
            httpcon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + CONST_BOUNDARY);
            // The whole backing array length equals the bytes written, because the buffer was
            // allocated to exactly the body size.
            httpcon.setRequestProperty("Content-Length", Integer.toString(buffer.array().length));
            httpcon.setRequestProperty("Accept","application/json");
            httpcon.setRequestMethod("POST");
            httpcon.connect();

            //======== Communicate with the server and retrieve the response ========
            os = httpcon.getOutputStream();
            // Writes the backing array rather than the buffer's remaining bytes, so the position
            // left by the puts does not matter.
            os.write(buffer.array());
            os.close();

            // read the response
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line reply is joined without newlines.
            br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();
            result = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the streams again in case an exception skipped the explicit close calls;
            // Closeable.close has no effect on an already closed stream.
            closeQuietly(os);
            closeQuietly(br);
            if (httpcon != null) {
                httpcon.disconnect();
            }
        }

        return result;
    }

    /**
     * Closes c if it is non-null, printing rather than propagating any IOException so that cleanup
     * in finally cannot throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Long result) {
        // Sends even when the request failed, in which case the receiver gets a null object.
        Message completeMessage = DianbaoApplication.mainHandler.obtainMessage(currentTask, resultStr);
        completeMessage.sendToTarget();
    }

    //method to create multipart byte array
    private ByteBuffer CreateMultipartByteBuffer(ByteBuffer fileBuffer, Pair<String, String> nameAndPassword) {
        // Each part starts with "--" plus the boundary. The closing marker adds a trailing "--",
        // and its leading CRLF ends the file data.
        String BOUNDARY_START = "--" + CONST_BOUNDARY + "\r\n";
        String BOUNDARY_END   = "\r\n--" + CONST_BOUNDARY + "--\r\n";
        // Three parts are written in order: email carries the user name, password carries the
        // password, and upload is the file photo.jpg of type image/jpeg, whose bytes follow the
        // blank line.
        String content1 = BOUNDARY_START + "Content-Disposition: form-data; name=\"email\"\r\n\r\n" + nameAndPassword.first + "\r\n"
                + BOUNDARY_START + "Content-Disposition: form-data; name=\"password\"\r\n\r\n" + nameAndPassword.second + "\r\n"
                + BOUNDARY_START +
                "Content-Disposition: form-data; name=\"upload\"; filename=\"photo.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n";
        String content2 = BOUNDARY_END;

        // Capacity is the exact sum of header, file and closing bytes, for example 200 + 5000 + 20
        // = 5220, so the three puts fill it; getBytes uses the same default charset here and in
        // put, so the lengths agree.
        ByteBuffer buffer = ByteBuffer.allocate(content1.getBytes().length + fileBuffer.array().length + content2.getBytes().length);
        buffer.put(content1.getBytes());
        // Copies fileBuffer's remaining bytes and advances its position.
        buffer.put(fileBuffer);
        buffer.put(content2.getBytes());
        return buffer;
    }

}
