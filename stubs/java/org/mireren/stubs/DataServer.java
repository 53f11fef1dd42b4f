package org.mireren.stubs;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

/**
 * Stand-in for the game's data server, which the installer (com.an1.unpackdata.MainActivity)
 * downloads from: serves a folder (manifest JSON and archives) over HTTP on 127.0.0.1, with byte
 * ranges, through Jetty's ResourceHandler. Run as a program with the folder and the port.
 */
public final class DataServer {
    private DataServer() {}

    /** Serves the folder on 127.0.0.1 at the port and returns the started server. */
    public static Server start(File folder, int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ResourceHandler files = new ResourceHandler() {
            // Read from the folder at each request, so a file rewritten there is served at once.
            @Override
            protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized buffers) {
                return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), buffers);
            }
        };
        files.setBaseResource(ResourceFactory.of(server).newResource(folder.getAbsoluteFile().toPath()));
        files.setDirAllowed(false);
        server.setHandler(files);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Server server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + args[1]);
        server.join();
    }
}
