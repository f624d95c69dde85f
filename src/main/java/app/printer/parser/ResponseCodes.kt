package app.printer.parser

import app.printer.session.StatusResponse

/**
 * One-byte replies of an EscPosMobile printer.
 */
object ResponseCodes {
    /**
     * True for a mobile status byte (MOBILE_STATUS bits set, bits 4 and 7 clear): the printer
     * answered, and what it reports (cover, paper) is a state the user can clear.
     */
    fun isRecoverable(b: Byte): Boolean = StatusResponse.isMobileStatus(b)
}
