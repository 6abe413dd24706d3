/*
 * Classifies the main switch link from the status bitmap in a statistics response.
 * GetMainPbxLinkStatus checks the socket bit first, then whether the layer 2, 4 and 7 bits are all
 * set, then the heartbeat bit, to pick one of four LinkStatus values. A null response gives null.
 */
package cgn.cbadmin.bean;

import AdminMessages.AdminMessagesC;

public class StatusBean {
    public enum LinkStatus {ConnectedAndActive, ConnectedButInactive,ConnectedButHeartbeatMissing ,Disconnected};
    
    //Layer 2 = physical layer + Datalink layer
    static final int PBX_LAYER_2_UP = 0x1;
    static final int PBX_LAYER_4_UP = 0x2;
    static final int MAX_MAPPER_TRACE_ENTRIES = 1000;
    static final int PBX_LAYER_2_4_UP=0x3;		
    static final int PBX_LAYER_7_UP=0x4;
    static final int PBX_LAYER_7_DOWN=0;
    static final int CSTA_LAYER_7_UP=0x8;
    static final int ACSE_LAYER_7_UP = 0x20;
    static final int SOCKET_IS_UP = 0x40;
    static final int HEARTBEAT_NOT_NEEDED = 0x80;

    
    /** Creates a new instance of StatusBean */
    public StatusBean() {
    }
    
    /**
     * The mask is 0x1|0x2|0x4 = 0x7 and all three bits must be set, so 0x47 passes and 0x43 fails
     * because the 0x4 bit is clear.
     */
    private boolean PbxLinkUp(AdminMessagesC.StatsStatusResponse statsStatusRes){
        int PbxLinkStatusBitMap = statsStatusRes.getPbxStatus();
        byte threeLayers = PBX_LAYER_2_UP | PBX_LAYER_4_UP | PBX_LAYER_7_UP;
        return (PbxLinkStatusBitMap & threeLayers) == threeLayers;


    }
    
    public LinkStatus GetMainPbxLinkStatus(AdminMessagesC.StatsStatusResponse statsStatusRes){
        
           if(statsStatusRes == null) 
             return null;
           
           int PbxLinkStatusBitMap = statsStatusRes.getPbxStatus();
           // For example, 0x47 gives ConnectedAndActive, 0xC3 gives ConnectedButInactive and 0x43
           // gives ConnectedButHeartbeatMissing. 0x07 gives Disconnected because the 0x40 bit is
           // clear, whatever the layer bits say.
           if( (PbxLinkStatusBitMap & SOCKET_IS_UP) > 0 ) {
              if (PbxLinkUp(statsStatusRes))
	         return LinkStatus.ConnectedAndActive;
              else if( (PbxLinkStatusBitMap & HEARTBEAT_NOT_NEEDED) > 0 ) 
                 return LinkStatus.ConnectedButInactive;
              else
      	        return LinkStatus.ConnectedButHeartbeatMissing;
           }
           else 
              return LinkStatus.Disconnected;
     }  
}
