/*
 * Installs and removes Windows Filtering Platform filters at the IPv4 and IPv6 ALE connect layers,
 * all under one provider and one sublayer. Together they block outbound connections except from
 * listed executables, through the tunnel adapter, or to local address ranges. Each public call
 * runs under one lock and opens its own engine session through withEngine. engage and release make
 * their changes in a single transaction that is aborted if anything throws. Filters get sequential
 * keys from filterKey, so deleteFilters can find a previous engage's filters without storing them,
 * and appliedLuid records the tunnel LUID they were built for.
 */
package xyz.obnorel.client.desktop.platform

import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import java.net.InetAddress
import java.nio.file.Path

/**
 * Kill-switch через Windows Filtering Platform с привязкой к приложению
 * (AppID), без правил брандмауэра.
 *
 * На уровне ALE_AUTH_CONNECT разрешено только то, что идёт от процессов
 * OpenDoor (по AppID), в адаптер туннеля или в локальную сеть; остальное
 * блокируется.
 */
@Suppress("TooManyFunctions")
class WfpKillSwitch(
    /** Пути исполняемых файлов наших процессов; каждый получает явное разрешение. */
    private val appPaths: () -> List<Path>,
    private val tunnelLuid: () -> Long?,
    private val log: (String) -> Unit = {},
    /**
     * Какие удалённые префиксы закрываем. null — блокируется весь трафик
     * за пределами разрешённых приложений; иначе — только перечисленные
     * IPv4-префиксы.
     */
    private val blockedRemote: List<Pair<String, Int>>? = null,
) {
    // Serializes engaged, engage, release and both refresh methods; because synchronized is
    // reentrant, the refresh methods can call engaged and engage while already holding it.
    private val lock = Any()

    /** LUID адаптера туннеля, под который собраны текущие фильтры. */
    @Volatile
    private var appliedLuid: Long? = null

    // The index becomes two lowercase hex digits after a fixed prefix, so index 0 gives suffix
    // "00" and index 26 gives "1a"; the suffix stays two digits only for indexes up to 255.
    private fun filterKey(index: Int): Wfp.GUID =
        Wfp.guid("8f0c1a52-6f3c-4f2a-9a7f-0d21c2c9b2" + index.toString(16).padStart(2, '0'))

    /** Проверяет, установлен ли наш подслой WFP. */
    fun engaged(): Boolean = synchronized(lock) {
        // Returns false both when the sublayer lookup fails and when opening the engine throws,
        // because getOrElse turns any failure into false.
        withEngine { engine ->
            val outSubLayer = PointerByReference()
            val sublayerKey = Wfp.SUBLAYER_KEY
            // write() copies the GUID's fields into its native memory before the pointer is passed
            // to the native call.
            sublayerKey.write()
            val rc = Wfp.lib.FwpmSubLayerGetByKey0(engine, sublayerKey, outSubLayer)
            if (rc == 0) {
                // The fetched sublayer only proves presence, so it is freed at once and a failure
                // to free is ignored.
                runCatching { Wfp.lib.FwpmFreeMemory0(outSubLayer) }
                true
            } else {
                false
            }
        }.getOrElse { false }
    }

    /** Ставит (или пересобирает) все фильтры одной транзакцией. */
    fun engage(): Result<Unit> = synchronized(lock) {
        withEngine { engine ->
            val paths = appPaths().map { it.toAbsolutePath().toString() }.distinct()
            if (paths.isEmpty()) error("не известен ни один наш процесс — запрет отрезал бы и туннель")
            // Read once, before the transaction starts; null means no tunnel-adapter permit filter
            // is added, and the log shows "нет".
            val luid = tunnelLuid()

            // Holds every native Memory block that the filter structures point to, so those blocks
            // stay referenced until after commit or abort.
            val memory = ArrayList<Memory>()
            // Paths for which Windows gives no AppID are dropped; only the remaining ones get
            // permit filters, and the log counts only these.
            val appIds = paths.mapNotNull { path -> appIdBlob(path)?.let { path to it } }
            if (appIds.isEmpty()) error("не удалось получить идентификатор ни для одного нашего процесса")

            try {
                // Provider and sublayer must exist before filters reference them, and the old
                // filters are deleted first so addFilters can reuse keys starting from index 0.
                begin(engine)
                try {
                    ensureProvider(engine)
                    ensureSubLayer(engine)
                    deleteFilters(engine)
                    addFilters(engine, appIds.map { it.second }, memory, luid)
                    commit(engine)
                } catch (e: Throwable) {
                    // Errors from the abort itself are ignored so that the original exception is
                    // the one rethrown.
                    runCatching { Wfp.lib.FwpmTransactionAbort0(engine) }
                    throw e
                }
            } finally {
                // AppID blobs are freed whether the transaction committed or was aborted, once
                // FwpmFilterAdd0 no longer needs them.
                appIds.forEach { freeAppId(it.second) }
                memory.clear()
            }

            // Updated only after a successful commit, so a failed engage keeps the previous value.
            appliedLuid = luid
            log(
                "защита от утечки (WFP) включена: разрешено процессов=${appIds.size} " +
                    "(${appIds.joinToString { it.first.substringAfterLast('\\') }}), " +
                    "туннель=${luid?.let { "luid=$it" } ?: "нет"}",
            )
        }
    }

    /** Снимает фильтры, подслой и поставщика одной транзакцией. */
    fun release(): Result<Unit> = synchronized(lock) {
        withEngine { engine ->
            begin(engine)
            // ok becomes true only after commit, so the catch never aborts a transaction that has
            // already committed.
            var ok = false
            var sublayerRc = 0
            try {
                deleteFilters(engine)
                // Sublayer and provider failures are only logged, not thrown, so commit still runs
                // and the filter deletions take effect.
                val rc = Wfp.lib.FwpmSubLayerDeleteByKey0(engine, Wfp.SUBLAYER_KEY.also { it.write() })
                // 0x80320007 — FWP_E_SUBLAYER_NOT_FOUND
                if (rc != 0 && rc != Wfp.FWP_E_SUBLAYER_NOT_FOUND) {
                    log("подслой WFP не удалён: 0x${rc.toUInt().toString(16)}")
                }
                val rcp = Wfp.lib.FwpmProviderDeleteByKey0(engine, Wfp.PROVIDER_KEY.also { it.write() })
                // 0x80320005 — FWP_E_PROVIDER_NOT_FOUND
                if (rcp != 0 && rcp != Wfp.FWP_E_PROVIDER_NOT_FOUND) {
                    log("поставщик WFP не удалён: 0x${rcp.toUInt().toString(16)}")
                }
                commit(engine)
                ok = true
                // Kept so the final message can tell "nothing was installed" (sublayer not found)
                // apart from full and partial removal.
                sublayerRc = rc
            } catch (e: Throwable) {
                if (!ok) runCatching { Wfp.lib.FwpmTransactionAbort0(engine) }
                throw e
            }
            appliedLuid = null
            log(
                when (sublayerRc) {
                    Wfp.FWP_E_SUBLAYER_NOT_FOUND -> "защита от утечки (WFP): снимать нечего"
                    0 -> "защита от утечки (WFP) снята"
                    else -> "защита от утечки (WFP) снята не полностью: подслой не удалён"
                },
            )
        }
    }

    /** Открывает сессию WFP, выполняет [block] и всегда закрывает сессию. */
    private fun <T> withEngine(block: (Pointer) -> T): Result<T> = runCatching {
        val handle = PointerByReference()
        // Opens a local engine session with default authentication and no session settings; a
        // non-zero code becomes an exception that withEngine returns as a failed Result.
        val openRc = Wfp.lib.FwpmEngineOpen0(null, Wfp.RPC_C_AUTHN_DEFAULT, null, null, handle)
        if (openRc != 0) error("FwpmEngineOpen0 = 0x${openRc.toUInt().toString(16)}")
        val engine = handle.value
        // The session is closed even if block throws, and close errors are swallowed so they
        // cannot replace block's result.
        try { block(engine) } finally {
            runCatching { Wfp.lib.FwpmEngineClose0(engine) }
        }
    }

    private fun begin(engine: Pointer) {
        // Flags 0 requests a read-write transaction, which the deletes and adds need.
        val rc = Wfp.lib.FwpmTransactionBegin0(engine, 0)
        if (rc != 0) error("FwpmTransactionBegin0 = 0x${rc.toUInt().toString(16)}")
    }

    private fun commit(engine: Pointer) {
        val rc = Wfp.lib.FwpmTransactionCommit0(engine)
        if (rc != 0) error("FwpmTransactionCommit0 = 0x${rc.toUInt().toString(16)}")
    }

    private fun ensureProvider(engine: Pointer) {
        val provider = Wfp.Provider().apply {
            providerKey = Wfp.PROVIDER_KEY.byValue()
            displayData.name = WString(PROVIDER_NAME)
            displayData.description = WString(PROVIDER_DESCRIPTION)
        }
        // An existing provider is tolerated, so repeated engage calls succeed without removing it
        // first.
        val rc = Wfp.lib.FwpmProviderAdd0(engine, provider, null)
        // 0x80320009 — FWP_E_ALREADY_EXISTS
        if (rc != 0 && rc != Wfp.FWP_E_ALREADY_EXISTS) {
            error("FwpmProviderAdd0 = 0x${rc.toUInt().toString(16)}")
        }
    }

    // The sublayer shares the provider's display name and description, and its key ties the
    // filters to it through subLayerKey.
    private fun subLayerStruct(): Wfp.SubLayer =
        Wfp.SubLayer().apply {
            subLayerKey = Wfp.SUBLAYER_KEY.byValue()
            displayData.name = WString(PROVIDER_NAME)
            displayData.description = WString(PROVIDER_DESCRIPTION)
            // Максимальный вес подслоя.
            weight = -1
        }

    private fun ensureSubLayer(engine: Pointer) {
        val rc = Wfp.lib.FwpmSubLayerAdd0(engine, subLayerStruct(), null)
        // 0x80320009 — FWP_E_ALREADY_EXISTS
        if (rc != 0 && rc != Wfp.FWP_E_ALREADY_EXISTS) {
            error("FwpmSubLayerAdd0 = 0x${rc.toUInt().toString(16)}")
        }
    }

    /** Снимает все наши фильтры по ключам 0 until [FILTER_COUNT] и дальше, пока ключи находятся
     *  (больше процессов или запрещённых префиксов); «фильтр не найден» ошибкой не считается. */
    private fun deleteFilters(engine: Pointer) {
        // With FILTER_COUNT = 2 * (6 + 7) = 26, keys 0 to 25 are always tried. After that, the
        // first non-zero result of any kind ends the loop. For example, if key 26 exists and key
        // 27 does not, the loop stops after trying 27.
        var i = 0
        while (true) {
            val key = filterKey(i)
            key.write()
            val rc = Wfp.lib.FwpmFilterDeleteByKey0(engine, key)
            // 0x80320003 — FWP_E_FILTER_NOT_FOUND
            if (rc != 0 && rc != Wfp.FWP_E_FILTER_NOT_FOUND) {
                log("фильтр $i не снят: 0x${rc.toUInt().toString(16)}")
            }
            if (i >= FILTER_COUNT && rc != 0) break
            i++
        }
    }

    /**
     * Пересобирает фильтры, если защита включена, а адаптер туннеля
     * сменился. Возвращает true, если пересборка удалась.
     */
    fun refreshIfAdapterChanged(): Boolean {
        // The LUID is read before the lock is taken, then compared under the lock with the one the
        // filters were built for.
        val current = tunnelLuid()
        return synchronized(lock) {
            // Example: engaged, appliedLuid 5, current null gives true, so the rebuild removes the
            // tunnel permit filter.
            if (!needsRefresh(engaged(), appliedLuid, current)) return@synchronized false
            log(
                "адаптер туннеля сменился (было ${appliedLuid ?: "нет"}, " +
                    "стало ${current ?: "нет"}) — пересобираю фильтры",
            )
            // Only success is reported; the failure inside engage's Result is discarded here.
            engage().isSuccess
        }
    }

    /** Пересобирает фильтры, если защита включена; иначе null. */
    fun reengageIfEngaged(): Result<Unit>? = synchronized(lock) {
        // null separates "protection was off, nothing done" from a failed or successful rebuild.
        if (engaged()) engage() else null
    }

    private fun addFilters(
        engine: Pointer,
        appIds: List<PointerByReference>,
        memory: MutableList<Memory>,
        luid: Long?,
    ) {
        // One counter for both layers: the IPv4 filters take the first keys and the IPv6 filters
        // continue from there, so keys stay contiguous from 0.
        var index = 0

        fun add(filter: Wfp.Filter) {
            filter.filterKey = filterKey(index).byValue()
            val rc = Wfp.lib.FwpmFilterAdd0(engine, filter, null, null)
            if (rc != 0) error("FwpmFilterAdd0[$index] = 0x${rc.toUInt().toString(16)}")
            index++
        }

        // 0x1001 — FWP_ACTION_BLOCK, 0x1002 — FWP_ACTION_PERMIT
        for (v6 in listOf(false, true)) {
            // Example with blockedRemote null, two AppIDs and a LUID: IPv4 gets 1 block + 2 app +
            // 1 tunnel + 7 local = 11 filters, IPv6 gets 1 + 2 + 1 + 3 = 7, for keys 0 to 17.
            val layer = if (v6) Wfp.LAYER_ALE_AUTH_CONNECT_V6 else Wfp.LAYER_ALE_AUTH_CONNECT_V4
            val scope = blockedRemote
            if (scope == null) {
                // No conditions, so this block matches every connection at the layer and loses
                // only to the higher-weight permits below.
                add(filter(layer, Wfp.FWP_ACTION_BLOCK, WEIGHT_BLOCK, emptyList(), memory, "запрет наружу"))
            } else if (!v6) {
                for ((addr, prefix) in scope) {
                    add(
                        filter(
                            layer, Wfp.FWP_ACTION_BLOCK, WEIGHT_BLOCK,
                            listOf(remoteAddressCondition(addr, prefix, false, memory)), memory,
                            "запрет $addr/$prefix",
                        ),
                    )
                }
            }
            appIds.forEach { id ->
                add(filter(layer, Wfp.FWP_ACTION_PERMIT, WEIGHT_CORE, listOf(appIdCondition(id)), memory, "процесс OpenDoor"))
            }
            luid?.let {
                add(
                    filter(
                        layer, Wfp.FWP_ACTION_PERMIT, WEIGHT_TUNNEL,
                        listOf(localInterfaceCondition(it, memory)), memory, "адаптер туннеля",
                    ),
                )
            }
            // Local ranges are permitted at WEIGHT_LOCAL, above the block weight, so they pass
            // even when the block matches everything.
            val locals = if (v6) LOCAL_V6 else LOCAL_V4
            for ((addr, prefix) in locals) {
                add(
                    filter(
                        layer, Wfp.FWP_ACTION_PERMIT, WEIGHT_LOCAL,
                        listOf(remoteAddressCondition(addr, prefix, v6, memory)), memory,
                        "локальная сеть $addr/$prefix",
                    ),
                )
            }
        }
    }

    private fun filter(
        layer: Wfp.GUID,
        action: Int,
        weight: Long,
        conditions: List<Wfp.FilterCondition>,
        memory: MutableList<Memory>,
        name: String,
    ): Wfp.Filter {
        val f = Wfp.Filter()
        f.displayData.name = WString("$PROVIDER_NAME — $name")
        f.displayData.description = WString(PROVIDER_DESCRIPTION)
        // Each filter gets its own copy of the provider key, stored in memory so it lives until
        // engage's finally.
        f.providerKey = providerKeyPointer(memory)
        f.layerKey = layer.byValue()
        f.subLayerKey = Wfp.SUBLAYER_KEY.byValue()
        // The weight is passed as a UINT64 value that Wfp.uint64Value places in memory, which
        // keeps it alive for the add.
        f.weight = Wfp.uint64Value(memory, weight)
        f.action.type = action
        if (conditions.isNotEmpty()) {
            // Условия должны лежать в памяти непрерывным массивом.
            val array = Wfp.FilterCondition().toArray(conditions.size)
            conditions.forEachIndexed { i, c ->
                val target = array[i] as Wfp.FilterCondition
                target.fieldKey = c.fieldKey
                target.matchType = c.matchType
                target.conditionValue = c.conditionValue
                target.write()
            }
            f.numFilterConditions = conditions.size
            f.filterCondition = array[0].pointer
        }
        return f
    }

    // Copies the 16 GUID bytes out of the shared PROVIDER_KEY structure into a fresh block that
    // memory keeps referenced.
    private fun providerKeyPointer(memory: MutableList<Memory>): Pointer {
        val key = Wfp.PROVIDER_KEY
        key.write()
        val mem = Memory(16)
        mem.write(0, key.pointer.getByteArray(0, 16), 0, 16)
        memory.add(mem)
        return mem
    }

    private fun appIdCondition(appId: PointerByReference): Wfp.FilterCondition {
        val c = Wfp.FilterCondition()
        c.fieldKey = Wfp.CONDITION_ALE_APP_ID.byValue()
        c.matchType = Wfp.FWP_MATCH_EQUAL
        c.conditionValue.type = Wfp.FWP_BYTE_BLOB_TYPE
        // Points straight at the blob from FwpmGetAppIdFromFileName0; it must stay allocated until
        // the filter is added, which engage's finally ensures.
        c.conditionValue.value = appId.value
        return c
    }

    private fun localInterfaceCondition(luid: Long, memory: MutableList<Memory>): Wfp.FilterCondition {
        // The LUID is stored as an 8-byte value because a UINT64 condition value is given by
        // pointer.
        val mem = Memory(8)
        mem.setLong(0, luid)
        memory.add(mem)
        val c = Wfp.FilterCondition()
        c.fieldKey = Wfp.CONDITION_IP_LOCAL_INTERFACE.byValue()
        c.matchType = Wfp.FWP_MATCH_EQUAL
        c.conditionValue.type = Wfp.FWP_UINT64
        c.conditionValue.value = mem
        return c
    }

    private fun remoteAddressCondition(
        address: String,
        prefix: Int,
        v6: Boolean,
        memory: MutableList<Memory>,
    ): Wfp.FilterCondition {
        val c = Wfp.FilterCondition()
        c.fieldKey = Wfp.CONDITION_IP_REMOTE_ADDRESS.byValue()
        c.matchType = Wfp.FWP_MATCH_EQUAL
        if (v6) {
            // 16 байт адреса и длина префикса
            val mem = Memory(17)
            // Every LOCAL_V6 entry is an address literal, so parsing does no name lookup and
            // yields 16 bytes.
            val bytes = InetAddress.getByName(address).address
            mem.write(0, bytes, 0, 16)
            mem.setByte(16, prefix.toByte())
            memory.add(mem)
            c.conditionValue.type = Wfp.FWP_V6_ADDR_MASK
            c.conditionValue.value = mem
        } else {
            // адрес и маска как два UINT32
            val mem = Memory(8)
            val bytes = InetAddress.getByName(address).address
            var addr = 0
            for (b in bytes) {
                addr = (addr shl 8) or (b.toInt() and 0xff)
            }
            // Prefix 12 gives -1 shl 20 = 0xFFF00000. Prefix 0 is special-cased because Int shifts
            // use only the low five bits, so -1 shl 32 would stay -1 instead of 0.
            val mask = if (prefix == 0) 0 else -1 shl (32 - prefix)
            mem.setInt(0, addr)
            mem.setInt(4, mask)
            memory.add(mem)
            c.conditionValue.type = Wfp.FWP_V4_ADDR_MASK
            c.conditionValue.value = mem
        }
        return c
    }

    /** AppID-блоб для файла или null, если Windows его не выдала. */
    private fun appIdBlob(path: String): PointerByReference? {
        val out = PointerByReference()
        val rc = Wfp.lib.FwpmGetAppIdFromFileName0(WString(path), out)
        // On failure the out reference is discarded and nothing needs freeing.
        return if (rc == 0) out else null
    }

    private fun freeAppId(appId: PointerByReference) {
        // Freeing errors are ignored so cleanup in engage's finally cannot throw over the real
        // result.
        runCatching { Wfp.lib.FwpmFreeMemory0(appId) }
    }

    companion object {
        const val PROVIDER_NAME = "OpenDoor VPN — защита от утечки"
        const val PROVIDER_DESCRIPTION =
            "Пока защита включена, наружу мимо туннеля ходят только процессы OpenDoor и локальная сеть."

        /**
         * Within one sublayer, WFP evaluates higher weights first, so every permit (8, 12, 15) is
         * checked before the block at 0.
         */
        const val WEIGHT_BLOCK = 0L
        const val WEIGHT_LOCAL = 8L
        const val WEIGHT_TUNNEL = 12L
        const val WEIGHT_CORE = 15L

        /**
         * Loopback, private, link-local, multicast and limited-broadcast IPv4 ranges, each as an
         * address and a prefix length.
         */
        val LOCAL_V4: List<Pair<String, Int>> = listOf(
            "127.0.0.0" to 8,
            "10.0.0.0" to 8,
            "172.16.0.0" to 12,
            "192.168.0.0" to 16,
            "169.254.0.0" to 16,
            "224.0.0.0" to 4,
            "255.255.255.255" to 32,
        )

        /**
         * Loopback, link-local and multicast IPv6 ranges.
         */
        val LOCAL_V6: List<Pair<String, Int>> = listOf(
            "::1" to 128,
            "fe80::" to 10,
            "ff00::" to 8,
        )

        const val MAX_PERMITTED_APPS = 4

        /** Число ключей фильтров, которые [deleteFilters] снимает всегда; дальше — пока находятся. */
        val FILTER_COUNT = 2 * (6 + maxOf(LOCAL_V4.size, LOCAL_V6.size))

        /**
         * True only when protection is on and the LUID differs, including changes from null to a
         * value and from a value to null.
         */
        fun needsRefresh(engaged: Boolean, applied: Long?, current: Long?): Boolean =
            engaged && applied != current
    }
}
