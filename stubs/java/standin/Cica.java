// Stand-in for CICA, started by the CBStarter stand-in as distribution/exe/cica (a process named
// cica). It listens on the admin port it is given, answers CICA_CONFIG_CHANGE and SET_CICA_TRACING
// and keeps what it was sent in Logs/cica.log.
package standin;

import AdminMessages.AdminMessagesC.AdminMessage;

import java.io.FileWriter;
import java.io.Writer;

import src.CaUtil;

public class Cica extends AdminServer {

    public static void main(String[] args) throws Exception {
        new Cica().serve(Integer.parseInt(args[0]));
    }

    @Override
    synchronized AdminMessage handle(AdminMessage request) throws Exception {
        switch (request.getMessageType()) {
        case CICA_CONFIG_CHANGE_REQUEST:
        case SET_CICA_TRACING_REQUEST:
            break;
        default:
            return reply(request, false).build();
        }
        try (Writer out = new FileWriter(CaUtil.HOMEDIRECTORY + "Logs/cica.log", true)) {
            out.write(request.toString().replace('\n', ' ') + "\n");
        }
        return reply(request, true).build();
    }
}
