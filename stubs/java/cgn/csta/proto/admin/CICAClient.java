// Stand-in for the product's CICA client: talks to CICA on its admin port.
package cgn.csta.proto.admin;

public class CICAClient extends AdminClient {

    public CICAClient(int port) {
        super(port, 30000);
    }
}
