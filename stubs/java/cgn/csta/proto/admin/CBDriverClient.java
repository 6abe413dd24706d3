// Stand-in for the product's CBDriver client: talks to an adapter driver on its admin port.
package cgn.csta.proto.admin;

public class CBDriverClient extends AdminClient {

    public CBDriverClient(int port) {
        this(port, 30000);
    }

    public CBDriverClient(int port, int timeoutMs) {
        super(port, timeoutMs);
    }
}
