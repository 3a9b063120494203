package unnamed

import z2.a_2

class AcknowledgeVpnIssueAction {
    suspend fun runAcknowledge(editor: a_2) {
        // Stores true under this key, and nothing in this class clears it.
        editor.d("acknowledged_vpn_issue", true)
    }
}
