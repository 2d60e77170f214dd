/*
 * Builds one multipart/form-data POST by hand and reports whether the server accepted it. Every
 * entry of params becomes a text part, each path in files becomes a file part named
 * "uploadedfile", and a closing boundary ends the body. The reply is parsed as JSON, and only a
 * "success" field equal to 1 counts as success. Any exception along the way is printed and turned
 * into false, for example a bad URL, an unreadable file, a null map or array, or a reply that is
 * not JSON.
 */
package mobile.siafeson.encuestas20;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts form fields and files to a URL as one multipart/form-data request.
 */
public class HttpFileUploader {

    static final String BOUNDARY = "----EncuestasBoundary";

    String urlString;
    Map<String, String> params;
    String[] files;

    HttpFileUploader(String urlString, Map<String, String> params, String[] files) {
        this.urlString = urlString;
        this.params = params;
        this.files = files;
    }

    /**
     * True when the server answers with success 1.
     */
    public boolean doStart() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // Closing the stream here ends the request body before getResponseCode sends the
            // request and waits for the reply.
            try (DataOutputStream dos = new DataOutputStream(conn.getOutputStream())) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // writeBytes sends only the low byte of each char, so keys and headers go out
                    // one byte per char, while the value below is encoded as UTF-8.
                    dos.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n");
                    dos.write(param.getValue().getBytes("UTF-8"));
                    dos.writeBytes("\r\n");
                }
                // Two paths give two parts, both named "uploadedfile" and told apart only by
                // filename.
                for (String path : files) {
                    File file = new File(path);
                    dos.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + file.getName() + "\"\r\n");
                    dos.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // read returns -1 at end of file, which ends the copy; each chunk is at
                        // most 8192 bytes.
                        for (int n; (n = in.read(buffer)) > 0; ) dos.write(buffer, 0, n);
                    }
                    dos.writeBytes("\r\n");
                }
                dos.writeBytes("--" + BOUNDARY + "--\r\n");
            }
            // Any status other than 200, 201 included, returns false without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                // readLine drops the line breaks, so a reply spread over several lines is joined
                // into one string before parsing.
                for (String line; (line = reader.readLine()) != null; ) sb.append(line);
            }
            // optInt gives 0 when "success" is absent, so a reply of {} returns false.
            return new JSONObject(sb.toString()).optInt("success") == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
