/*
 * Opens an authenticated HTTP GET for one content file and returns its body stream. The base
 * address comes from the system property fileservice.url, with localhost port 8080 as the default.
 * The caller owns the returned stream and must close it.
 */
package com.zalnotec.android.service.file;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

/**
 * Fetches content files from the file service at the system property "fileservice.url".
 */
public class FileServiceClient
{
    private String userName;
    private String password;
    
    public FileServiceClient(String userName, String password)
    {
        this.userName = userName;
        this.password = password;
    }
    
    public InputStream getFile(Long rootContentId, Long contentId, String fileName) throws IOException
    {
        // Example: root 1, content 6 and "long single.mp3" give base + "/1/6/long+single.mp3",
        // because URLEncoder writes a space as "+".
        URL url = new URL(System.getProperty("fileservice.url", "http://localhost:8080") + "/"
            + rootContentId + "/" + contentId + "/" + URLEncoder.encode(fileName, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String credentials = userName + ":" + password;
        // Basic authentication: the Base64 of "userName:password" in UTF-8.
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
        // Sends the request. Any status other than 200, including 206 or 304, disconnects and
        // fails with that status.
        int status = connection.getResponseCode();
        if (status != 200)
        {
            connection.disconnect();
            throw new IOException("The file service answered " + status + " for " + fileName);
        }
        return connection.getInputStream();
    }
}
