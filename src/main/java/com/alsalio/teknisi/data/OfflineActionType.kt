/*
 * Strings stored in a queue item's action field name each kind of offline action, and the set
 * below collects all seven.
 */
package com.alsalio.teknisi.data

object OfflineActionType {
    const val RegistrationDraftSave = "registration_draft_save"
    const val RegistrationSubmitHelpdesk = "registration_submit_helpdesk"
    const val WorkLogSave = "work_log_save"
    const val FieldWorkUpdate = "field_work_update"
    const val TicketUpdate = "ticket_update"
    const val InventoryConsume = "inventory_consume"
    const val InventoryReturn = "inventory_return"

    /**
     * A string outside this set matches none of the constants above.
     */
    val supported = setOf(
        RegistrationDraftSave,
        RegistrationSubmitHelpdesk,
        WorkLogSave,
        FieldWorkUpdate,
        TicketUpdate,
        InventoryConsume,
        InventoryReturn
    )
}
