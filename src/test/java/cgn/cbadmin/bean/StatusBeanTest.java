/*
 * Checks StatusBean.GetMainPbxLinkStatus through a helper that builds a StatsStatusResponse with
 * only pbxStatus set. Four pbxStatus values map to four different LinkStatus results, and a null
 * response yields null instead of an exception.
 */
package cgn.cbadmin.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import AdminMessages.AdminMessagesC;

import org.junit.Test;

public class StatusBeanTest {

	private StatusBean.LinkStatus status(int pbxStatus) {
		return new StatusBean().GetMainPbxLinkStatus(AdminMessagesC.StatsStatusResponse.newBuilder().setPbxStatus(pbxStatus).build());
	}

	@Test
	public void mainPbxLinkStatusFollowsTheBits() {
		assertEquals(StatusBean.LinkStatus.ConnectedAndActive, status(0x47));
		assertEquals(StatusBean.LinkStatus.ConnectedButInactive, status(0xC1));
		assertEquals(StatusBean.LinkStatus.ConnectedButHeartbeatMissing, status(0x43));
		assertEquals(StatusBean.LinkStatus.Disconnected, status(0x87));
		assertNull(new StatusBean().GetMainPbxLinkStatus(null));
	}
}
