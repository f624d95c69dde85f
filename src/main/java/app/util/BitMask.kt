package app.util

/**
 * The bits of one status byte.
 */
class BitMask(val value: Int) {
    /** True when every bit of mask is set in value. */
    fun contains(mask: Int): Boolean = value and mask == mask

    companion object {
        /**
         * The fixed bits of an EscPosMobile status byte (0x26, '&'; bits 4 and 7 are clear). An
         * ESC/POS real-time status byte carries them only in rare error states, a Star status byte
         * never.
         */
        const val MOBILE_STATUS = 0x26
    }
}
