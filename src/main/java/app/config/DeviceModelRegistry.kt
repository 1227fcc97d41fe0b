/*
 * Holds a fixed table of SdkContext entries and answers lookups against it by readIdentifier or by
 * readCustomerName. The table and both index maps are built lazily, on the first lookup that needs
 * them, and are never changed afterwards.
 */
package app.config

/**
 * Registry of the known models, looked up by identifier or by name.
 */
object DeviceModelRegistry {
    /**
     * Built once on first access; lookups never read this array directly, only the maps derived
     * from it.
     */
    private val models by lazy {
        arrayOf(
            SdkContext("G7siPpWI69ahJTVC2rYW9TCrUd54fiIb", "GS1", null, 2, true, null),
            SdkContext("VeaB6Ew3eXRN5bDS1MCEfJNiJzrCCDqs", "CANNON", null, null, false, null),
            SdkContext("SkakyeTXRd2mBhkM3mF12Qijuy6cms7i", "EAORON", 250, 5, false, null),
            SdkContext("R9r33L9HnaXd4JQWS3RSgb2ed4VBgsiF", "MYKKM", 244, 7, false, null),
            SdkContext("DYmbDtW57LawYXGH5pmXasUk7sZPUudX", "SCAN2A", null, 6, false, null),
            SdkContext("ELq9hV593HZv2Vaiqg37CCvrgKDTuTYu", "CTF", null, 9, true, 267),
            SdkContext("Eskf7DVfRK4iPYdPgGWAyEGs9UFuhwpx", "JKDM4u", 461, 11, true, null),
            SdkContext("", "Excalibur", null, 0, false, null)
        )
    }
    /**
     * associateBy keeps the last entry when two share a key, so a repeated identifier would hide
     * the earlier entry.
     */
    private val modelsByIdentifier by lazy {
        models.associateBy { it.readIdentifier }
    }
    private val modelsByName by lazy {
        models.associateBy { it.readCustomerName }
    }

    /**
     * Exact, case-sensitive match; an unknown identifier gives null.
     */
    fun findByIdentifier(identifier: String): SdkContext? {
        return modelsByIdentifier[identifier]
    }

    /**
     * Same rules as findByIdentifier, applied to the name key.
     */
    fun findByName(name: String): SdkContext? {
        return modelsByName[name]
    }

}
