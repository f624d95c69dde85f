package app.command

/**
 * Commands of the EscPosMobile print control. The body is DLE EOT 4, answered with one mobile status
 * byte: '&' (0x26) when the paper is fine, '\'' (0x27) at paper near end, other values when the
 * paper is out (see app.util.BitMask.MOBILE_STATUS).
 */
object EpsonEscPosEmulation {
    /** ESC @ (initialize printer). */
    val headerCommands: ByteArray = InitCommands.initialize()

    /** DLE EOT 4 (roll paper status). */
    val bodyCommands: ByteArray = PrintCommands.command(0x04)
}
