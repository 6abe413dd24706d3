// Stand-in for the product's CBStarter client: talks to the CBStarter on the port of the system
// property cbstarter.port (default 8600).
package cgn.csta.proto.admin;

public class CBStarterClient extends AdminClient {

    public CBStarterClient() {
        super(Integer.getInteger("cbstarter.port", 8600), 30000);
    }
}
