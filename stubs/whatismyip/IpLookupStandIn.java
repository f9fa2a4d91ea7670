/*
 * Stand-in for the public-IP lookup site https://www.whatismyip.com.tw/, which these machines can't
 * reach; LogActivity's code and URL stay unchanged. It is an HTTPS proxy on 127.0.0.1: the JVM's
 * https.proxyHost/https.proxyPort send it a CONNECT, it then serves TLS for the requested host with
 * the certificate that make-cert.sh made, and answers the request with a page that holds the
 * caller's own address, taken from the connection, in quotes, as the site does.
 */
package whatismyip;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class IpLookupStandIn implements Closeable {

    private final ServerSocket server;
    private final SSLSocketFactory tls;

    /** Listens on 127.0.0.1:port, serving the key and certificate in the PKCS12 file keyStore. */
    public IpLookupStandIn(int port, String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "ip-lookup-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException closed) {
                return;
            }
            new Thread(() -> serve(socket)).start();
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            // "CONNECT www.whatismyip.com.tw:443 HTTP/1.1"
            String target = readHead(socket.getInputStream()).split(" ")[1];
            String host = target.substring(0, target.lastIndexOf(':'));
            OutputStream plain = socket.getOutputStream();
            plain.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            plain.flush();

            SSLSocket secure = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), true);
            secure.setUseClientMode(false);
            readHead(secure.getInputStream());
            byte[] body = ("<html><body><script>var ip = \"" + socket.getInetAddress().getHostAddress()
                    + "\";</script></body></html>").getBytes(StandardCharsets.UTF_8);
            OutputStream out = secure.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // The caller hung up or sent no request line: nothing to answer.
        }
    }

    /** Reads a request head up to its blank line and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int lastFour = 0;
        int b;
        while ((b = in.read()) != -1) {
            head.append((char) b);
            lastFour = lastFour << 8 | b;
            if (lastFour == 0x0d0a0d0a) {
                return head.substring(0, head.indexOf("\r\n"));
            }
        }
        throw new IOException("connection closed before the request head ended");
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
