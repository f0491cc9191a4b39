/*
 * Wraps the Windows Filtering Platform client library in Kotlin through JNA. It defines constants,
 * GUID keys and Structure classes whose field orders follow the native records. The Fwpuclnt
 * functions take those structures, and they all need a handle opened with FwpmEngineOpen0. A
 * caller builds a GUID with guid(), copies keys into structures with byValue(), keeps the memory
 * from uint64Value alive in its holder list, and then calls the native add or delete functions.
 * Memory that these functions hand back through out-pointers is released with FwpmFreeMemory0.
 */
package xyz.obnorel.client.desktop.platform

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.W32APIOptions

/**
 * Минимальная обёртка над Windows Filtering Platform (fwpuclnt.dll).
 */
object Wfp {

    /**
     * Because the load is lazy, the DLL is loaded the first time lib is read, not when Wfp is
     * initialised. A missing or failing library therefore throws at that first use.
     */
    val lib: Fwpuclnt by lazy { Native.load("fwpuclnt", Fwpuclnt::class.java, W32APIOptions.DEFAULT_OPTIONS) }

    // Коды возврата WFP (FWP_E_*).
    const val ERROR_SUCCESS: Int = 0
    /**
     * These hex literals exceed Int.MAX_VALUE, so Kotlin types them as Long. toInt() keeps the low
     * 32 bits and yields the negative Int that the native functions return as their status.
     */
    const val FWP_E_FILTER_NOT_FOUND: Int = 0x80320003.toInt()
    const val FWP_E_SUBLAYER_NOT_FOUND: Int = 0x80320007.toInt()
    const val FWP_E_PROVIDER_NOT_FOUND: Int = 0x80320005.toInt()
    const val FWP_E_ALREADY_EXISTS: Int = 0x80320009.toInt()

    const val FWP_ACTION_PERMIT: Int = 0x00001002
    const val FWP_ACTION_BLOCK: Int = 0x00001001

    /**
     * 0xFFFFFFFF.toInt() is -1.
     */
    const val RPC_C_AUTHN_DEFAULT: Int = 0xFFFFFFFF.toInt()

    // FWP_MATCH_TYPE: из всех видов сравнения нужно только "точное равенство".
    const val FWP_MATCH_EQUAL: Int = 0

    // Используемые значения FWP_DATA_TYPE.
    const val FWP_EMPTY: Int = 0
    /**
     * These values go into Value.type to tell the native side how to read Value.value.
     */
    const val FWP_UINT8: Int = 1
    const val FWP_UINT16: Int = 2
    const val FWP_UINT32: Int = 3
    const val FWP_UINT64: Int = 4
    const val FWP_V4_ADDR_MASK: Int = 0x100
    const val FWP_V6_ADDR_MASK: Int = 0x101
    const val FWP_BYTE_BLOB_TYPE: Int = 12

    /**
     * Parses text into a GUID. The first 8 hex digits go to data1, the next 4 to data2, the next 4
     * to data3, and the last 16 become eight bytes of data4. Only the length is checked, so a
     * non-hex character throws NumberFormatException from toLong or toInt.
     */
    fun guid(text: String): GUID {
        // Удаление дефисов, разбор 32 hex-символов.
        val hex = text.replace("-", "")
        require(hex.length == 32) { "GUID должен быть из 32 шестнадцатеричных цифр: $text" }
        val g = GUID()
        // The value is parsed as Long first because 8 hex digits can exceed Int range. For
        // example, "ffffffff" becomes 4294967295L, and toInt() turns it into -1.
        g.data1 = hex.substring(0, 8).toLong(16).toInt()
        // Four digits can exceed Short range, so they are narrowed by wrapping. For example,
        // "ffff" becomes 65535, which toShort() turns into -1.
        g.data2 = hex.substring(8, 12).toLong(16).toInt().toShort()
        g.data3 = hex.substring(12, 16).toLong(16).toInt().toShort()
        for (i in 0 until 8) {
            // Each pair of digits gives 0..255, which toByte() wraps. For example, "ff" becomes
            // -1.
            g.data4[i] = hex.substring(16 + i * 2, 18 + i * 2).toInt(16).toByte()
        }
        return g
    }

    // Ключи слоёв ALE для исходящих соединений.
    val LAYER_ALE_AUTH_CONNECT_V4: GUID = guid("c38d57d1-05a7-4c33-904f-7fbceee60e82")
    val LAYER_ALE_AUTH_CONNECT_V6: GUID = guid("4a72393b-319f-44bc-84c3-ba54dcb3b6b4")

    // Ключи полей условий фильтров.
    val CONDITION_ALE_APP_ID: GUID = guid("d78e1e87-8644-4ea5-9437-d809ecefc971")
    val CONDITION_IP_LOCAL_INTERFACE: GUID = guid("4cd62a49-59c3-4969-b7f3-bda5d32890a4")
    val CONDITION_IP_REMOTE_ADDRESS: GUID = guid("b235ae9a-1d64-49b8-a44c-5ff3d9095045")

    // Собственные ключи провайдера и подслоя.
    val PROVIDER_KEY: GUID = guid("8f0c1a52-6f3c-4f2a-9a7f-0d21c2c9b101")
    val SUBLAYER_KEY: GUID = guid("8f0c1a52-6f3c-4f2a-9a7f-0d21c2c9b102")

    // Память под 64-битное значение кладётся в holder, чтобы её не собрал GC,
    // пока структура используется нативным кодом.
    fun uint64Value(holder: MutableList<Memory>, v: Long): Value.ByValue {
        val mem = Memory(8)
        mem.setLong(0, v)
        holder.add(mem)
        val value = Value.ByValue()
        value.type = FWP_UINT64
        value.value = mem
        return value
    }

    /**
     * The layout is 4 + 2 + 2 + 8 bytes, which makes 16 bytes, matching the native GUID.
     */
    @Structure.FieldOrder("data1", "data2", "data3", "data4")
    open class GUID : Structure() {
        @JvmField var data1: Int = 0
        @JvmField var data2: Short = 0
        @JvmField var data3: Short = 0
        @JvmField var data4: ByteArray = ByteArray(8)

        class ByValue : GUID(), Structure.ByValue

        /**
         * data4 is copied, so later changes to this GUID do not reach the copy embedded in a
         * Filter, SubLayer or Provider.
         */
        fun byValue(): ByValue {
            val v = ByValue()
            v.data1 = data1
            v.data2 = data2
            v.data3 = data3
            v.data4 = data4.copyOf(data4.size)
            return v
        }
    }

    @Structure.FieldOrder("name", "description")
    open class DisplayData : Structure() {
        @JvmField var name: WString? = null
        @JvmField var description: WString? = null

        class ByValue : DisplayData(), Structure.ByValue
    }

    /**
     * On 64-bit the layout is 4 bytes of type, 4 bytes of padding and an 8-byte value slot, 16
     * bytes in all.
     */
    @Structure.FieldOrder("type", "padding", "value")
    open class Value : Structure() {
        @JvmField var type: Int = 0
        @JvmField var padding: Int = 0
        @JvmField var value: Pointer? = null

        class ByValue : Value(), Structure.ByValue

        /**
         * Only the pointer is copied, not the memory it points to, so whoever owns that memory
         * must keep it alive. padding stays 0.
         */
        fun asByValue(): ByValue {
            val v = ByValue()
            v.type = type
            v.value = value
            return v
        }
    }

    @Structure.FieldOrder("size", "data")
    open class ByteBlob : Structure() {
        @JvmField var size: Int = 0
        @JvmField var data: Pointer? = null

        class ByValue : ByteBlob(), Structure.ByValue
        /**
         * Use ByValue where the blob is embedded inline in another structure. Use ByReference
         * where a field or argument expects a pointer to a blob.
         */
        class ByReference : ByteBlob(), Structure.ByReference
    }

    // Тип действия и GUID, следующий за ним.
    @Structure.FieldOrder("type", "filterType")
    open class Action : Structure() {
        /**
         * The action defaults to block, so a filter permits traffic only if the caller sets type
         * to FWP_ACTION_PERMIT.
         */
        @JvmField var type: Int = FWP_ACTION_BLOCK
        @JvmField var filterType: GUID.ByValue = GUID.ByValue()

        class ByValue : Action(), Structure.ByValue
    }

    @Structure.FieldOrder(
        "filterKey", "displayData", "flags", "providerKeyPad", "providerKey", "providerData",
        "layerKey", "subLayerKey", "weight", "numFilterConditions", "conditionsPad",
        "filterCondition", "action", "rawContext", "rawContextPad", "reserved", "filterId", "effectiveWeight",
    )
    /**
     * This is the record passed to FwpmFilterAdd0. The engine returns the new filter id through
     * that call's id argument.
     */
    open class Filter : Structure() {
        @JvmField var filterKey: GUID.ByValue = GUID.ByValue()
        @JvmField var displayData: DisplayData.ByValue = DisplayData.ByValue()
        @JvmField var flags: Int = 0
        @JvmField var providerKeyPad: Int = 0   // pad для единой Pointer на x64
        /**
         * A null pointer means the filter has no provider. Otherwise it must point to a 16-byte
         * GUID that stays allocated during the call.
         */
        @JvmField var providerKey: Pointer? = null
        @JvmField var providerData: ByteBlob.ByValue = ByteBlob.ByValue()
        @JvmField var layerKey: GUID.ByValue = GUID.ByValue()
        @JvmField var subLayerKey: GUID.ByValue = GUID.ByValue()
        /**
         * uint64Value can supply this weight. The Value.ByValue default has type FWP_EMPTY.
         */
        @JvmField var weight: Value.ByValue = Value.ByValue()
        @JvmField var numFilterConditions: Int = 0
        @JvmField var conditionsPad: Int = 0    // pad для единой Pointer на x64
        /**
         * This must point to numFilterConditions consecutive FilterCondition records, which the
         * caller keeps allocated until FwpmFilterAdd0 returns.
         */
        @JvmField var filterCondition: Pointer? = null
        @JvmField var action: Action.ByValue = Action.ByValue()
        @JvmField var rawContext: Long = 0
        @JvmField var rawContextPad: Long = 0   // union с GUID providerContextKey — 16 байт, не 8
        @JvmField var reserved: Pointer? = null
        @JvmField var filterId: Long = 0
        @JvmField var effectiveWeight: Value.ByValue = Value.ByValue()
    }

    /**
     * The layout is 16 + 4 + 4 + 16 bytes, which makes 40 bytes per condition in the array that
     * Filter.filterCondition points to.
     */
    @Structure.FieldOrder("fieldKey", "matchType", "padding", "conditionValue")
    open class FilterCondition : Structure() {
        @JvmField var fieldKey: GUID.ByValue = GUID.ByValue()
        @JvmField var matchType: Int = FWP_MATCH_EQUAL
        @JvmField var padding: Int = 0
        @JvmField var conditionValue: Value.ByValue = Value.ByValue()
    }

    /**
     * This is the record passed to FwpmProviderAdd0. serviceName may stay null.
     */
    @Structure.FieldOrder("providerKey", "displayData", "flags", "providerDataPad", "providerData", "serviceName")
    open class Provider : Structure() {
        @JvmField var providerKey: GUID.ByValue = GUID.ByValue()
        @JvmField var displayData: DisplayData.ByValue = DisplayData.ByValue()
        @JvmField var flags: Int = 0
        @JvmField var providerDataPad: Int = 0  // pad для единой Pointer на x64
        @JvmField var providerData: ByteBlob.ByValue = ByteBlob.ByValue()
        @JvmField var serviceName: WString? = null
    }

    @Structure.FieldOrder(
        "subLayerKey", "displayData", "flags", "providerKeyPad", "providerKey", "providerData",
        "weight", "weightPad",
    )
    open class SubLayer : Structure() {
        @JvmField var subLayerKey: GUID.ByValue = GUID.ByValue()
        @JvmField var displayData: DisplayData.ByValue = DisplayData.ByValue()
        @JvmField var flags: Int = 0
        @JvmField var providerKeyPad: Int = 0   // pad для единой Pointer на x64
        @JvmField var providerKey: Pointer? = null
        @JvmField var providerData: ByteBlob.ByValue = ByteBlob.ByValue()
        @JvmField var weight: Short = 0
        /**
         * On 64-bit the fields add up to 16 + 16 + 4 + 4 + 8 + 16 + 2 + 6, which is 72 bytes. The
         * 6 padding bytes round the record to a multiple of 8.
         */
        @JvmField var weightPad: ByteArray = ByteArray(6)
    }

    /**
     * Every Int result is a status code to compare with ERROR_SUCCESS and the FWP_E_* constants.
     * Changes made between FwpmTransactionBegin0 and Commit0 are applied together, and Abort0
     * discards them.
     */
    interface Fwpuclnt : Library {
        /**
         * On success, engineHandle receives the handle that every other call here takes.
         * FwpmEngineClose0 must release it.
         */
        fun FwpmEngineOpen0(
            serverName: WString?,   // null = локальный
            authnService: Int,
            authIdentity: Pointer?,
            session: Pointer?,
            engineHandle: PointerByReference,
        ): Int

        fun FwpmEngineClose0(engineHandle: Pointer): Int

        fun FwpmTransactionBegin0(engineHandle: Pointer, flags: Int): Int

        fun FwpmTransactionCommit0(engineHandle: Pointer): Int

        fun FwpmTransactionAbort0(engineHandle: Pointer): Int

        fun FwpmProviderAdd0(engineHandle: Pointer, provider: Provider, sd: Pointer?): Int

        /**
         * JNA passes a plain Structure argument as a pointer, which is what these by-key functions
         * expect.
         */
        fun FwpmProviderDeleteByKey0(engineHandle: Pointer, key: GUID): Int

        fun FwpmSubLayerAdd0(engineHandle: Pointer, subLayer: SubLayer, sd: Pointer?): Int

        fun FwpmSubLayerDeleteByKey0(engineHandle: Pointer, key: GUID): Int

        fun FwpmFilterAdd0(
            engineHandle: Pointer,
            filter: Filter,
            sd: Pointer?,
            id: LongByReference?,
        ): Int

        fun FwpmFilterDeleteById0(engineHandle: Pointer, id: Long): Int

        fun FwpmFilterDeleteByKey0(engineHandle: Pointer, key: GUID): Int

        /**
         * The returned subLayer belongs to WFP and is freed with FwpmFreeMemory0.
         */
        fun FwpmSubLayerGetByKey0(
            engineHandle: Pointer,
            key: GUID,
            subLayer: PointerByReference, // out
        ): Int

        /**
         * The enum handle must be released with FwpmFilterDestroyEnumHandle0 on the same engine
         * handle.
         */
        fun FwpmFilterCreateEnumHandle0(
            engineHandle: Pointer,
            template: Pointer?,
            enumHandle: PointerByReference,
        ): Int

        /**
         * entries receives an array of numEntriesReturned pointers to native filter records. The
         * array is freed with FwpmFreeMemory0.
         */
        fun FwpmFilterEnum0(
            engineHandle: Pointer,
            enumHandle: Pointer,
            numEntriesRequested: Int,
            entries: PointerByReference, // out
            numEntriesReturned: IntByReference,
        ): Int

        fun FwpmFilterDestroyEnumHandle0(engineHandle: Pointer, enumHandle: Pointer): Int

        /**
         * appId receives a native byte blob that can be read as ByteBlob. It is freed with
         * FwpmFreeMemory0.
         */
        fun FwpmGetAppIdFromFileName0(fileName: WString, appId: PointerByReference): Int

        /**
         * The argument is the address of the pointer to free, not the pointer itself, so pass the
         * same PointerByReference the out-call filled.
         */
        fun FwpmFreeMemory0(p: PointerByReference)
    }
}
