// Stand-in for the product's admin protocol client library (not served by any registry): sends one
// length-delimited AdminMessage to a local port and reads the length-delimited reply.
package cgn.csta.proto.admin;

import AdminMessages.AdminMessagesC.AdminMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class AdminClient {

    private final int port;
    private final int timeoutMs;

    AdminClient(int port, int timeoutMs) {
        this.port = port;
        this.timeoutMs = timeoutMs;
    }

    /** Returns the reply, or null when the peer closed without one; IOException when nothing answers. */
    public AdminMessage sendMessage(AdminMessage message) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            message.writeDelimitedTo(socket.getOutputStream());
            socket.getOutputStream().flush();
            return AdminMessage.parseDelimitedFrom(socket.getInputStream());
        }
    }
}
