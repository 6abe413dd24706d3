// Stand-in host programs (CBStarter, adapter driver, CICA): the shared part, a loopback server
// that answers each length-delimited AdminMessage with the handler's reply.
package standin;

import AdminMessages.AdminMessagesC.AdminMessage;
import AdminMessages.AdminMessagesC.MessageType;
import AdminMessages.AdminMessagesC.ResponseAck;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

abstract class AdminServer {

    abstract AdminMessage handle(AdminMessage request) throws Exception;

    /** Serves on 127.0.0.1:port until the process ends. */
    void serve(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        while (true) {
            final Socket socket = server.accept();
            new Thread(() -> {
                try (Socket s = socket) {
                    AdminMessage request = AdminMessage.parseDelimitedFrom(s.getInputStream());
                    if (request != null) {
                        handle(request).writeDelimitedTo(s.getOutputStream());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /** A reply of the response type that follows the request's type in the protocol. */
    static AdminMessage.Builder reply(AdminMessage request, boolean good) {
        return AdminMessage.newBuilder()
                .setMessageType(MessageType.forNumber(request.getMessageType().getNumber() + 1))
                .setResponseAck(good ? ResponseAck.ACK_GOOD : ResponseAck.ACK_REFUSED);
    }
}
