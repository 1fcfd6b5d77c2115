/*
 * Stand-in for the file service that the app downloads from; it is not part of the app.
 * GET /<rootContentId>/<contentId>/<fileName> answers with FOLDER/<fileName>, 401 when the Basic
 * credentials are not USER and PASSWORD, and 404 for a file that FOLDER does not hold.
 * Run: java stubs/FileServer.java PORT FOLDER USER PASSWORD (port 0 takes a free one).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;

public class FileServer
{
    public static HttpServer start(int port, final File folder, String user, String password) throws IOException
    {
        final String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
        final File base = folder.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String[] path = exchange.getRequestURI().getRawPath().split("/");
                File file = new File(base, URLDecoder.decode(path[path.length - 1], "UTF-8")).getCanonicalFile();
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
                {
                    exchange.sendResponseHeaders(401, -1);
                }
                else if (path.length != 4 || !file.isFile() || !base.equals(file.getParentFile()))
                {
                    exchange.sendResponseHeaders(404, -1);
                }
                else
                {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream body = exchange.getResponseBody())
                    {
                        Files.copy(file.toPath(), body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
        System.out.println("File service stand-in serving " + base + " on port " + server.getAddress().getPort());
        return server;
    }
    
    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
    }
}
