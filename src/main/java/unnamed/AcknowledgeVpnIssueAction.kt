/*
 * Stores true under the acknowledged_vpn_issue key of the given Settings; nothing here reads or
 * clears it.
 */
package unnamed

import com.russhwolf.settings.Settings

class AcknowledgeVpnIssueAction {
    suspend fun runAcknowledge(editor: Settings) {
        editor.putBoolean("acknowledged_vpn_issue", true)
    }
}
